/*
 * Runs the main monitoring screen. Hardware readings from a connected PC appear as movable text
 * and icon widgets, and the user can resize, recolor and move them, with the layout persisted
 * through MainViewModel. onActivityCreated either sends a user without a token to login, or builds
 * the view model, calls initView and registers observers; from then on LiveData changes drive the
 * panels, readings, PC choice and connection state. The settings pager creates each tab page on
 * demand and wires its checkboxes and icon buttons to addText and addIcon. editSetup switches off
 * editing on the current widget before marking another, and every change of mCurrentEditView
 * resets the edit panel and calls saveLayoutData.
 */
package com.galrivio.gameppmonitor.ui.main

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.forEach
import androidx.core.view.iterator
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.galrivio.gameppmonitor.R
import com.galrivio.gameppmonitor.bean.WsMessage
import com.galrivio.gameppmonitor.net.ServerInfo
import com.galrivio.gameppmonitor.room.Icon
import com.galrivio.gameppmonitor.room.Text
import com.galrivio.gameppmonitor.ui.view.ColorGridView
import com.galrivio.gameppmonitor.ui.view.XImageView
import com.galrivio.gameppmonitor.ui.view.XTextView
import com.galrivio.gameppmonitor.ui.view.XView
import com.galrivio.gameppmonitor.util.AnimUtil
import com.galrivio.gameppmonitor.util.DimenUtil
import com.galrivio.gameppmonitor.util.PreferenceUtil
import com.google.android.material.tabs.TabLayout
import java.util.Timer
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import top.defaults.colorpicker.ColorPickerPopup

/**
 * 主界面
 */
class MainFragment : Fragment(), View.OnClickListener {

    private val TAG = "MainFragment"
    /**
     * Tab titles in page order. getCount returns this list's size, so the pager has as many pages
     * as titles, and the order must match the layouts list built in initSettings.
     */
    private val settingTabs = arrayListOf("数据", "背景", "图标")
    /**
     * Time of the last close-button press. It starts at creation time, so a close press within
     * 2000 ms of the fragment being created exits at once instead of showing the toast.
     */
    private var backClikTs = System.currentTimeMillis()
    /**
     * Assigned only in onActivityCreated, after the token check. When the user is redirected to
     * login it stays unset, and any member that reads it would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: MainViewModel
    /**
     * Set in onCreateView, and every view lookup in this class goes through it, including views
     * inside the pager pages once they are attached.
     */
    lateinit var rootView: ConstraintLayout
    /**
     * Main-looper handler. It is passed to MainViewModelFactory and also used here to stagger the
     * status-icon flash steps.
     */
    val mHandler = Handler(Looper.getMainLooper())
    /**
     * Replaced, not reused, each time initAnimator runs, because a cancelled Timer rejects new
     * tasks.
     */
    var animatorTimer = Timer()
    /**
     * Runs InitViewTimerTask every 1000 ms from initView. It is cancelled and replaced on each
     * initView call and cancelled in onDestroyView.
     */
    var refreshTimer = Timer()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cast requires main_fragment's root element to be a ConstraintLayout; otherwise this
        // throws ClassCastException.
        rootView = inflater.inflate(R.layout.main_fragment, container, false) as ConstraintLayout
        // The immersive flags are applied on every view creation, so returning to this screen
        // hides the bars again.
        hideNavigationBarStatusBar(requireActivity())
        return rootView
    }

    /**
     * Uses the legacy systemUiVisibility flags on the decor view. IMMERSIVE_STICKY lets a swipe
     * show the bars briefly before they hide again, and the LAYOUT_* flags lay content out as if
     * the bars were absent, so it does not shift when they appear.
     */
    fun hideNavigationBarStatusBar(
        activity: Activity,
    ) { //隐藏虚拟按键和状态栏，并设置点击其余地方不会使其一直出现
        val decorView: View = activity.window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    /**
     * 初始化操作
     */
    fun initView() {
        // initSettings makes a new pager adapter on each call, and initView is called both from
        // onActivityCreated and again from the first data update, so the settings pages are
        // rebuilt.
        initSettings()
        // Only the connected and disconnected states change the connecting overlay here; any other
        // status leaves its visibility as it was.
        if (viewModel.mConnectStatus.value == viewModel.STATUS_CONNECTED) {
            rootView.findViewById<ConstraintLayout>(R.id.layoutConnectingTips).visibility =
                View.GONE
        } else if (viewModel.mConnectStatus.value == viewModel.STATUS_DISCONNECTED) {
            rootView.findViewById<ConstraintLayout>(R.id.layoutConnectingTips).visibility =
                View.VISIBLE
        }
        // Every button below routes to this fragment's onClick, which dispatches on the view id.
        rootView.findViewById<XView>(R.id.iconLinkStatus).setOnClickListener(this)
        rootView.findViewById<ConstraintLayout>(R.id.mainRoot).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.btnEdit).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.btnSettings).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.btnCloseEdit).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.btnCloseSettings).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.btnWidgetAdjustConfirm).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.btnWidgetAdjustRemove).setOnClickListener(this)
        rootView.findViewById<ImageButton>(R.id.btnMoveUp).setOnClickListener(this)
        rootView.findViewById<ImageButton>(R.id.btnMoveDown).setOnClickListener(this)
        rootView.findViewById<ImageButton>(R.id.btnMoveLeft).setOnClickListener(this)
        rootView.findViewById<ImageButton>(R.id.btnMoveRight).setOnClickListener(this)
        rootView.findViewById<ImageButton>(R.id.btnColorPick).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.btnMainClose).setOnClickListener(this)
        rootView.findViewById<Button>(R.id.btnLogout).setOnClickListener(this)
        rootView.findViewById<Button>(R.id.btnAdjustTipsConfirm).setOnClickListener(this)
        // Progress maps to size differently per widget type. For text the size is progress + 8, so
        // the max of 30 set in resetPanel gives 8 to 38. For icons the scale is (progress + 10) /
        // 100, so the max of 90 gives 0.10 to 1.00, and progress 40 gives scale 0.5 and label
        // "50%".
        rootView.findViewById<SeekBar>(R.id.sbWidgetEditSize).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags resize the widget. resetPanel sets progress in code, which
                // arrives with fromUser false and is ignored here.
                if (fromUser) {
                    val xView = viewModel.mCurrentEditView.value
                    if (xView is XTextView) {
                        xView.setTextSize(progress + 8)
                        rootView.findViewById<TextView>(R.id.tvWidgetEditSize)
                            .setText("${progress + 8}")
                    } else if (xView is XImageView) {
                        xView.setScale((progress + 10) / 100f)
                        rootView.findViewById<TextView>(R.id.tvWidgetEditSize)
                            .setText("${progress + 10}%")
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        //PC选择切换
        rootView.findViewById<RadioGroup>(R.id.rgPC)
            .setOnCheckedChangeListener { group, checkedId ->
                var index = 0
                // Maps the checked radio id to a list index. An unmatched id keeps index 0.
                when (checkedId) {
                    R.id.rbPC1 -> index = 0
                    R.id.rbPC2 -> index = 1
                    R.id.rbPC3 -> index = 2
                }
                // The index must exist in mAvailablePCs. The mAvailablePCs observer shows rbPC2
                // and rbPC3 only when the list has two or three entries.
                val pcInfo = viewModel.mAvailablePCs.value!![index]
                // Re-selecting the same PC name does nothing. A different one disconnects, posts
                // its mid (the mMid observer then starts checkClientStatus) and clears
                // mCheckboxInited, so the next data update re-runs init, initView and initText.
                if (viewModel.mPcName != pcInfo.name) {
                    viewModel.mPcName = pcInfo.name
                    viewModel.disconnect()
                    viewModel.mMid.postValue(pcInfo.mid)
                    viewModel.mCheckboxInited = false
                }
            }
        // Cancelling first means repeated initView calls replace the one-second task instead of
        // stacking several.
        refreshTimer.cancel()
        refreshTimer = Timer()
        refreshTimer.schedule(InitViewTimerTask(this), 0, 1000)
        // Restarts the animator task in the same cancel-and-replace way, so it runs again after
        // onPause stopped it.
        initAnimator()
    }

    /**
     * 初始化界面编辑设置
     */
    fun initSettings() {
        // Page content is not built here; SettingsAdapter.instantiateItem inflates each layout and
        // wires it when the pager asks for that position.
        val tab: TabLayout = rootView.findViewById(R.id.tabEdit)
        val pager: ViewPager = rootView.findViewById(R.id.vpEdit)
        // The order must match settingTabs and the positions 0, 1 and 2 handled in
        // SettingsAdapter.instantiateItem: data, background, icons.
        val layouts = arrayListOf(
            R.layout.layout_edit_hardware,
            R.layout.layout_edit_background,
            R.layout.layout_edit_icon
        )
        val adapter = SettingsAdapter(requireContext())
        adapter.setTitles(settingTabs)
        adapter.setData(layouts)
        pager.adapter = adapter
        // setupWithViewPager builds one tab per page, titled from getPageTitle.
        tab.setupWithViewPager(pager)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a stored token the screen forces portrait, navigates to login and returns before
        // viewModel is assigned, so none of the setup below runs.
        if (TextUtils.isEmpty(PreferenceUtil.getToken(requireContext()))) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            findNavController().navigate(R.id.action_mainFragment_to_loginFragment)
            return
        }
        // The view model is scoped to this fragment and built by MainViewModelFactory from the
        // main handler and the application.
        viewModel = ViewModelProviders.of(
            this,
            MainViewModelFactory(mHandler, activity!!.application)
        )
            .get(MainViewModel::class.java)
        // init must run before initView, which reads mConnectStatus and, on PC selection,
        // mAvailablePCs from the view model.
        viewModel.init()
        initView()
        viewModel.getClientInfo()
        // For a logged-in user, Glide loads the avatar with a CircleCrop transform into the round
        // user icon, and the user name is shown next to it.
        if (viewModel.userLogined()) {
            Glide.with(this).load(viewModel.avatar)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(rootView.findViewById<ImageView>(R.id.ivUserIcon))
            rootView.findViewById<TextView>(R.id.tvUserName).text = viewModel.userName
            viewModel.getClientInfo()
        }
        // These observers take this fragment as lifecycle owner and read value!! rather than the
        // emitted argument, so these LiveData must never hold null when they fire.
        viewModel.mToolbarVisible.observe(this, Observer {
            if (viewModel.mToolbarVisible.value!!) {
                rootView.findViewById<ConstraintLayout>(R.id.mainToolbar).visibility =
                    View.VISIBLE
            } else {
                rootView.findViewById<ConstraintLayout>(R.id.mainToolbar).visibility =
                    View.GONE
            }
        })
        // The edit panel slides between 0 and minus 300 dp over 200 ms; it opens with an
        // accelerate-decelerate curve and closes with an accelerate curve.
        viewModel.mEditVisible.observe(this, Observer {
            val viewWidth = DimenUtil.dp2px(requireContext(), 300f)
            if (viewModel.mEditVisible.value!!) {
                AnimUtil.animateX(
                    rootView.findViewById(R.id.layoutEdit),
                    0f,
                    -viewWidth,
                    200L,
                    AccelerateDecelerateInterpolator()
                )
            } else {
                AnimUtil.animateX(
                    rootView.findViewById(R.id.layoutEdit),
                    -viewWidth,
                    0f,
                    200L,
                    AccelerateInterpolator()
                )
            }
        })
        // Same slide as the edit panel, applied to the settings panel. Both panels can be driven
        // at once if both flags become true.
        viewModel.mSettingsVisible.observe(this, Observer {
            val viewWidth = DimenUtil.dp2px(requireContext(), 300f)
            if (viewModel.mSettingsVisible.value!!) {
                AnimUtil.animateX(
                    rootView.findViewById(R.id.layoutSettings),
                    0f,
                    -viewWidth,
                    200L,
                    AccelerateDecelerateInterpolator()
                )
            } else {
                AnimUtil.animateX(
                    rootView.findViewById(R.id.layoutSettings),
                    -viewWidth,
                    0f,
                    200L,
                    AccelerateInterpolator()
                )
            }
        })
        // Each direct XTextView child of layoutMainContent shows the data entry keyed by its tag;
        // a tag absent from the map gets null text.
        viewModel.mDataMap.observe(this, Observer { data ->
            Log.d(TAG, "DATA UPDATE")
            rootView.findViewById<ConstraintLayout>(R.id.layoutMainContent).children
                .forEach {
                    if (it is XTextView) {
                        it.setText(data[it.tag])
                    }
                }
            // The first data after start or a PC switch re-initialises the view model and view and
            // loads saved texts. The flag is set afterwards, so this happens once until a PC
            // switch clears it.
            if (!viewModel.mCheckboxInited) {
                viewModel.init()
                initView()
                //加载已选中的文本
                viewModel.initText()
                viewModel.mCheckboxInited = true
            }
            // Every data update re-tunes the fan animators and plays one status flash sweep.
            updateFanAnimator()
            startStatusAnim()
        })
        // Null means editing ended, so the panel hides; otherwise the panel is reset for the
        // chosen widget. Either way saveLayoutData then stores every widget, so each selection
        // change saves the layout.
        viewModel.mCurrentEditView.observe(this, Observer {
            if (it == null) {
                setWidgetEditPanelVisible(false)
            } else {
                resetPanel(it)
            }
            saveLayoutData()
        })
        // Panel visibility is driven only by this LiveData; editSetup, onClick and setListener
        // post to it.
        viewModel.isWidgetEditPanelVisible().observe(this, Observer {
            setWidgetEditPanelVisible(it)
        })
        //添加已保存的Icon
        viewModel.setOnInitCompleteListener(object : MainViewModel.OnInitCompleteListener {
            // Saved icons are restored by initIcons, which guards itself with mIconInited so
            // repeat callbacks add nothing.
            override fun onInitComplete() {
                initIcons()
            }

            // Saved texts are restored through the data page's checkboxes in initTexts.
            override fun onTextInitComplete() {
                initTexts()
            }
        })
        //观察连接状态
        viewModel.mMid.observe(this, Observer {
            // Each new mid, posted when a different PC is chosen, starts a status check for that
            // client.
            viewModel.checkClientStatus(it)
        })
        // rbPC2 and rbPC3 are hidden first and shown again by list size. With one PC only rbPC1 is
        // visible, and a list of four or more leaves both hidden.
        viewModel.mAvailablePCs.observe(this, Observer {
            rootView.findViewById<RadioButton>(R.id.rbPC2).visibility = View.GONE
            rootView.findViewById<RadioButton>(R.id.rbPC3).visibility = View.GONE
            if (it.size == 2) {
                rootView.findViewById<RadioButton>(R.id.rbPC2).visibility = View.VISIBLE
            } else if (it.size == 3) {
                rootView.findViewById<RadioButton>(R.id.rbPC2).visibility = View.VISIBLE
                rootView.findViewById<RadioButton>(R.id.rbPC3).visibility = View.VISIBLE
            }
            // Names fill the first three radio buttons in list order; the when ignores any entry
            // past index 2.
            var index = 0
            it.forEach {
                when (index) {
                    // view is the root returned by onCreateView, the same layout as rootView.
                    0 -> view!!.findViewById<RadioButton>(R.id.rbPC1).text = it.name
                    1 -> view!!.findViewById<RadioButton>(R.id.rbPC2).text = it.name
                    2 -> view!!.findViewById<RadioButton>(R.id.rbPC3).text = it.name
                }
                index++
            }
        })
        // Connecting tips hide on connect and show on disconnect. Every status change also
        // refreshes the status icons through updateConnectStatus.
        viewModel.mConnectStatus.observe(this, Observer {
            if (it == viewModel.STATUS_CONNECTED) {
                rootView.findViewById<ConstraintLayout>(R.id.layoutConnectingTips).visibility =
                    View.GONE
                // The adjust tips overlay appears on each connect until btnAdjustTipsConfirm
                // stores the confirmation in preferences.
                if (!PreferenceUtil.isTipsConfirmed(requireContext())) rootView.findViewById<ConstraintLayout>(
                    R.id.layoutAdjustTips
                ).visibility = View.VISIBLE
                viewModel.initStatusCheck()
            } else if (it == viewModel.STATUS_DISCONNECTED) {
                rootView.findViewById<ConstraintLayout>(R.id.layoutConnectingTips).visibility =
                    View.VISIBLE
            }
            updateConnectStatus()
        })
        // The connecting overlay's text mirrors the view model's status message.
        viewModel.mStatusMessage.observe(this, Observer {
            rootView.findViewById<TextView>(R.id.tvConnectingTips).text = it
        })
    }

    /**
     * Scales the view between 1x and 2x around its own center. fillAfter keeps the end scale, so a
     * zoomed-in icon stays at 2x until a zoom-out call replaces that animation.
     */
    private fun loadAnim(zoomIn: Boolean, view: ImageView, duration: Long) {
        val anim = if (zoomIn) ScaleAnimation(
            1.0f, 2.0f,
            1.0f, 2.0f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        ) else ScaleAnimation(
            2.0f, 1.0f,
            2.0f, 1.0f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.duration = duration
        anim.fillAfter = true
        view.startAnimation(anim)
    }

    private fun initAnimator() {
        // InitAnimatorTask runs at once, then every 2400 ms on the timer's own thread.
        animatorTimer.cancel()
        // The timer is cancelled and rebuilt here, which initView needs in order to restart the
        // task after onPause.
        animatorTimer = Timer()
        animatorTimer.schedule(InitAnimatorTask(this), 0, 2400L)
    }

    /**
     * Plays a 200 ms pulse across the three status icons. Icon1 grows at 0 ms; at 200 ms icon1
     * shrinks and icon2 grows; at 400 ms icon2 shrinks and icon3 grows; at 600 ms icon3 shrinks.
     * The sweep ends at 800 ms.
     */
    private fun startStatusAnim() {
        val flashDuration = 200L
        rootView.findViewById<ImageView>(R.id.ivStatusIcon1)
            .also { loadAnim(true, it, flashDuration) }
        // The delayed steps are posted on mHandler and are not removed, so a new data update can
        // start a sweep while an earlier one is still running.
        mHandler.postDelayed({
            rootView.findViewById<ImageView>(R.id.ivStatusIcon1)
                .also { loadAnim(false, it, flashDuration) }
            rootView.findViewById<ImageView>(R.id.ivStatusIcon2)
                .also { loadAnim(true, it, flashDuration) }
        }, flashDuration)
        mHandler.postDelayed({
            rootView.findViewById<ImageView>(R.id.ivStatusIcon2)
                .also { loadAnim(false, it, flashDuration) }
            rootView.findViewById<ImageView>(R.id.ivStatusIcon3)
                .also { loadAnim(true, it, flashDuration) }
        }, flashDuration * 2)
        mHandler.postDelayed({
            rootView.findViewById<ImageView>(R.id.ivStatusIcon3)
                .also { loadAnim(false, it, flashDuration) }
        }, flashDuration * 3)

    }

    /**
     * Applies one duration, taken from the first GPU's fan reading, to every animator in
     * mGPUFansAnimator, including fans of other GPU icons.
     */
    private fun updateFanAnimator() {
        //调整风扇转速
        val animators = viewModel.mGPUFansAnimator
        animators.forEach {
            // A missing remote data, data, gpu or fan value yields null, and each animator then
            // keeps its current speed.
            val fanSpeed = viewModel.mRemoteData?.data?.gpu?.get(0)?.fan
            // Duration is (1000 / (fan / 60)) × 20 ms per turn. For example, fan 1200 gives 1200 /
            // 60 = 20, then 1000 / 20 = 50, then 50 × 20.0 = 1000 ms; a higher reading spins
            // faster.
            val duration = if (fanSpeed != null) {
                (1000 / ((fanSpeed / 60)) * 20.0).roundToLong()
            } else {
                null
            }
            // An animator is restarted only when the new duration differs by more than 5 ms, so
            // small reading changes do not reset the rotation on every update.
            if (duration != null && (it.duration != duration) && abs(it.duration - duration) > 5) {
                Log.d(TAG, "updateFanAnimator() : fanSpeed=$fanSpeed duration=$duration")
                // Fan animators are created with duration 0 and are not started in addIcon, so
                // this start is what sets them spinning. start() restarts the rotation from 0
                // degrees.
                it.repeatCount = ObjectAnimator.INFINITE
                it.duration = duration
                it.start()
            }
        }
    }

    /**
     * Every status except disconnected, including any in-between state, shows the three status
     * icons.
     */
    private fun updateConnectStatus() {
        if (viewModel.mConnectStatus.value != viewModel.STATUS_DISCONNECTED) {
            rootView.findViewById<ImageView>(R.id.ivStatusIcon1).visibility = View.VISIBLE
            rootView.findViewById<ImageView>(R.id.ivStatusIcon2).visibility = View.VISIBLE
            rootView.findViewById<ImageView>(R.id.ivStatusIcon3).visibility = View.VISIBLE
            // INVISIBLE keeps the disconnect icon's space in the layout, whereas the status icons
            // use GONE when they are hidden.
            rootView.findViewById<ImageView>(R.id.ivIconDisconnect).visibility = View.INVISIBLE
        } else {
            rootView.findViewById<ImageView>(R.id.ivStatusIcon1).visibility = View.GONE
            rootView.findViewById<ImageView>(R.id.ivStatusIcon2).visibility = View.GONE
            rootView.findViewById<ImageView>(R.id.ivStatusIcon3).visibility = View.GONE
            rootView.findViewById<ImageView>(R.id.ivIconDisconnect).visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        // Only initView, through initAnimator, schedules the animator task again after this.
        super.onPause()
        // A cancelled java.util.Timer accepts no new tasks, so initAnimator makes a new one.
        animatorTimer.cancel()
    }

    /**
     * Both timers are cancelled here. Callbacks already posted to mHandler are not removed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        refreshTimer.cancel()
        animatorTimer.cancel()
    }

    /**
     * View positions are read on the main thread; the view model stores them on its own threads.
     * Every XImageView and XTextView in layoutMainContent must carry a String tag, as the casts
     * below require.
     */
    private fun saveLayoutData() {
        // Only direct children are visited, and positions go out in pixels from getX and getY.
        // addText and addIcon multiply stored x and y by mScreenWidth and mScreenHeight when
        // restoring.
        rootView.findViewById<ConstraintLayout>(R.id.layoutMainContent).children
            .forEach {
                if (it is XImageView) {
                    viewModel.updateIcon(
                        it.tag as String,
                        it.getScale(),
                        it.getX(),
                        it.getY()
                    )
                } else if (it is XTextView) {
                    viewModel.updateText(
                        it.tag as String,
                        it.getTextSize(),
                        it.getTextColor(),
                        it.getX(),
                        it.getY()
                    )
                }
            }
    }

    /**
     * Runs once per view-model session through mIconInited. Restored icons are not editable and
     * are not re-registered, because addIcon gets isNewIcon false.
     */
    private fun initIcons() {
        Log.d(TAG, "initIcons")
        if (viewModel.mIconInited) {
            return
        }
        // Icons whose resId is zero or negative are skipped. A restored parent icon such as a GPU
        // or memory icon also spawns its own fan or dot children inside addIcon.
        viewModel.mIcons.forEach {
            if (it.resId > 0) {
                addIcon(it, 0, false)
            }
        }
        viewModel.mIconInited = true
    }

    private fun initTexts() {
        Log.d(TAG, "initTexts()")
        // setListener must wire the checkboxes before the loop below checks them, because checking
        // a box is what creates its text widget.
        val rootLayout = rootView.findViewById<LinearLayout>(R.id.layoutHardwareContainer)
        setListener(rootLayout)
        viewModel.mTexts.forEach {
            //同步编辑面板勾选
            val checkBox = rootView.findViewById<LinearLayout>(R.id.layoutHardwareContainer)
                .findViewWithTag<CheckBox>(it.tag)
            // A saved text whose tag has no checkbox is skipped, for instance when the data page
            // or its GPU and disk modules are not inflated yet; return@forEach moves on to the
            // next text.
            if (checkBox == null) {
                Log.d(TAG, "checkbox is null.")
                return@forEach
            }
            // CompoundButton fires its listener only on a change. A box already checked from
            // mCheckStatus in setListener therefore adds no widget here, while an unchecked one
            // goes through addText with its saved Text.
            checkBox.isChecked = true
        }
    }

    /**
     * The widget edit panel slides between 0 and 250 dp over 250 ms, opening with an
     * accelerate-decelerate curve and closing with an accelerate curve.
     */
    private fun setWidgetEditPanelVisible(setVisible: Boolean) {
        val panelTransX = DimenUtil.dp2px(requireContext(), 250f)
        if (setVisible) {
            AnimUtil.animateX(
                rootView.findViewById(R.id.layoutWidgetEdit),
                0f,
                panelTransX,
                250L,
                AccelerateDecelerateInterpolator()
            )
        } else {
            AnimUtil.animateX(
                rootView.findViewById(R.id.layoutWidgetEdit),
                panelTransX,
                0f,
                250L,
                AccelerateInterpolator()
            )
        }
    }

    /**
     * Configures the shared size bar and panel rows for the widget type, using the reverse of the
     * seek bar mapping in initView.
     */
    private fun resetPanel(xView: View) {
        if (xView is XTextView) {
            val textSize = xView.getTextSize().roundToInt()
            // max is set before progress because SeekBar clamps progress to the current max.
            // Moving from a text (max 30) to an icon needing progress 60 would otherwise be cut to
            // 30.
            rootView.findViewById<SeekBar>(R.id.sbWidgetEditSize).max = 30
            rootView.findViewById<TextView>(R.id.tvWidgetEditSize).text = "${textSize}"
            // Text size 14 gives progress 6. The programmatic change reaches onProgressChanged
            // with fromUser false and leaves the widget untouched.
            rootView.findViewById<SeekBar>(R.id.sbWidgetEditSize).progress = textSize - 8
            rootView.findViewById<TextView>(R.id.btnWidgetAdjustRemove).visibility = View.GONE
            rootView.findViewById<LinearLayout>(R.id.layoutWidgetEditColor).visibility =
                View.VISIBLE
        } else if (xView is XImageView) {
            // Only icons show the remove button, and only texts show the color row, so colorPick
            // and btnWidgetAdjustRemove each work on one widget type.
            rootView.findViewById<SeekBar>(R.id.sbWidgetEditSize).max = 90
            // Progress truncates while the label rounds. Scale 0.456 gives progress 35 (45.6 − 10
            // = 35.6, truncated) but label "46%".
            rootView.findViewById<SeekBar>(R.id.sbWidgetEditSize).progress =
                (xView.getScale() * 100 - 10).toInt()
            rootView.findViewById<TextView>(R.id.tvWidgetEditSize).text =
                "${(xView.getScale() * 100).roundToInt()}%"
            rootView.findViewById<TextView>(R.id.btnWidgetAdjustRemove).visibility = View.VISIBLE
            rootView.findViewById<LinearLayout>(R.id.layoutWidgetEditColor).visibility = View.GONE
        }
    }

    /**
     * Appends index to each direct child's text and to the tags of the children of nested groups,
     * so each GPU or disk gets distinct tags. Example: tag "t" with index "2" becomes "t2". With a
     * single device, and for the first GPU, the index is "" and tags stay unchanged.
     */
    fun getComponent(layoutId: Int, index: String): View {
        Log.d(TAG, "getComponent")
        // Inflating with a null parent drops the root's layout_ attributes; addView in addModules
        // supplies default LinearLayout params instead.
        val component = LayoutInflater.from(context)
            .inflate(layoutId, null)
        // The cast requires each module layout to have a LinearLayout root, and renaming reaches
        // only one level into nested groups.
        val layout = component as LinearLayout
        layout.children.forEach {
            if (it is TextView) {
                it.text = "${it.text}${index}"
            } else if (it is AppCompatCheckBox) {
                it.tag = "${it.tag}$index"
            } else if (it is ViewGroup) {
                it.iterator().forEach {
                    it.tag = "${it.tag}$index"
                }
            }
        }
        return component
    }

    /**
     * Appends one module per GPU and per disk to the data page. It is called when that page is
     * instantiated, before viewModel.initText.
     */
    fun addModules() {
        Log.d(TAG, "addModules()")
        val gpuList = viewModel.mRemoteData?.data?.gpu
        val diskList = viewModel.mRemoteData?.data?.disk
        if (gpuList != null) {
            var index = 0
            gpuList.forEach {
                // index++ > 0 compares the old value, then increments. Three GPUs give ids "", "2"
                // and "3", so the first GPU's tags stay unsuffixed.
                val id =
                    if (index++ > 0) {
                        "${index}"
                    } else {
                        ""
                    }
                rootView.findViewById<LinearLayout>(R.id.layoutSettingsGpuContent)
                    .addView(getComponent(R.layout.layout_edit_gpu, id))
            }
        } else {
            // A missing GPU or disk list only logs, and that section of the data page stays empty.
            Log.e(TAG, "gpu is null.${viewModel.mRemoteData}")
        }
        if (diskList != null) {
            var index = 0
            diskList.forEach {
                // Disks are numbered differently from GPUs. One disk gets "", while two or more
                // get "1", "2" and so on, so every disk is suffixed once there are several.
                val id = if (diskList.size > 1) {
                    index++
                    "${index}"
                } else {
                    ""
                }
                rootView.findViewById<LinearLayout>(R.id.layoutSettingsDiskContent)
                    .addView(getComponent(R.layout.layout_edit_disk, id))
            }
        } else {
            Log.e(TAG, "disk is null.${viewModel.mRemoteData}")
        }
    }

    /**
     * Turns off editing on the current widget, then sets the new one. With setEdit true it becomes
     * the current edit view and opens the panel. Otherwise it only gets the click handler below.
     */
    fun editSetup(newView: XView, setEdit: Boolean) {
        viewModel.mCurrentEditView.value?.setEditable(false)
        newView.setEditable(setEdit)
        // postValue applies on a later main-loop pass, so mCurrentEditView.value still holds the
        // previous view right after these calls.
        if (setEdit) {
            viewModel.mCurrentEditView.postValue(newView)
            viewModel.isWidgetEditPanelVisible().postValue(true)
        }
        // This replaces any click listener the widget had. A click on the current widget deselects
        // it and hides the panel; a click on another widget moves the selection to it.
        newView.setOnClickListener {
            if (newView == viewModel.mCurrentEditView.value) {
                viewModel.isWidgetEditPanelVisible().postValue(false)
                newView.setEditable(false)
                viewModel.mCurrentEditView.postValue(null)
            } else {
                viewModel.mCurrentEditView.value?.setEditable(false)
                (newView).also {
                    viewModel.mCurrentEditView.postValue(it)
                    newView.setEditable(true)
                }
                viewModel.isWidgetEditPanelVisible().postValue(true)
            }
        }
    }

    /**
     * Walks the tree recursively and wires every visible CheckBox; hidden checkboxes get no
     * listener and no restored state.
     */
    private fun setListener(view: ViewGroup) {
        view.forEach { child ->
            if (child is CheckBox) {
                if (child.visibility != View.VISIBLE) {
                    return@forEach
                }
                // Each wired checkbox must carry a String tag. The tag is the key into
                // mCheckStatus, the data map, saved texts and the XTextView tag.
                val tag = child.tag as String
                // The stored state is applied before the listener is attached, so restoring it
                // creates or removes no widget.
                val status = viewModel.mCheckStatus[tag]
                if (status != null) {
                    child.isChecked = status
                }
                child.setOnCheckedChangeListener { buttonView, isChecked ->
                    Log.d(TAG, "onChecked tag:${tag} isChecked:${isChecked}")
                    viewModel.mCheckStatus[tag] = isChecked
                    if (isChecked) {
                        // Returns the first saved Text whose tag matches, or null. With null,
                        // addText places a new centered, editable widget.
                        val text = run {
                            var currentText: Text? = null
                            viewModel.mTexts.forEach {
                                if (it.tag == tag) {
                                    currentText = it
                                    return@run it
                                }
                            }
                            currentText
                        }
                        val xTextView = addText(tag, text)
                        //添加到缓存
                        viewModel.addText(xTextView)
                    } else {
                        // When the removed widget is the one being edited, the selection is
                        // cleared and the panel closes before the view goes away.
                        if (viewModel.isWidgetEditPanelVisible().value!!
                            && (viewModel.mCurrentEditView.value?.tag == tag)
                        ) {
                            viewModel.mCurrentEditView.postValue(null)
                            viewModel.isWidgetEditPanelVisible().postValue(false)
                        }
                        // The widget is found by the same tag the checkbox carries, removed from
                        // the layout, and then dropped from the view model.
                        val xTextView =
                            rootView.findViewById<ConstraintLayout>(R.id.layoutMainContent)
                                .findViewWithTag<XTextView>(tag)
                        Log.d(TAG, "xTextView==null:${xTextView == null}")
                        rootView.findViewById<ConstraintLayout>(R.id.layoutMainContent)
                            .removeView(xTextView)
                        //移除缓存
                        viewModel.removeText(tag)
                    }
                }
            } else if (child is ViewGroup) {
                setListener(child)
            }
        }
    }

    /**
     * An inner class, so it reads the fragment's viewModel and rootView and calls addModules
     * directly.
     */
    inner class SettingsAdapter(val context: Context) : PagerAdapter() {
        val fragment = this@MainFragment
        private val tabTitle = ArrayList<String>()
        private val layouts = ArrayList<Int>()
        /**
         * Maps each position to its page view so destroyItem can remove it. An entry is
         * overwritten the next time that position is instantiated.
         */
        private val items = HashMap<Int, View>()
        override fun getCount(): Int {
            return tabTitle.size
        }

        /**
         * instantiateItem returns the page view itself as its key, so identity comparison is
         * enough here.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layout = layouts[position]
            val view = LayoutInflater.from(context)
                .inflate(layout, null)
            items[position] = view
            // The page is attached to the container before the setup below, because that setup
            // finds page views through rootView and needs the page to be inside it.
            container.addView(view)
            when (position) {
                0 -> {
                    // addModules runs first so the GPU and disk checkboxes exist before
                    // viewModel.initText.
                    addModules()
                    viewModel.initText()
                }
                // Sets up the background page: the color grid's current color and palette, the
                // current background applied at once, and a listener that takes this adapter.
                1 -> with(rootView) {
                    findViewById<ColorGridView>(R.id.gridSettingsBackground)
                        .setDefaultColor(viewModel.mBackgroundColor)
                    findViewById<ColorGridView>(R.id.gridSettingsBackground)
                        .setData(
                            intArrayOf(
                                R.color.colorBackground1,
                                R.color.colorBackground2,
                                R.color.colorBackground3,
                                R.color.colorBackground4,
                                R.color.colorBackground5,
                                R.color.colorBackground6,
                                R.color.colorBackground7,
                                R.color.colorBackground8
                            )
                        )
                    findViewById<ConstraintLayout>(R.id.mainRoot).setBackgroundColor(
                        viewModel.mBackgroundColor
                    )
                    findViewById<ColorGridView>(R.id.gridSettingsBackground)
                        .setOnColorChangedListener(BackgroundColorListener(this@SettingsAdapter))
                }
                2 -> with(rootView) {
                    //加载icon
                    findViewById<ImageView>(R.id.ivIconCpu1).setOnClickListener(this@MainFragment)
                    findViewById<ImageView>(R.id.ivIconCpu2).setOnClickListener(this@MainFragment)
                    findViewById<ImageView>(R.id.ivIconGPU1).setOnClickListener(this@MainFragment)
                    findViewById<ImageView>(R.id.ivIconGPU2).setOnClickListener(this@MainFragment)
                    findViewById<ImageView>(R.id.ivIconBoard).setOnClickListener(this@MainFragment)
                    findViewById<ImageView>(R.id.ivIconMem).setOnClickListener(this@MainFragment)
                    findViewById<ImageView>(R.id.ivIconDisK1).setOnClickListener(this@MainFragment)
                    findViewById<ImageView>(R.id.ivIconDisK2).setOnClickListener(this@MainFragment)
                    findViewById<ImageView>(R.id.ivIconUpload).setOnClickListener(this@MainFragment)
                    findViewById<ImageView>(R.id.ivIconDownload).setOnClickListener(this@MainFragment)
                }
            }
            return view
        }

        /**
         * Removes the stored view for this position; the items entry stays until it is
         * overwritten.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(items[position])
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabTitle[position]
        }

        /**
         * Both setters append, so each adapter is filled once, right after creation in
         * initSettings.
         */
        fun setData(data: List<Int>) {
            layouts.addAll(data)
        }

        fun setTitles(titles: List<String>) {
            tabTitle.addAll(titles)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The link status icon only toggles its own editable state and is never made the
            // current edit view.
            R.id.iconLinkStatus -> {
                rootView.findViewById<XView>(R.id.iconLinkStatus)
                    .setEditable(!rootView.findViewById<XView>(R.id.iconLinkStatus).isEditable())
            }
            // Empty or other text in editMovePx moves by 0. Up and left move by the negated amount.
            R.id.btnMoveUp -> {
                viewModel.mCurrentEditView.value?.setPosition(
                    0f,
                    -(rootView.findViewById<EditText>(R.id.editMovePx).text.toString().toFloatOrNull() ?: 0f)
                )
            }
            R.id.btnMoveLeft -> {
                viewModel.mCurrentEditView.value?.setPosition(
                    -(rootView.findViewById<EditText>(R.id.editMovePx).text.toString().toFloatOrNull() ?: 0f),
                    0f
                )
            }
            R.id.btnMoveRight -> {
                viewModel.mCurrentEditView.value?.setPosition(
                    rootView.findViewById<EditText>(R.id.editMovePx).text.toString().toFloatOrNull() ?: 0f,
                    0f
                )
            }
            R.id.btnMoveDown -> {
                viewModel.mCurrentEditView.value?.setPosition(
                    0f,
                    rootView.findViewById<EditText>(R.id.editMovePx).text.toString().toFloatOrNull() ?: 0f
                )
            }
            // Tapping the background toggles the toolbar only while both slide-in panels are
            // closed.
            R.id.mainRoot -> {
                if (!viewModel.mEditVisible.value!!
                    && !viewModel.mSettingsVisible.value!!
                ) {
                    viewModel.mToolbarVisible.value = !viewModel.mToolbarVisible.value!!
                }
            }
            // Opening a panel hides the toolbar. Closing the panel does not show it again; the
            // next background tap does.
            R.id.btnEdit -> {
                viewModel.mToolbarVisible.value = false
                viewModel.mEditVisible.value = true
            }
            R.id.btnSettings -> {
                viewModel.mToolbarVisible.value = false
                viewModel.mSettingsVisible.value = true
            }
            R.id.btnCloseEdit -> viewModel.mEditVisible.value = false
            R.id.btnCloseSettings -> viewModel.mSettingsVisible.value = false
            R.id.btnColorPick -> colorPick()
            // Posting null makes the mCurrentEditView observer hide the panel and call
            // saveLayoutData, which stores the final layout.
            R.id.btnWidgetAdjustConfirm -> {
                viewModel.mCurrentEditView.value?.setEditable(false)
                viewModel.mCurrentEditView.postValue(null)
                viewModel.isWidgetEditPanelVisible().postValue(false)
            }
            // The remove button is shown only for icons (see resetPanel). The cast requires a
            // current edit view with a String tag.
            R.id.btnWidgetAdjustRemove -> {
                val tag = (viewModel.mCurrentEditView.value?.tag) as String
                viewModel.removeIcon(tag)
                rootView.findViewById<ConstraintLayout>(R.id.layoutMainContent)
                    .removeView(viewModel.mCurrentEditView.value)
                viewModel.mCurrentEditView.postValue(null)
                viewModel.isWidgetEditPanelVisible().postValue(false)
            }
            R.id.btnMainClose -> {
                // A second press within 2000 ms of the previous one kills the process. The
                // timestamp updates on every press: presses at 0 and 1500 ms exit, while presses
                // 2500 ms apart show the toast again.
                if (System.currentTimeMillis() - backClikTs > 2000) {
                    Toast.makeText(requireContext(), "再按一次退出", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
                backClikTs = System.currentTimeMillis()
            }
            // Clears stored user info, returns to login in portrait and disconnects, so the next
            // entry hits the token check in onActivityCreated.
            R.id.btnLogout -> {
                PreferenceUtil.clearUserInfo(requireContext())
                findNavController().navigate(R.id.action_mainFragment_to_loginFragment)
                this.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                viewModel.disconnect()
            }
            // Each icon button adds a new centered, editable icon with a random UUID tag,
            // registered with the view model.
            R.id.ivIconCpu1 -> addIcon(null, R.drawable.cpu, true)
            R.id.ivIconCpu2 -> addIcon(null, R.drawable.img_app_cpu2, true)
            R.id.ivIconGPU1 -> addIcon(null, R.drawable.gpu_a, true)
            R.id.ivIconGPU2 -> addIcon(null, R.drawable.gpu_n, true)
            R.id.ivIconBoard -> addIcon(null, R.drawable.mainboard, true)
            R.id.ivIconMem -> addIcon(null, R.drawable.memory, true)
            R.id.ivIconDisK1 -> addIcon(null, R.drawable.disk, true)
            R.id.ivIconDisK2 -> addIcon(null, R.drawable.m2, true)
            R.id.ivIconUpload -> addIcon(null, R.drawable.upload, true)
            R.id.ivIconDownload -> addIcon(null, R.drawable.download, true)
            // Stores the confirmation so the connected-state observer stops showing these tips.
            R.id.btnAdjustTipsConfirm -> {
                rootView.findViewById<ConstraintLayout>(R.id.layoutAdjustTips).visibility =
                    View.GONE
                PreferenceUtil.setTipsConfirmed(requireContext())
            }
        }
    }

    /**
     * Builds a text widget for tag and shows the current reading from mDataMap. With a saved Text
     * it restores size, color and position; without one it stays centered, editable and selected.
     */
    fun addText(tag: String, t: Text?): XTextView {
        //如果已保存数据为null，说明是初始化的默认位置数据
        val isNewText = (t == null)
        val xTextView = XTextView(requireContext())
        xTextView.setText(viewModel.mDataMap.value?.get(tag))
        xTextView.setCenter()
        xTextView.tag = tag
        if (t != null) {
            xTextView.setTextSize(t.size.roundToInt())
            xTextView.setColor(t.color)
            // Saved positions are scaled by screen size. With x 0.25 and mScreenWidth 1920 the
            // widget lands at 480 px.
            xTextView.setX(t.x * viewModel.mScreenWidth)
            xTextView.setY(t.y * viewModel.mScreenHeight)
        }
        rootView.findViewById<ConstraintLayout>(R.id.layoutMainContent)
            .addView(xTextView)
        // Only new texts become the current edit view, which opens the panel and, through the
        // observer, saves the layout.
        editSetup(
            xTextView,
            isNewText
        )
        return xTextView
    }

    /**
     * Creates an icon widget in one of three ways. With icon null and isNewIcon true it is
     * centered, given a UUID tag and registered. With icon null and isNewIcon false it is only
     * centered, with no tag or registration. With a given icon, its resId, scale, position and tag
     * are restored. Parent drawables then spawn child icons.
     */
    @SuppressLint("CheckResult")
    fun addIcon(icon: Icon?, iconId: Int, isNewIcon: Boolean): XImageView {
        val xImageView = XImageView(requireContext())
        val resId = when {
            icon == null -> {
                xImageView.setCenter()
                if (isNewIcon) {
                    xImageView.tag = UUID.randomUUID().toString()
                    // mResId is set before viewModel.addIcon so the view model sees the resource
                    // of the icon being registered.
                    xImageView.mResId = iconId
                    viewModel.addIcon(xImageView)
                }
                iconId
            }
            else -> {
                // Restored icons take position from saved fractions times screen size, like
                // addText, and start non-editable.
                icon.resId.also {
                    xImageView.setScale(icon.scale)
                    xImageView.setX(icon.x * viewModel.mScreenWidth)
                    xImageView.setY(icon.y * viewModel.mScreenHeight)
                    xImageView.tag = icon.tag
                    xImageView.setEditable(false)
                }
            }
        }
        // The view joins layoutMainContent before its image is set, and editSetup then decides
        // whether it starts selected.
        rootView.findViewById<ConstraintLayout>(R.id.layoutMainContent).addView(xImageView)
        xImageView.setImageResource(resId)
        xImageView.mResId = resId
        editSetup(xImageView, isNewIcon)
        // Each GPU fan child gets an infinite rotation animator with duration 0 that is not
        // started. updateFanAnimator sets its duration from the fan reading and starts it. The
        // flag string is only logged.
        if (arrayListOf(
                R.drawable.gpu_fan0,
                R.drawable.gpu_fan1,
                R.drawable.gpu_fan2
            ).contains(resId)
        ) {
            //风扇转动动画
            var flag = "${xImageView.tag}${xImageView.getX()}${xImageView.getY()}"
            val anim = getRotationAnimator(xImageView.imageView, 0)
            Log.d(TAG, "add animator: flag=$flag")
            viewModel.mGPUFansAnimator.add(anim)
        }
        // The mainboard fan spins at a fixed 1000 ms per turn and is not added to
        // mGPUFansAnimator, so readings do not change its speed.
        if (resId == R.drawable.mainboard_fan) {
            getRotationAnimator(xImageView.imageView, 1000).also { it.start() }
        }
        // Parent drawables spawn children through a recursive addIcon with isNewIcon false, so
        // children are neither registered nor editable. Child drawables have no case here, so the
        // recursion stops after one level.
        when (resId) {
            R.drawable.gpu_a -> { //A卡
                val fan = viewModel.getIcon(R.drawable.gpu_fan0, null, 0.4f, 0f, 0f)
                // The child first appears at 0, 0. updateWidgetLocation then moves it onto the
                // parent and copies the parent's scale, and the moved listener repeats that
                // whenever the parent moves.
                addIcon(fan, 0, false)
                setViewChangedListener(xImageView)
                updateWidgetLocation(xImageView)
            }
            R.drawable.gpu_n -> { //N卡
                val fan1 = viewModel.getIcon(R.drawable.gpu_fan1, null, 0.4f, 0f, 0f)
                val fan2 = viewModel.getIcon(R.drawable.gpu_fan2, null, 0.4f, 0f, 0f)
                addIcon(fan1, 0, false)
                addIcon(fan2, 0, false)
                updateWidgetLocation(xImageView)
                setViewChangedListener(xImageView)
            }
            R.drawable.mainboard -> {
                addIcon(
                    viewModel.getIcon(R.drawable.mainboard_fan, null, 0.3f, 0f, 0f),
                    0,
                    false
                )
                setViewChangedListener(xImageView)
                updateWidgetLocation(xImageView)
            }
            R.drawable.memory -> {
                val dotRed = viewModel.getIcon(R.drawable.dot, null, 0.4f, 0f, 0f)
                val dotGreen = viewModel.getIcon(R.drawable.dot, null, 0.4f, 0f, 0f)
                val dotBlue = viewModel.getIcon(R.drawable.dot, null, 0.4f, 0f, 0f)
                // Fixed tags let updateWidgetLocation tell the three dots apart, since all three
                // use the same drawable.
                dotRed.tag = "memDot1"
                dotGreen.tag = "memDot2"
                dotBlue.tag = "memDot3"
                val red = addIcon(dotRed, 0, false)
                val green = addIcon(dotGreen, 0, false)
                val blue = addIcon(dotBlue, 0, false)
                // Each dot gets a distinct tint from the color resources, so one shared drawable
                // yields red, green and blue dots.
                red.imageView.imageTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.dotRed
                        )
                    )
                green.imageView.imageTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.dotGreen
                        )
                    )
                blue.imageView.imageTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.dotBlue
                        )
                    )
                setViewChangedListener(xImageView)
                updateWidgetLocation(xImageView)
            }
        }
        return xImageView
    }

    /**
     * Each move of the parent re-runs updateWidgetLocation, keeping its fans or dots in place.
     */
    private fun setViewChangedListener(view: XImageView) {
        view.setMovedListener {
            updateWidgetLocation(view)
        }
    }

    /**
     * Places child icons on the parent by its mResId. Each child gets the parent's scale, then its
     * center goes to a fixed fraction of the parent's measured width and height.
     */
    private fun updateWidgetLocation(view: XImageView) {
        Log.d(TAG, "updateFansLocation()")
        rootView.findViewById<ConstraintLayout>(R.id.layoutMainContent).children.forEach {
            if (it is XImageView) {
                when (view.mResId) {
                    R.drawable.gpu_a -> {
                        if (it.mResId == R.drawable.gpu_fan0) {
                            // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth and
                            // measuredHeight are the views' natural sizes, available even before
                            // layout.
                            it.measure(0, 0)
                            view.measure(0, 0)
                            it.setScale(view.getScale())
                            // Child x = parent x + parent width × fraction − child width / 2. A
                            // parent at 100 px that is 400 px wide, with a child 80 px wide, gives
                            // 100 + 315.6 − 40 = 375.6.
                            it.setX(
                                view.getX() + (view.measuredWidth * 0.789f) - (it.measuredWidth.toFloat() / 2)
                            )
                            it.setY(
                                view.getY() + (view.measuredHeight * 0.504f) - (it.measuredHeight.toFloat() / 2)
                            )
                        }
                    }
                    R.drawable.gpu_n -> {
                        if (it.mResId == R.drawable.gpu_fan1) { //调整风扇位置
                            it.measure(0, 0)
                            view.measure(0, 0)
                            it.setScale(view.getScale())
                            it.setX(
                                view.getX() + (view.measuredWidth * 0.274f) - (it.measuredWidth.toFloat() / 2)
                            )
                            it.setY(
                                view.getY() + (view.measuredHeight * 0.5f) - (it.measuredHeight.toFloat() / 2)
                            )
                        }
                        if (it.mResId == R.drawable.gpu_fan2) { //调整风扇位置
                            it.measure(0, 0)
                            view.measure(0, 0)
                            it.setScale(view.getScale())
                            it.setX(
                                view.getX() + (view.measuredWidth * 0.79f) - (it.measuredWidth.toFloat() / 2)
                            )
                            it.setY(
                                view.getY() + (view.measuredHeight * 0.5f) - (it.measuredHeight.toFloat() / 2)
                            )
                        }
                    }
                    R.drawable.mainboard -> {
                        if (it.mResId == R.drawable.mainboard_fan) { //调整风扇位置
                            it.measure(0, 0)
                            view.measure(0, 0)
                            it.setScale(view.getScale())
                            it.setX(
                                view.getX() + (view.measuredWidth * 0.660f) - (it.measuredWidth.toFloat() / 2)
                            )
                            it.setY(
                                view.getY() + (view.measuredHeight * 0.4690f) - (it.measuredHeight.toFloat() / 2)
                            )
                        }
                    }
                    // The three dots share y at 0.20 of the parent's height, with x at 0.15, 0.23
                    // and 0.31 of its width, so they sit evenly spaced in one row.
                    R.drawable.memory -> {
                        //调整dot位置
                        if (it.getTag() == "memDot1") {
                            it.measure(0, 0)
                            view.measure(0, 0)
                            it.setScale(view.getScale())
                            it.setX(
                                view.getX() + (view.measuredWidth * 0.15f) - (it.measuredWidth.toFloat() / 2)
                            )
                            it.setY(
                                view.getY() + (view.measuredHeight * 0.20f) - (it.measuredHeight.toFloat() / 2)
                            )
                        } else if (it.getTag() == "memDot2") {
                            it.measure(0, 0)
                            view.measure(0, 0)
                            it.setScale(view.getScale())
                            it.setX(
                                view.getX() + (view.measuredWidth * 0.23f) - (it.measuredWidth.toFloat() / 2)
                            )
                            it.setY(
                                view.getY() + (view.measuredHeight * 0.20f) - (it.measuredHeight.toFloat() / 2)
                            )
                        } else if (it.getTag() == "memDot3") {
                            it.measure(0, 0)
                            view.measure(0, 0)
                            it.setScale(view.getScale())
                            it.setX(
                                view.getX() + (view.measuredWidth * 0.31f) - (it.measuredWidth.toFloat() / 2)
                            )
                            it.setY(
                                view.getY() + (view.measuredHeight * 0.20f) - (it.measuredHeight.toFloat() / 2)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * A linear 0 to 360 degree spin that repeats forever. It is not started here; callers start
     * it, or updateFanAnimator starts it once it has a duration.
     */
    fun getRotationAnimator(view: View, duration: Long): ObjectAnimator {
        val animator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f)
        animator.duration = duration
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        return animator
    }

    /**
     * Opens a color picker starting from the selected widget's color. The color row is shown only
     * for texts, and the !! requires a selected widget.
     */
    fun colorPick() {
        val currentColor =
            viewModel.mCurrentEditView.value?.getColor()
        val colorPicker = ColorPickerPopup.Builder(
            requireContext()
        ).initialColor(currentColor!!).enableBrightness(true)
            .enableAlpha(true).okTitle(getString(R.string.confirm))
            .cancelTitle(getString(R.string.cancel)).showIndicator(true)
            .showValue(true).build()
        colorPicker.show(rootView, object : ColorPickerPopup.ColorPickerObserver() {
            // The color applies only on OK, to whichever widget is current at that moment. It is
            // saved with the next mCurrentEditView change through saveLayoutData.
            override fun onColorPicked(color: Int) {
                viewModel.mCurrentEditView.value?.setColor(color)
            }

            // Live changes while dragging in the picker are ignored, so the widget keeps its old
            // color until OK.
            override fun onColor(color: Int, fromUser: Boolean) {

            }
        })
    }

}
