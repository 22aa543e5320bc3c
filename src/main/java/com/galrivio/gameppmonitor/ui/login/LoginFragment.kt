/*
 * Runs the sign-in screen, which offers email-and-password sign-in and WeChat authorization, and
 * sends both through one shared Retrofit callback. A tap on either button is refused if any
 * attempt started within the last five seconds; otherwise it disables both buttons and shows the
 * progress bar through setButtonEnable. Each failure path and each server reply turns them back
 * on, but only while the fragment is still added. WeChat sign-in first gets accessToken, openid
 * and unionid from the share API's getPlatformInfo, then passes them to HttpManager.loginWeChat. A
 * reply with code 0 stores the token and user info through PreferenceUtil, moves to the main
 * fragment and switches the activity to landscape.
 */
package com.galrivio.gameppmonitor.ui.login

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.galrivio.gameppmonitor.MyApplication
import com.galrivio.gameppmonitor.R
import com.galrivio.gameppmonitor.bean.LoginResult
import com.galrivio.gameppmonitor.net.HttpCode
import com.galrivio.gameppmonitor.net.HttpManager
import com.galrivio.gameppmonitor.util.MD5Util
import com.galrivio.gameppmonitor.util.PreferenceUtil
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.bean.SHARE_MEDIA

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginFragment : Fragment() {

    // view
    private lateinit var mRootView: View

    // 上次点击登录按钮的时间，用于限制登录频率
    var mLastButtonClickTs: Long = 0

    /**
     * Bound to the main looper, so the view changes in setButtonEnable always run on the UI
     * thread, whichever thread calls it.
     */
    val mHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mRootView = inflater.inflate(R.layout.login_fragment, container, false)

        // The listeners look up views in mRootView, so they can only be attached after it has been
        // inflated.
        setListener()

        return mRootView
    }

    private fun setListener() {
        // Both sign-in paths share this callback, so success and error handling are the same for
        // email and WeChat.
        val loginSuccessCallback: Callback<LoginResult> = object : Callback<LoginResult> {
            override fun onFailure(call: Call<LoginResult>, t: Throwable) {
                // The sign-in screen may be gone by the time the server answers.
                if (!isAdded) return
                // 访问服务器失败
                Toast.makeText(requireContext(), "访问服务器失败", Toast.LENGTH_LONG).show()

                Log.e(
                    LoginFragment::class.java.simpleName,
                    t.message
                )

                setButtonEnable(true)
            }

            override fun onResponse(call: Call<LoginResult>, response: Response<LoginResult>) {
                if (!isAdded) return
                // Runs before the body is checked, so the buttons come back on success, on a
                // non-zero code and on an HTTP error alike.
                setButtonEnable(true)
                val loginResult = response.body()

                // A non-2xx status or an empty body goes to the generic toast. Only a 2xx body is
                // split by its code: 0 is success, and any other code is turned into a message by
                // HttpCode.
                if (response.isSuccessful && loginResult != null) {
                    // 登录成功
                    if (loginResult.code == 0) {
                        PreferenceUtil.setUserInfo(
                            requireContext(),
                            loginResult.token,
                            loginResult.info.id,
                            loginResult.info.name,
                            loginResult.info.avator
                        )
                        Log.d(
                            LoginFragment::class.java.simpleName,
                            "uid:" + loginResult.info.id
                        )
                        // Navigation happens first, and the orientation changes only if the
                        // fragment still has an activity.
                        findNavController()
                            .navigate(R.id.action_loginFragment_to_mainFragment)
                        if (activity != null) {
                            activity!!.requestedOrientation =
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        }
                    } else {
                        val errMessage: String = HttpCode.getErrMessage(
                            loginResult.code
                        )
                        Log.e(
                            LoginFragment::class.java.simpleName,
                            "登录失败:" + response.errorBody()
                        )
                        Toast.makeText(requireContext(), errMessage, Toast.LENGTH_LONG)
                            .show()
                    }
                } else {
                    Log.e(
                        LoginFragment::class.java.simpleName,
                        "登录失败:" + response.errorBody()
                    )
                    Toast.makeText(
                        requireContext(),
                        "登录游戏加加失败",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        val umAuthListener: UMAuthListener = object : UMAuthListener {
            override fun onStart(platform: SHARE_MEDIA?) {}

            override fun onComplete(
                platform: SHARE_MEDIA?,
                action: Int,
                data: MutableMap<String, String>?
            ) {
                if (!isAdded) return
                Log.d("Login", data.toString())
                // All three keys must be present. If data is null, the safe call yields null and
                // the else branch shows the error toast and re-enables the buttons.
                if (data?.get("accessToken") != null &&
                    data["openid"] != null &&
                    data["unionid"] != null
                ) {
                    val accessToken: String? = data["accessToken"]
                    val openId: String? = data["openid"]
                    val unionId: String? = data["unionid"]
                    HttpManager.loginWeChat(
                        accessToken, openId,
                        unionId, loginSuccessCallback
                    )
                } else {
                    Toast.makeText(
                        requireContext(),
                        "获取微信授权信息有误",
                        Toast.LENGTH_LONG
                    ).show()
                    setButtonEnable(true)
                }
            }

            override fun onError(
                platform: SHARE_MEDIA?,
                action: Int,
                t: Throwable?
            ) {
                if (!isAdded) return
                Toast.makeText(requireContext(), "微信授权失败", Toast.LENGTH_LONG).show()
                setButtonEnable(true)
            }

            override fun onCancel(
                platform: SHARE_MEDIA?,
                action: Int
            ) {
                if (!isAdded) return
                Toast.makeText(requireContext(), "onCancel", Toast.LENGTH_LONG).show()
                setButtonEnable(true)
            }
        }
        mRootView.findViewById<ImageButton>(R.id.btnLoginWechat).setOnClickListener {
            // The window is 5 × 1000 = 5000 ms. For example, a last attempt at 7000 and a tap at
            // 10000 gives 3000 < 5000, so the tap only shows a toast. The timestamp is shared with
            // the email button, so one attempt blocks both buttons.
            if (System.currentTimeMillis() - mLastButtonClickTs < 5 * 1000) {
                Toast.makeText(
                    requireContext(), "登录太频繁，请稍后再试",
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }
            MyApplication.mShareAPI.getPlatformInfo(
                activity,
                SHARE_MEDIA.WEIXIN, umAuthListener
            )
            // Disabling and stamping happen after the authorization request starts, and the
            // buttons stay off until one of the listener callbacks re-enables them.
            setButtonEnable(false)
            mLastButtonClickTs = System.currentTimeMillis()
        }
        mRootView.findViewById<Button>(R.id.btnLogin).setOnClickListener {
            if (System.currentTimeMillis() - mLastButtonClickTs < 5 * 1000) {
                Toast.makeText(
                    requireContext(), "登录太频繁，请稍后再试",
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }
            val email = mRootView.findViewById<EditText>(R.id.editLoginEmail).text.toString()
            val password = mRootView.findViewById<EditText>(R.id.editLoginPassword).text.toString()
            // When validation fails, the method sets no timestamp and does not disable the
            // buttons, so the user can fix the field and retry at once.
            if (TextUtils.isEmpty(email)) {
                mRootView.findViewById<EditText>(R.id.editLoginEmail).error = "邮箱不能为空"
                mRootView.findViewById<EditText>(R.id.editLoginEmail).requestFocus()
            } else if (TextUtils.isEmpty(password)) {
                mRootView.findViewById<EditText>(R.id.editLoginPassword).error = "密码不能为空"
                mRootView.findViewById<EditText>(R.id.editLoginPassword)
                    .requestFocus()
            } else {
                // The password is sent only as the MD5Util hash, never as typed.
                HttpManager.loginEmail(
                    email, MD5Util.getMD5String(password),
                    loginSuccessCallback
                )
                setButtonEnable(false)
                mLastButtonClickTs = System.currentTimeMillis()
            }
        }
        mRootView.findViewById<ImageView>(R.id.btnLoginClose).setOnClickListener {
            // Ends the whole hosting activity, not just this fragment.
            activity?.finish()
        }
    }

    /**
     * false shows the progress bar and disables both sign-in buttons; true hides the bar
     * (INVISIBLE keeps its layout space) and enables them again.
     */
    private fun setButtonEnable(enable: Boolean) {
        mHandler.post {
            if (enable) {
                mRootView.findViewById<ProgressBar>(R.id.pbLogin).visibility = View.INVISIBLE
            } else {
                mRootView.findViewById<ProgressBar>(R.id.pbLogin).visibility = View.VISIBLE
            }
            mRootView.findViewById<Button>(R.id.btnLogin).isEnabled = enable
            mRootView.findViewById<ImageButton>(R.id.btnLoginWechat).isEnabled = enable
        }
    }
}
