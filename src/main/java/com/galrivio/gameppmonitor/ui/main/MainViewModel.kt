/*
 * Keeps a hardware-monitor dashboard's layout and live data. Icon and text widgets are saved
 * through the DAOs on MyApplication.db, with positions stored as fractions. Work runs on
 * background threads, and results come back through mHandler to the OnInitCompleteListener. The
 * connection runs as a chain: getClientInfo picks a client id, checkClientStatus either calls
 * connect or asks startMonitor to start it and checks again, and connect opens a WebSocket. Each
 * socket message goes through refresh, which flattens the JSON into a tag-to-string map posted to
 * mDataMap. A countdown, a bind timer and the initStatusCheck watchdog restart or drop the
 * connection when data stops.
 */
package com.galrivio.gameppmonitor.ui.main

import android.animation.ObjectAnimator
import android.app.Application
import android.content.Context
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.galrivio.gameppmonitor.MyApplication
import com.galrivio.gameppmonitor.R
import com.galrivio.gameppmonitor.bean.WsMessage
import com.galrivio.gameppmonitor.net.HttpManager
import com.galrivio.gameppmonitor.net.ServerInfo
import com.galrivio.gameppmonitor.room.Icon
import com.galrivio.gameppmonitor.room.Text
import com.galrivio.gameppmonitor.ui.view.XImageView
import com.galrivio.gameppmonitor.ui.view.XTextView
import com.galrivio.gameppmonitor.ui.view.XView
import com.galrivio.gameppmonitor.util.PreferenceUtil
import com.google.gson.Gson
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import org.java_websocket.client.WebSocketClient
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.handshake.ServerHandshake
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * mHandler runs listener callbacks, toasts and delayed retries on its own looper. LiveData fields
 * are written with postValue because socket, timer and worker threads also update them.
 */
class MainViewModel(val mHandler: Handler, application: Application) : AndroidViewModel(application) {
    /**
     * Integer codes stored in mConnectStatus and compared against it by the socket callbacks and
     * the watchdog.
     */
    val STATUS_DISCONNECTED = 1
    val STATUS_CONNECTED = 2
    val STATUS_IDLE = 3
    val TAG = "MainViewModel"
    /**
     * Replaced on every connect(); disconnect() only acts once this is non-null.
     */
    var wsClient: WebSocketClient? = null
    /**
     * Assigned right after Gson parsing and before any field is read, so it keeps the new message
     * even if a later section of refresh throws.
     */
    var mRemoteData: WsMessage? = null
    /**
     * Stamped on every socket message. initStatusCheck drops the connection when it is more than
     * 10000 ms old.
     */
    var mLastDataUpdateTime: Long = 0

    /**
     * onInitComplete fires after mIcons is filled and onTextInitComplete after mTexts is filled.
     * Both are posted through mHandler.
     */
    interface OnInitCompleteListener {
        fun onInitComplete()
        fun onTextInitComplete()
    }

    val mStatusMessage = MutableLiveData<String>()
    /**
     * The initial values are posted, not set, so value reads the null default until the handler's
     * looper delivers them.
     */
    val mToolbarVisible = MutableLiveData<Boolean>().apply { postValue(false) }
    val mConnectStatus = MutableLiveData<Int>().apply { postValue(STATUS_DISCONNECTED) }
    val mEditVisible = MutableLiveData<Boolean>().apply { postValue(false) }
    val mSettingsVisible = MutableLiveData<Boolean>().apply { postValue(false) }
    /**
     * Keys match the Text tags seeded in initText, such as "CpuTemp", so each widget can look up
     * its own string.
     */
    val mDataMap = MutableLiveData<LinkedHashMap<String, String>>()
    val mCheckStatus = HashMap<String, Boolean>()
    val mCurrentEditView = MutableLiveData<XView>()
    /**
     * The getter hands out the mutable object itself, so callers can still post to it.
     */
    private val mWidgetEditPanelVisible = MutableLiveData<Boolean>().apply { postValue(false) }
    fun isWidgetEditPanelVisible() = mWidgetEditPanelVisible

    /**
     * Default background. loadLayout overrides it only when a non-zero stored colour exists.
     */
    var mBackgroundColor = ContextCompat.getColor(getApplication<Application>(), R.color.colorBackground6)
    var mOnInitCompleteListener: OnInitCompleteListener? = null
    var mIcons = ArrayList<Icon>()
    var mTexts = ArrayList<Text>()
    var mScreenWidth = 0
    var mScreenHeight = 0
    var mIconInited = false
    var mCheckboxInited = false

    /**
     * Filled from preferences in init(). userLogined treats an empty token or uid as logged out.
     */
    var token: String = ""
    var uid: String = ""
    var userName: String = ""
    var avatar: String = ""
    /**
     * Id of the client being monitored. writeMessage reads its value on every bind tick, and
     * getClientInfo keeps it when the server still lists it.
     */
    val mMid = MutableLiveData<String>()
    var mAvailablePCs = MutableLiveData<List<ServerInfo.Client>>()
    /**
     * Shown in the status messages. It is assigned only when getClientInfo picks the first listed
     * client.
     */
    var mPcName: String? = null
    val mGPUFansAnimator = ArrayList<ObjectAnimator>()
    /**
     * A cancelled java.util.Timer refuses new tasks, which is why initStatusCheck builds a fresh
     * one after cancelling.
     */
    var mStatusCheckTimer = Timer()
    /**
     * Holds the timer started by writeMessage, so disconnect() can stop the periodic bind
     * messages.
     */
    var mBindTimer: Timer? = null

    /**
     * Reads the screen size and stored credentials, then either seeds the default icon layout on
     * first run or loads the saved layout. Either way, completion arrives later through
     * onInitComplete.
     */
    fun init() {
        val wm = getApplication<Application>().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        wm.defaultDisplay.getMetrics(dm)
        mScreenHeight = dm.heightPixels
        mScreenWidth = dm.widthPixels
        Log.d(TAG, "width:" + mScreenWidth + " height:" + mScreenHeight)
        token = PreferenceUtil.getToken(getApplication<Application>())
        uid = PreferenceUtil.getUID(getApplication<Application>())
        userName = PreferenceUtil.getUserName(getApplication<Application>())
        avatar = PreferenceUtil.getString(getApplication<Application>(), PreferenceUtil.FILE_USER_INFO, PreferenceUtil.KEY_AVATAR)
        val inited = PreferenceUtil.isInited(getApplication<Application>())
        Log.d(TAG, "inited:$inited")
        if (!inited) {
            initLayout()
            // Runs on the calling thread straight after the worker starts, so the flag is stored
            // before the default icons are actually inserted.
            PreferenceUtil.setInited(getApplication<Application>())
        } else {
            loadLayout()
        }
    }

    fun setOnInitCompleteListener(l: OnInitCompleteListener) {
        mOnInitCompleteListener = l
    }

    /**
     * A worker thread inserts eight default icons, then reloads every row from the DAO. mIcons
     * therefore holds what the database returns rather than the objects built here.
     */
    fun initLayout() {
        Thread {
            val icons = ArrayList<Icon>()
            // Pixel positions are divided into fractions inside getIcon. For example, x 1150
            // becomes 1150/2029 ≈ 0.567 and y 180 becomes 180/1080 ≈ 0.167.
            icons.add(getIcon(R.drawable.cpu, null, 0.4f, 150f, 180f))
            icons.add(getIcon(R.drawable.gpu_n, null, 0.4f, 1150f, 180f))
            icons.add(getIcon(R.drawable.mainboard, null, 0.3f, 150f, 640f))
            icons.add(getIcon(R.drawable.memory, null, 0.4f, 780f, 640f))
            icons.add(getIcon(R.drawable.m2, null, 0.15f, 1518f, 520f))
            icons.add(getIcon(R.drawable.disk, null, 0.15f, 1518f, 780f))
            icons.add(getIcon(R.drawable.upload, null, 0.12f, 50f, 962f))
            icons.add(getIcon(R.drawable.download, null, 0.12f, 50f, 1010f))
            MyApplication.db.iconDao().insertAll(icons)
            mIcons = ArrayList()
            mIcons.addAll(MyApplication.db.iconDao().loadAll())
            // Whether a listener is set is checked when the posted runnable runs on the handler's
            // thread. A listener registered after that point gets no call.
            mHandler.post { if (mOnInitCompleteListener != null) mOnInitCompleteListener!!.onInitComplete() }
        }.start()
    }

    fun loadLayout() {
        val backgroundColor = PreferenceUtil.getBackgroundColor(getApplication<Application>())
        // A stored value of 0 counts as nothing saved, so the default colour stays.
        if (backgroundColor!=0) mBackgroundColor=backgroundColor
        Log.d(TAG,"mBackgroundColor:"+mBackgroundColor)
        Thread {
            mIcons = ArrayList()
            val icons = MyApplication.db.iconDao().loadAll()
            Log.d(TAG, "length=" + icons.size)
            mIcons.addAll(icons)
            mHandler.post { if (mOnInitCompleteListener != null) mOnInitCompleteListener!!.onInitComplete() }
        }.start()
    }

    /**
     * The text-inited flag picks the branch. When it is set, saved texts are loaded; otherwise a
     * worker seeds the defaults. Both branches end by posting onTextInitComplete.
     */
    fun initText() {
        Log.d(TAG, "initText()")
        if (PreferenceUtil.isTextInited(getApplication<Application>())) {
            Thread {
                mTexts = ArrayList()
                val texts = MyApplication.db.textDao().loadAll()
                mTexts.addAll(texts)
                mHandler.post { if (mOnInitCompleteListener != null) mOnInitCompleteListener!!.onTextInitComplete() }
            }.start()
        } else Thread {
            // Set before the inserts, so a later call takes the loading branch even if this thread
            // stops partway.
            PreferenceUtil.setTextInited(getApplication<Application>())
            val textList = ArrayList<Text>()
            val colorText = ContextCompat.getColor(getApplication<Application>(), R.color.colorTextBlue)
            val colorText2 = ContextCompat.getColor(getApplication<Application>(), R.color.colorTextWhite)
            // Model lines use colorText at size 18 and values use colorText2 at 15. Each tag is a
            // key that refresh writes into the data map.
            textList.add(getText("CpuModel", colorText, 18f, 104f, 80f))
            textList.add(getText("CpuUsage", colorText2, 15f, 477f, 175f))
            textList.add(getText("CpuFreq", colorText2, 15f, 620f, 175f))
            textList.add(getText("CpuTemp", colorText2, 15f, 477f, 245f))
            textList.add(getText("CpuWatt", colorText2, 15f, 620f, 245f))
            textList.add(getText("CpuFan", colorText2, 15f, 477f, 315f))
            textList.add(getText("GpuModel", colorText, 18f, 1150f, 80f))
            textList.add(getText("GpuUsage", colorText2, 15f, 1700f, 175f))
            textList.add(getText("GpuFreq", colorText2, 15f, 1830f, 175f))
            textList.add(getText("GpuTemp", colorText2, 15f, 1700f, 245f))
            textList.add(getText("GpuWatt", colorText2, 15f, 1830f, 245f))
            textList.add(getText("GpuFan", colorText2, 15f, 1700f, 315f))
            textList.add(getText("GpuMemUsage", colorText2, 15f, 1700f, 385f))

            // In refresh, the second GPU gets the suffix "2" (k=1 gives k+1). Its value widgets
            // share the first GPU's positions.
            textList.add(getText("GpuModel2", colorText, 18f, 1250f, 80f))
            textList.add(getText("GpuUsage2", colorText2, 15f, 1700f, 175f))
            textList.add(getText("GpuFreq2", colorText2, 15f, 1830f, 175f))
            textList.add(getText("GpuTemp2", colorText2, 15f, 1700f, 245f))
            textList.add(getText("GpuWatt2", colorText2, 15f, 1830f, 245f))
            textList.add(getText("GpuFan2", colorText2, 15f, 1700f, 315f))
            textList.add(getText("GpuMemUsage2", colorText2, 15f, 1700f, 385f))

            textList.add(getText("MainboardModel", colorText, 18f, 104f, 558f))
            textList.add(getText("MainboardTemp", colorText2, 15f, 472f, 640f))
            textList.add(getText("MemdModel", colorText, 16f, 780f, 740f))
            textList.add(getText("MemFreq", colorText2, 14f, 780f, 810f))
            // refresh leaves the suffix off for a single disk and uses "1", "2" when there are
            // several. Both naming sets are seeded, and DiskModel and DiskModel1 share a position.
            textList.add(getText("DiskModel", colorText, 14f, 1518f, 565f))
            textList.add(getText("DiskUsage", colorText2, 14f, 1518f, 625f))
            textList.add(getText("DiskTemp", colorText2, 14f, 1950f, 625f))
            textList.add(getText("DiskModel1", colorText, 14f, 1518f, 565f))
            textList.add(getText("DiskUsage1", colorText2, 14f, 1518f, 625f))
            textList.add(getText("DiskTemp1", colorText2, 14f, 1850f, 625f))
            textList.add(getText("DiskModel2", colorText, 14f, 1518f, 880f))
            textList.add(getText("DiskUsage2", colorText2, 14f, 1518f, 940f))
            textList.add(getText("DiskTemp2", colorText2, 14f, 1850f, 940f))
            // Upload and download values line up beside the upload and download icons seeded in
            // initLayout at y 962 and 1010.
            textList.add(getText("NetworkUp", colorText2, 13f, 102f, 955f))
            textList.add(getText("NetworkDown", colorText2, 13f, 102f, 1005f))
            // refresh always writes this key, even when parsing fails.
            textList.add(getText("CurrentTime", colorText2, 13f, 55f, 0f))
            MyApplication.db.textDao().insertAll(textList)
            mTexts = ArrayList()
            mTexts.addAll(MyApplication.db.textDao().loadAll())
            mHandler.post { if (mOnInitCompleteListener != null) mOnInitCompleteListener!!.onTextInitComplete() }
        }.start()
    }

    /**
     * Persists the current colour so that loadLayout can restore it on the next start.
     */
    fun saveBackgroundColor(){
        Log.d(TAG,"mBackgroundColor:"+mBackgroundColor)
        PreferenceUtil.setBackgroundColor(getApplication<Application>(),mBackgroundColor)
    }

    /**
     * Copies the view's resource id, tag and position, with position converted to fractions. Scale
     * is not set here. The tag cast runs before the thread and is outside the try, so a non-String
     * tag throws to the caller.
     */
    fun addIcon(iconView: XImageView) {
        val icon = Icon()
        icon.resId = iconView.mResId
        icon.tag = iconView.tag as String
        icon.x = iconView.x / 2029
        icon.y = iconView.y / 1080
        // Inserts the row, then reloads the whole table into a new list, so mIcons is replaced
        // only once the DAO calls succeed.
        Thread {
            try {
                MyApplication.db.iconDao().insert(icon)
                val list = ArrayList<Icon>()
                list.addAll(MyApplication.db.iconDao().loadAll())
                mIcons = list
            } catch (e: Exception) {
                Log.e(TAG, "addIcon(): $e")
            }
        }.start()
    }

    /**
     * Changes the first icon whose tag matches, in memory, then writes it on a separate thread.
     * With no match, nothing happens.
     */
    fun updateIcon(tag: String, scale: Float, x: Float, y: Float) {
        for (i in mIcons) {
            if (i.tag == tag) {
                i.scale = scale
                i.x = x / 2029
                i.y = y / 1080
                Thread { MyApplication.db.iconDao().update(i) }.start()
                break
            }
        }
    }

    /**
     * Deletes the first icon with a matching tag. mIcons still holds the old list until the worker
     * swaps in the reloaded one.
     */
    fun removeIcon(tag: String) {
        for (i in mIcons) {
            if (i.tag == tag) {
                Thread {
                    MyApplication.db.iconDao().delete(i)
                    val list = ArrayList<Icon>()
                    list.addAll(MyApplication.db.iconDao().loadAll())
                    mIcons = list
                }.start()
                break
            }
        }
    }

    /**
     * Every call gets a new random UUID tag, so calling initLayout again adds separate rows. A
     * null resId or srcPath leaves the Icon's own default in place.
     */
    fun getIcon(resId: Int?, srcPath: String?, scale: Float, x: Float, y: Float): Icon {
        val icon = Icon()
        if (resId != null) icon.resId = resId
        if (srcPath != null) icon.srcPath = srcPath
        icon.scale = scale
        icon.x = x / 2029
        icon.y = y / 1080
        icon.tag = UUID.randomUUID().toString()
        return icon
    }

    /**
     * Unlike icons, the tag is supplied by the caller, because text tags double as data-map keys.
     */
    fun getText(tag: String, color: Int, size: Float, x: Float, y: Float): Text {
        val text = Text()
        text.tag = tag
        text.color = color
        text.size = size
        text.x = x / 2029
        text.y = y / 1080
        return text
    }

    /**
     * Does not stop at the first match: every text with an equal tag is updated, each on its own
     * thread. The tag is typed Any?, so only a value equal to the String tag matches.
     */
    fun updateText(tag: Any?, size: Float, color: Int, x: Float, y: Float) {
        for (t in mTexts) {
            if (t.tag == tag) {
                t.size = size
                t.color = color
                t.x = x / 2029
                t.y = y / 1080
                Thread { MyApplication.db.textDao().update(t) }.start()
            }
        }
    }

    /**
     * Stores the view's text size, colour, tag string and fractional position.
     */
    fun addText(textView: XTextView) {
        val text = Text()
        text.tag = textView.tag.toString()
        text.size = textView.textSize
        text.color = textView.textColor
        text.x = textView.x / 2029
        text.y = textView.y / 1080
        Thread {
            try {
                // Skips the insert when the tag already exists, so each tag gets at most one row.
                // return@Thread leaves only the lambda.
                if (MyApplication.db.textDao().loadByTag(text.tag) != null) return@Thread
                MyApplication.db.textDao().insert(text)
                val list = ArrayList<Text>()
                list.addAll(MyApplication.db.textDao().loadAll())
                mTexts = list
            } catch (e: Exception) {
                Log.e(TAG, "addText(): $e")
            }
        }.start()
    }

    /**
     * Removes only the first text with a matching tag, then reloads mTexts from the DAO.
     */
    fun removeText(tag: Any?) {
        Log.d(TAG, "removeText tag0:$tag")
        for (t in mTexts) {
            if (t.tag == tag) {
                Thread {
                    Log.d(TAG, "removeText tag:$tag text:$t")
                    MyApplication.db.textDao().delete(t)
                    val list = ArrayList<Text>()
                    list.addAll(MyApplication.db.textDao().loadAll())
                    mTexts = list
                }.start()
                break
            }
        }
    }

    /**
     * Both token and uid must be non-empty. The user name is not checked.
     */
    fun userLogined(): Boolean {
        return if (token == "" || uid == "") {
            false
        } else {
            Log.d("Login:", "name:" + userName + " uid:" + uid + " ")
            true
        }
    }

    /**
     * Called on the socket thread for each message. Every hardware section is optional: a missing
     * section writes a placeholder to its model key. An exception ends parsing where it happens,
     * but the keys gathered so far plus CurrentTime are still posted, alongside an error toast.
     */
    fun refresh(data: String?) {
        val dataMap = LinkedHashMap<String, String>()
        val uploadSpeedKB: Float
        val downloadSpeedKB: Float
        try {
            // Gson returns null for null input, so a null message fails at wsMessage.data and
            // lands in the catch.
            val wsMessage = Gson().fromJson(data, WsMessage::class.java)
            mRemoteData = wsMessage
            val d = wsMessage.data
            if (d.cpu != null) {
                val cpu = d.cpu
                val cpuName = cpu.name
                dataMap["CpuModel"] = cpuName  // CPU型号
                val cpuTemp = cpu.temp.toInt()
                dataMap["CpuTemp"] = cpuTemp.toString() + "℃" // CPU温度
                // String.format uses the default locale and one decimal place. For example, 37.25
                // becomes "37.3", and some locales print a comma instead of a point.
                val cpuUsageStr = String.format("%.1f", cpu.usage)
                dataMap["CpuUsage"] = "$cpuUsageStr%" // CPU占用
                val cpuWatt = String.format("%.1f", cpu.watt)
                dataMap["CpuWatt"] = "${cpuWatt}W" // CPU功耗
                val cpuFan = cpu.fan.toInt()
                dataMap["CpuFan"] = cpuFan.toString() + "RPM" // CPU风扇转速
                val cpuFreq = String.format("%.1f", cpu.freq)
                dataMap["CpuFreq"] = "${cpuFreq}MHz" // CPU频率
            } else dataMap["CpuModel"] = "没有CPU信息"

            if (d.mainboard != null) {
                val mainboard = d.mainboard
                // Vendor and module are joined with a space. If the result is over 40 characters,
                // the module is used alone: a 15-character vendor plus a 30-character module gives
                // 46, so only the module is shown.
                var modal = mainboard.vendor + " " + mainboard.module
                if (modal.length > 40) modal = mainboard.module
                dataMap["MainboardModel"] = modal // 主板型号
                val mainboardTemp = mainboard.temperature.toInt()
                dataMap["MainboardTemp"] = mainboardTemp.toString() + "℃" // 主板温度
            } else dataMap["MainboardModel"] = "没有主板信息"

            if (d.monitor != null) {
                val monitor = d.monitor
                val monitorModal = monitor.monitorModal
                dataMap["MonitorModel"] = monitorModal // 显示器型号
                val pelsWidth = monitor.pelsWidth.toInt()
                val pelsHeight = monitor.pelsHeight.toInt()
                // No default text widget is seeded for the monitor keys, so they appear only where
                // such a tag was added.
                dataMap["MonitorResolution"] =
                    "$pelsWidth" + "x" + pelsHeight // 显示器分辨率
                dataMap["MonitorFreq"] = monitor.highestDisplayFrequency.toString() + "Hz" // 显示器刷新率
            } else dataMap["MonitorModel"] = "没有显示器信息"
            // When network data is missing, no placeholder is written and both network keys are
            // left out.
            if (d.network != null) {
                val network = d.network
                uploadSpeedKB = network.upspeed
                val upload = String.format("%.1f", uploadSpeedKB)
                dataMap["NetworkUp"] = upload + "KB/s" // 网络上传速率
                downloadSpeedKB = network.downspeed
                val download = String.format("%.1f", downloadSpeedKB)
                dataMap["NetworkDown"] = download + "KB/s" // 网络下载速率
            }
            // Counts identical "manufacturer module sizeGB" strings. Two matching sticks with size
            // 8192 give "… 8GB x2". MemFreq is overwritten on every pass, so the last stick's
            // frequency wins.
            if (d.memory != null) {
                val map = HashMap<String, Int>()
                val memory = d.memory
                for (memoryBean in memory) {
                    val mem =
                        memoryBean.manufacturer + " " + memoryBean.module + " " + memoryBean.size / 1024 + "GB"
                    var value = map[mem]
                    if (value == null) value = 0
                    map[mem] = value + 1
                    dataMap["MemFreq"] = memoryBean.freq.toString() + "MHz" // 内存频率
                }
                val sb = StringBuilder()
                // HashMap iteration order is unspecified, so when there are several kinds of
                // module, their lines can come out in any order.
                val it: MutableIterator<Map.Entry<String, Int>> = map.entries.iterator()
                var l = 1
                while (it.hasNext()) {
                    val en = it.next()
                    val m = en.key
                    val n = en.value
                    sb.append(m)
                    if (n > 1) sb.append(" x$n")
                    // l counts entries, so a newline goes between entries but not after the last
                    // one. With three kinds, that makes two newlines.
                    if (l < map.size) sb.append("\n")
                    l += 1
                }
                dataMap["MemdModel"] = sb.toString()
            } else dataMap["MemdModel"] = "没有内存信息"
            // The first GPU has no suffix; later ones get "2", "3" and so on. Only the "2" set is
            // seeded in initText. An empty list writes no keys and no placeholder.
            if (d.gpu != null) {
                val gpuList = d.gpu
                var k = 0
                val l = gpuList.size
                while (k < l) {
                    val gpu = gpuList[k]
                    var ind = ""
                    if (k > 0) ind = (k + 1).toString()
                    dataMap["GpuModel$ind"] = gpu.name
                    val gpuTemp =gpu.temp.toInt()
                    dataMap["GpuTemp$ind"] = gpuTemp.toString() + "℃"
                    val gpuUsage = gpu.usage.toInt()
                    dataMap["GpuUsage$ind"] = gpuUsage.toString() +"%"
                    val gpuWatt = String.format("%.1f", gpu.watt)
                    dataMap["GpuWatt$ind"] = "${gpuWatt}W"
                    val gpuFan = gpu.fan.toInt()
                    dataMap["GpuFan$ind"] = gpuFan.toString() + "RPM"
                    val gpuFreq = String.format("%.1f", gpu.frep)
                    dataMap["GpuFreq$ind"] = "${gpuFreq}MHz"
                    // Memory used is divided by 1024f and shown with one decimal, so 3072 becomes
                    // "3.0". The total is shown as-is after dividing by 1024.
                    val memUsage = String.format("%.1f", gpu.memUsage / 1024f)
                    val memTotal = gpu.memTotal / 1024
                    dataMap["GpuMemUsage$ind"] = "${memUsage}GB / ${memTotal}GB"
                    k++
                }
            } else dataMap["GpuModel"] = "没有显卡信息"

            if (d.disk != null) {
                val diskList = d.disk
                var k = 0
                val l = diskList.size
                while (k < l) {
                    val disk = diskList[k]
                    var ind = ""
                    // One disk gives unsuffixed keys; two disks give DiskModel1 and DiskModel2,
                    // matching the seeded sets.
                    if (diskList.size > 1) ind = (k + 1).toString()
                    dataMap["DiskModel$ind"] = disk.name
                    val diskTemp = disk.temp.toInt()
                    dataMap["DiskTemp$ind"] = diskTemp.toString() + "℃"
                    // Used space is total minus available, truncated by toInt. For example, total
                    // 476.9 and available 200.5 give "276GB/476GB".
                    val used = disk.total - disk.available
                    dataMap["DiskUsage$ind"] = "${used.toInt()}GB/${disk.total.toInt()}GB"
                    k++
                }
            } else dataMap["DiskModel"] = "没有硬盘信息"
        } catch (e: Exception) {
            Log.d(TAG, "Data parse exception.$e")
            mHandler.post {
                Toast.makeText(getApplication<Application>(), "数据解析错误！", Toast.LENGTH_SHORT)
                    .show()
            }
        }
        // Runs after the try, so every posted map carries a timestamp.
        val currentTime = SimpleDateFormat("HH:mm:ss").format(Date())
        dataMap["CurrentTime"] = currentTime
        // postValue, because this method runs on the WebSocket thread.
        mDataMap.postValue(dataMap)
    }

    /**
     * Starts the connection chain. Code -2 retries after 3 s and -1 stops with a message. Code 200
     * with clients posts the list. If the current mMid is still listed, that client's status is
     * checked; otherwise the first client is picked and mMid is posted, without calling
     * checkClientStatus. An unsuccessful response, a null body or any other code ends the chain
     * without a retry.
     */
    fun getClientInfo() {
        Log.d(TAG, "getClientInfo()")
        mStatusMessage.postValue("正在获取客户端信息...")
        HttpManager.getClientInfo(uid, token, object : Callback<ServerInfo?> {
            override fun onResponse(call: Call<ServerInfo?>, response: Response<ServerInfo?>) {
                if (response.isSuccessful) {
                    val info = response.body()
                    if (info != null) {
                        Log.d(TAG, "client:$info")
                        when (info.code) {
                            -2 -> {
                                mStatusMessage.postValue("没有可监控客户端，请打开游戏加加PC端并登录相同帐号")
                                mHandler.postDelayed({ getClientInfo() }, 3000)
                            }
                            -1 -> {
                                mStatusMessage.postValue("用户信息验证失败，请重新登录")
                            }
                            200 -> {
                                if (info.data.size > 0) {
                                    mAvailablePCs.postValue(info.data)
                                    var first = true
                                    for (client in info.data) {
                                        // Compares against the id chosen earlier, so a reconnect
                                        // stays on the same PC while the server keeps listing it.
                                        if (client.mid == mMid.value) {
                                            checkClientStatus(client.mid)
                                            first = false
                                            break
                                        }
                                    }
                                    if (first){
                                        mPcName=info.data[0].name
                                        mMid.postValue(info.data[0].mid)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ServerInfo?>, t: Throwable) {
                mStatusMessage.postValue("访问服务器失败")
                mHandler.postDelayed({ getClientInfo() }, 3000)
            }
        })
    }

    /**
     * Code 200 leads to connect(). Any other code asks startMonitor, which calls back here on 200,
     * so the two alternate until the status check succeeds or startMonitor stops. A network
     * failure restarts from getClientInfo.
     */
    fun checkClientStatus(mid: String) {
        Log.d(TAG, "checkClientStatus()")
        mStatusMessage.postValue("正在检查客户端状态...")
        HttpManager.getMonitorStatus(uid, mid, object : Callback<ServerInfo?> {
            override fun onResponse(call: Call<ServerInfo?>, response: Response<ServerInfo?>) {
                if (response.isSuccessful) {
                    val info = response.body()
                    if (info != null) {
                        Log.d(TAG, "checkClientStatus: " + info.toString())
                        if (info.code == 200) {
                            connect()
                        } else {
                            startMonitor(mid)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ServerInfo?>, t: Throwable) {
                mStatusMessage.postValue("访问服务器失败")
                mHandler.postDelayed({ getClientInfo() }, 3000)
            }
        })
    }

    /**
     * On 200 it checks the status again. On -1 it shows a toast and restarts from getClientInfo
     * after 3 s. An unsuccessful response or any other code stops the chain.
     */
    fun startMonitor(mid: String) {
        Log.d(TAG, "startMonitor()")
        mStatusMessage.postValue("正在请求开启客户端连接...")
        HttpManager.startMonitor(uid, mid, object : Callback<ServerInfo?> {
            override fun onResponse(call: Call<ServerInfo?>, response: Response<ServerInfo?>) {
                if (!response.isSuccessful) return
                val info = response.body()
                if (info != null) {
                    if (info.code == 200) {
                        checkClientStatus(mid)
                    } else if (info.code == -1)
                    {
                        Toast.makeText(getApplication<Application>(), "连接失败", Toast.LENGTH_LONG).show()
                        mHandler.postDelayed({ getClientInfo() }, 3000)
                    }
                }
            }

            override fun onFailure(call: Call<ServerInfo?>, t: Throwable) {
                mStatusMessage.postValue("访问服务器失败")
                mHandler.postDelayed({ getClientInfo() }, 3000)
            }
        })
    }

    /**
     * Closes the socket and cancels both the watchdog and the bind timer. After this,
     * initStatusCheck must be called again before the watchdog runs.
     */
    fun disconnect() {
        if (wsClient != null) {
            try {
                wsClient?.close()
                mConnectStatus.postValue(STATUS_DISCONNECTED)
                mStatusCheckTimer.cancel()
                mBindTimer?.cancel()
                mStatusMessage.postValue("连接断开!")
            } catch (e: Exception) {
                Log.e(TAG, "connect():$e")
            }
        }
    }

    /**
     * Tears down any earlier socket and its timers first, then builds a new client with a 15000 ms
     * connect timeout. The countdown timer and limitTime are local to this connection, and the
     * socket callbacks close over them.
     */
    fun connect() {
        disconnect()
        Log.d(TAG, "connect()")
        mStatusMessage.postValue("正在与${mPcName}建立连接...")
        val uri = URI.create(HttpManager.getWsUrl())
        val timer = Timer()
        // Counts down once per second from onOpen, so a client that never sends data is dropped
        // after about 120 s.
        var limitTime = 120
        wsClient = object : WebSocketClient(uri, Draft_6455(), null, 15000) {
            override fun onOpen(handshakedata: ServerHandshake) {
                // Starts the bind timer, which sends the bindUid message immediately and then
                // every 120 s.
                writeMessage()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        limitTime--
                        mStatusMessage.postValue("已成功连接至${mPcName}，正在获取数据...(${limitTime}s)\n若无法获取数据，请尝试重启PC端游戏加加")
                        // At zero, the connection is dropped and the lookup restarts from
                        // getClientInfo.
                        if (limitTime == 0) {
                            disconnect()
                            getClientInfo()
                        }
                    }
                }, 0, 1000)
            }

            override fun onClose(code: Int, reason: String, remote: Boolean) {
                timer.cancel()
                mConnectStatus.postValue(STATUS_DISCONNECTED)
                Log.d(TAG, "onClose")
            }

            override fun onMessage(message: String) {
                // The status is read off the main thread and becomes CONNECTED only after a 1 s
                // delayed post. Until then, each incoming message repeats this branch.
                if (mConnectStatus.value != STATUS_CONNECTED){
                        timer.cancel()
                        mStatusMessage.postValue("获取数据成功！")
                        mHandler.postDelayed({ mConnectStatus.postValue(STATUS_CONNECTED) }, 1000)
                }
                mLastDataUpdateTime = System.currentTimeMillis()
                refresh(message)
            }

            // Stops the countdown, then shows a toast and restarts getClientInfo on the handler
            // thread.
            override fun onError(ex: Exception) {
                Log.d(TAG, "onError:$ex")
                timer.cancel()
                mHandler.post {
                    Toast.makeText(
                        getApplication<Application>(),
                        "websocket连接失败",
                        Toast.LENGTH_LONG
                    ).show()
                    getClientInfo()
                }
            }
        }
        wsClient!!.connect()
    }

    /**
     * Every 3 s, after a first 3 s delay, checks only while connected. For example, with the last
     * message at t, a check at t+12 s finds more than 10000 ms elapsed and disconnects.
     * disconnect() also cancels this timer.
     */
    fun initStatusCheck() {
        mStatusCheckTimer.cancel()
        mStatusCheckTimer = Timer()
        mStatusCheckTimer.schedule(object : TimerTask() {
            override fun run() {
                if (mConnectStatus.value != STATUS_CONNECTED) return
                if (System.currentTimeMillis() - mLastDataUpdateTime > 10000) {
                    disconnect()
                }
            }
        }, 3000, 3000)
    }

    /**
     * Re-sends the bind request on its own timer thread. mMid is read on each tick, so a changed
     * id is used on the next send. A send failure closes the socket and restarts the lookup.
     */
    fun writeMessage() {
        Log.d(TAG, "writeMessage()")
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                // The JSON is built by string interpolation, with uid and the mMid value inserted
                // without escaping.
                val message = "{\"type\":\"bindUid\",\"user_id\":\"$uid\",\"mid\":\"${mMid.value}\"}"
                Log.d(TAG, "message:$message")
                try {
                    wsClient!!.send(message)
                } catch (e: Exception) {
                    Log.e(TAG, "writeMessage(): $e")
                    try {
                        wsClient!!.close()
                    } catch (e1: Exception) {
                        Log.e(TAG, "writeMessage(): $e1")
                    }
                    getClientInfo()
                }
            }
        }
        val timer = Timer()
        // Delay 0, period 120000 ms.
        timer.schedule(task, 0, 120000)
        // Kept so that disconnect() can cancel it. connect() calls disconnect() before creating a
        // new socket, which stops the previous timer.
        mBindTimer = timer
    }

    /**
     * Removing every pending handler callback also drops the queued 3 s getClientInfo retries, so
     * they do not run after the model is cleared.
     */
    override fun onCleared() {
        disconnect()
        mStatusCheckTimer.cancel()
        mHandler.removeCallbacksAndMessages(null)
    }

}
