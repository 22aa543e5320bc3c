package com.galrivio.gameppmonitor

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.galrivio.gameppmonitor.net.HttpManager
import com.galrivio.gameppmonitor.ui.view.XTextView

import com.galrivio.gameppmonitor.util.PreferenceUtil

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.time.Duration

/** Runs the main looper, its clock kept with real time, until cond holds; fails after timeoutMs. */
fun waitFor(timeoutMs: Long = 10000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(50)
    }
}

/** Lets the main looper and the app's threads run for ms. */
fun runFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    waitFor(ms + 1000) { System.currentTimeMillis() >= end }
}

fun storeUser(uid: Int = 1, token: String = "token-1", name: String = "Tester") =
    PreferenceUtil.setUserInfo(RuntimeEnvironment.getApplication(), token, uid, name, "")

/** The last launch(), to pause or destroy it. */
lateinit var launched: ActivityController<MainActivity>

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { launched = it }.setup().get()

/** Every view below root, root included. */
fun allViews(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

/** Starts the stand-in server on free loopback ports and points the app's setting at it. */
fun startServer(accountsJson: String): standin.MonitorServer {
    val server = standin.MonitorServer(accountsJson, 0, 0)
    server.start()
    System.setProperty(HttpManager.API_PROPERTY, "http://127.0.0.1:${server.httpPort}/")
    System.setProperty(HttpManager.WS_PROPERTY, "ws://127.0.0.1:${server.wsPort}")
    return server
}

/** Points the app's setting at a loopback port where nothing listens. */
fun noServer() {
    val port = java.net.ServerSocket(0).use { it.localPort }
    System.setProperty(HttpManager.API_PROPERTY, "http://127.0.0.1:$port/")
    System.setProperty(HttpManager.WS_PROPERTY, "ws://127.0.0.1:$port")
}

fun reading(cpu: String, usage: Double = 37.5, gpus: String = gpu("GPU-One")) = """{"data": {
    "cpu": {"name": "$cpu", "temp": 50.4, "usage": $usage, "watt": 65.25, "fan": 1200.0, "freq": 3600.0},
    "mainboard": {"vendor": "Vendor", "module": "Board", "temperature": 38.0},
    "monitor": {"monitorModal": "Screen", "pelsWidth": 2560.0, "pelsHeight": 1440.0, "highestDisplayFrequency": 144},
    "network": {"upspeed": 12.25, "downspeed": 300.5},
    "memory": [{"manufacturer": "Kingston", "module": "M1", "size": 8192, "freq": 3200},
               {"manufacturer": "Kingston", "module": "M1", "size": 8192, "freq": 3200}],
    "gpu": [$gpus],
    "disk": [{"name": "Disk-One", "temp": 40.0, "total": 500.0, "available": 200.0}]}}"""

fun gpu(name: String) =
    """{"name": "$name", "temp": 60.0, "usage": 50.0, "watt": 120.0, "fan": 1200.0, "frep": 1700.0, "memUsage": 3072.0, "memTotal": 8192}"""

/** Alice has two PCs, Bob none, Carol one whose reading can't be read. */
val ACCOUNTS = """{"accounts": [
  {"email": "alice@test.com", "password": "secret1", "id": 7, "name": "Alice", "avatar": "", "unionid": "u-alice",
   "pcs": [{"mid": "pc-a", "name": "PC-A", "reading": ${reading("CPU-A", gpus = gpu("GPU-One") + "," + gpu("GPU-Two"))}},
           {"mid": "pc-b", "name": "PC-B", "reading": ${reading("CPU-B")}}]},
  {"email": "bob@test.com", "password": "secret2", "id": 8, "name": "Bob", "avatar": "", "pcs": []},
  {"email": "carol@test.com", "password": "secret3", "id": 9, "name": "Carol", "avatar": "",
   "pcs": [{"mid": "pc-c", "name": "PC-C", "reading": {"data": {"cpu": "unreadable"}}}]}]}"""

/** Launches the sign-in screen, fills it in and presses btnLogin. */
fun pressSignIn(email: String, password: String): MainActivity {
    val activity = launch()
    activity.findViewById<EditText>(R.id.editLoginEmail).setText(email)
    activity.findViewById<EditText>(R.id.editLoginPassword).setText(password)
    activity.findViewById<View>(R.id.btnLogin).performClick()
    return activity
}

/** Signs in through the sign-in screen and waits for the dashboard. */
fun signInWithEmail(email: String, password: String): MainActivity {
    val activity = pressSignIn(email, password)
    waitFor { activity.findViewById<View>(R.id.mainRoot) != null }
    return activity
}

fun MainActivity.widgetText(tag: String): String? =
    findViewById<View>(R.id.layoutMainContent)?.findViewWithTag<XTextView>(tag)
        ?.findViewById<TextView>(R.id.tvXTextView)?.text?.toString()

fun MainActivity.mainFragment() = supportFragmentManager.findFragmentById(R.id.navHost)!!
    .childFragmentManager.fragments.first() as com.galrivio.gameppmonitor.ui.main.MainFragment

/** Runs block on a worker thread, as Room wants, and hands back its result or its exception. */
fun <T> onWorker(block: () -> T): T {
    var result: Result<T>? = null
    val thread = Thread { result = runCatching(block) }
    thread.start()
    thread.join()
    return result!!.getOrThrow()
}
