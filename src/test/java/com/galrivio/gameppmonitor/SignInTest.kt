/*
 * Tests the sign-in screen under Robolectric against a fresh MonitorServer for each test. Each
 * test presses a sign-in button and lets the main looper and the app's threads run with waitFor or
 * runFor. It then checks what PreferenceUtil holds, the latest toast, and which buttons are
 * enabled. WeChat sign-in takes its identity from MyApplication.mShareAPI, which tests fill with
 * setIdentity first.
 */
package com.galrivio.gameppmonitor

import android.content.pm.ActivityInfo
import android.view.View
import android.widget.EditText

import com.galrivio.gameppmonitor.net.HttpCode
import com.galrivio.gameppmonitor.util.PreferenceUtil

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var server: standin.MonitorServer

    @Before
    fun setUp() {
        server = startServer(ACCOUNTS)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun emailSignInStoresTheUserAndOpensTheDashboardInLandscape() {
        val activity = signInWithEmail("alice@test.com", "secret1")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertTrue(PreferenceUtil.getToken(activity).isNotEmpty())
        // The server answers with Alice's id 7 and her name from ACCOUNTS; the uid is stored as a
        // string.
        assertEquals("7", PreferenceUtil.getUID(activity))
        assertEquals("Alice", PreferenceUtil.getUserName(activity))
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndASecondPressIsRefused() {
        val activity = pressSignIn("alice@test.com", "wrong")
        // MonitorServer compares the sent password with the MD5 hex of the stored one, so a wrong
        // password gets ERR_WRONG_PASSWORD, and the app shows that code's message.
        waitFor { ShadowToast.getTextOfLatestToast() == HttpCode.getErrMessage(HttpCode.ERR_WRONG_PASSWORD) }
        assertTrue(activity.findViewById<View>(R.id.btnLogin).isEnabled)
        activity.findViewById<View>(R.id.btnLogin).performClick()
        // The second press comes with no looper run in between and is refused at once with a
        // too-frequent toast, so no token is stored.
        assertEquals("登录太频繁，请稍后再试", ShadowToast.getTextOfLatestToast())
        assertEquals("", PreferenceUtil.getToken(activity))
    }

    @Test
    fun emptyFieldsAreMarkedAndNothingIsSent() {
        val activity = launch()
        val email = activity.findViewById<EditText>(R.id.editLoginEmail)
        val password = activity.findViewById<EditText>(R.id.editLoginPassword)
        activity.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals("邮箱不能为空", email.error)
        assertTrue(email.hasFocus())
        email.setText("alice@test.com")
        activity.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals("密码不能为空", password.error)
        assertTrue(password.hasFocus())
        // Gives any request time to be answered; the button staying enabled and no toast ever
        // appearing mean nothing was sent.
        runFor(500)
        assertTrue(activity.findViewById<View>(R.id.btnLogin).isEnabled)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun unreachableServerIsToldAndTheButtonsComeBack() {
        server.stop()
        noServer()
        val activity = pressSignIn("alice@test.com", "secret1")
        waitFor { ShadowToast.getTextOfLatestToast() == "访问服务器失败" }
        waitFor { activity.findViewById<View>(R.id.btnLogin).isEnabled }
    }

    @Test
    fun anAnswerThatComesAfterTheScreenIsGoneIsDropped() {
        val activity = pressSignIn("alice@test.com", "secret1")
        // Destroys the activity before the looper has run the server's answer, so a stored token
        // would mean that answer was handled after the screen was gone.
        launched.pause().stop().destroy()
        runFor(2000)
        assertEquals("", PreferenceUtil.getToken(activity))
    }

    @Test
    fun weChatSignInWithTheSdksIdentityOpensTheDashboard() {
        val activity = launch()
        // unionid u-alice matches Alice in ACCOUNTS, so the server signs in her existing account,
        // id 7, rather than creating a new one.
        MyApplication.mShareAPI.setIdentity("access", "open-alice", "u-alice")
        activity.findViewById<View>(R.id.btnLoginWechat).performClick()
        waitFor { activity.findViewById<View>(R.id.mainRoot) != null }
        assertEquals("7", PreferenceUtil.getUID(activity))
    }

    @Test
    fun weChatSignInWithIncompleteIdentityIsToldAndTheButtonsComeBack() {
        val activity = launch()
        val weChat = activity.findViewById<View>(R.id.btnLoginWechat)
        // Without a unionid the identity is incomplete; the screen must report this, re-enable
        // both buttons and stay off the dashboard.
        MyApplication.mShareAPI.setIdentity("access", "open-alice", null)
        weChat.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "获取微信授权信息有误" }
        assertTrue(weChat.isEnabled)
        assertTrue(activity.findViewById<View>(R.id.btnLogin).isEnabled)
        assertNull(activity.findViewById<View>(R.id.mainRoot))
    }

    @Test
    fun weChatSignInWithNoIdentityReportsTheSdksError() {
        val activity = launch()
        // No identity was set, so getPlatformInfo calls onError and the screen shows its
        // WeChat-failure toast.
        activity.findViewById<View>(R.id.btnLoginWechat).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "微信授权失败" }
        assertTrue(activity.findViewById<View>(R.id.btnLoginWechat).isEnabled)
    }
}
