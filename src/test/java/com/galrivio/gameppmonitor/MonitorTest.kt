/*
 * Drives MainActivity end to end under Robolectric against a MonitorServer loaded with ACCOUNTS,
 * which setUp starts afresh for each test. Each test signs in through the sign-in screen or stores
 * a user and launches. It then polls with waitFor, which runs the main looper in step with real
 * time, until the screen shows what the server's HTTP answers and once-a-second WebSocket readings
 * lead to. Failure paths are reached by changing the server mid-test: stopping it, binding another
 * HttpServer to its port, or turning its sending off.
 */
package com.galrivio.gameppmonitor

import android.content.pm.ActivityInfo
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView

import com.galrivio.gameppmonitor.util.PreferenceUtil
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    private lateinit var server: standin.MonitorServer

    @Before
    fun setUp() {
        server = startServer(ACCOUNTS)
    }

    @After
    fun tearDown() = server.stop()

    private fun MainActivity.tips() = findViewById<TextView>(R.id.tvConnectingTips).text.toString()

    private fun MainActivity.connectingTipsShown() =
        findViewById<View>(R.id.layoutConnectingTips).visibility == View.VISIBLE

    @Test
    fun aUserWithoutPcsIsToldSoAndARejectedTokenToSignInAgain() {
        val bob = signInWithEmail("bob@test.com", "secret2")
        // Bob's account has an empty PC list, so the server's monitor/clients request answers code
        // -2.
        waitFor { bob.tips().startsWith("没有可监控客户端") }
        // Stores Alice's uid with a token the server never issued; so far its tokens map holds
        // only Bob's sign-in, so monitor/clients answers -1 and the relaunched dashboard shows the
        // verification-failure tip.
        storeUser(uid = 7, token = "stale")
        val alice = launch()
        waitFor { alice.tips() == "用户信息验证失败，请重新登录" }
    }

    @Test
    fun theFirstPcIsStartedConnectedAndItsReadingShown() {
        val activity = signInWithEmail("alice@test.com", "secret1")
        waitFor { activity.findViewById<RadioButton>(R.id.rbPC1).text == "PC-A" }
        assertEquals("PC-B", activity.findViewById<RadioButton>(R.id.rbPC2).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rbPC2).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rbPC3).visibility)
        waitFor { activity.widgetText("CpuUsage") == "37.5%" }
        assertEquals("CPU-A", activity.widgetText("CpuModel"))
        // Two Kingston M1 modules of size 8192 each give the 8GB x2 form; the disk's total of 500
        // minus 200 available gives 300GB used.
        assertEquals("Kingston M1 8GB x2", activity.widgetText("MemdModel"))
        assertEquals("300GB/500GB", activity.widgetText("DiskUsage"))
        // PC-A's reading carries two GPUs: the second widget gets the tag suffix 2 while the first
        // keeps the bare tag, as the settings-panel checks below confirm.
        waitFor { activity.widgetText("GpuModel2") == "GPU-Two" && activity.widgetText("GpuModel") == "GPU-One" }
        assertNotNull(activity.findViewById<View>(R.id.layoutSettingsGpuContent).findViewWithTag<CheckBox>("GpuModel"))
        assertNull(activity.findViewById<View>(R.id.layoutSettingsGpuContent).findViewWithTag<CheckBox>("GpuModel1"))
        waitFor { !activity.connectingTipsShown() }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivStatusIcon1).visibility)
        val fans = activity.mainFragment().viewModel.mGPUFansAnimator
        // Every GPU fan animator must settle at 1000 ms for the fan value in the reading;
        // isNotEmpty stops all from passing on an empty list.
        waitFor { fans.isNotEmpty() && fans.all { it.duration == 1000L } }
        val tips = activity.findViewById<View>(R.id.layoutAdjustTips)
        assertEquals(View.VISIBLE, tips.visibility)
        activity.findViewById<View>(R.id.btnAdjustTipsConfirm).performClick()
        assertEquals(View.GONE, tips.visibility)
        assertTrue(PreferenceUtil.isTipsConfirmed(activity))
    }

    @Test
    fun aServerThatFailsIsToldAndThePcsAreAskedForAgain() {
        // Read before stop so that the replacement server can bind the same port the app's API
        // property already names.
        val port = server.httpPort
        server.stop()
        storeUser()
        val activity = launch()
        waitFor { activity.tips() == "访问服务器失败" }
        // Now the PC list comes, but the status check fails.
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        failing.createContext("/") { exchange ->
            if (exchange.requestURI.path != "/monitor/clients") exchange.close() else {
                val body = """{"code": 200, "data": [{"mid": "pc-a", "name": "PC-A"}]}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
        failing.start()
        try {
            // This passes only if the app asks for the PC list again after its first failure,
            // since only the new server can answer it.
            waitFor { activity.findViewById<RadioButton>(R.id.rbPC1).text == "PC-A" }
            waitFor { activity.tips() == "访问服务器失败" }
        } finally {
            failing.stop(0)
        }
    }

    @Test
    fun closingTheDashboardClosesItsConnection() {
        val activity = signInWithEmail("alice@test.com", "secret1")
        waitFor { !activity.connectingTipsShown() }
        val model = activity.mainFragment().viewModel
        launched.pause().stop().destroy()
        waitFor { model.wsClient!!.isClosed }
    }

    @Test
    fun theWatchdogDisconnectsWhenNoDataComes() {
        val activity = signInWithEmail("alice@test.com", "secret1")
        waitFor { !activity.connectingTipsShown() }
        // MonitorServer keeps the WebSocket open but stops sending readings, so only the app's own
        // timeout can notice.
        server.setSending(false)
        waitFor(20000) { activity.connectingTipsShown() }
        assertEquals("连接断开!", activity.tips())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivIconDisconnect).visibility)
    }

    @Test
    fun choosingAnotherPcConnectsToIt() {
        val activity = signInWithEmail("alice@test.com", "secret1")
        waitFor { activity.widgetText("CpuModel") == "CPU-A" }
        launched.pause()
        activity.findViewById<View>(R.id.rbPC2).performClick()
        waitFor { activity.widgetText("CpuModel") == "CPU-B" }
        // Readings arrive once a second, so 2.5 s gives a still-bound PC-A connection time to
        // overwrite the widget.
        runFor(2500)
        assertEquals("CPU-B", activity.widgetText("CpuModel"))
    }

    @Test
    fun aReadingThatCantBeReadIsTold() {
        signInWithEmail("carol@test.com", "secret3")
        // Carol's reading has cpu as a string where an object is expected, so parsing fails and a
        // toast reports it.
        waitFor { ShadowToast.getTextOfLatestToast() == "数据解析错误！" }
    }

    @Test
    fun logoutClearsTheUserAndReturnsToSignIn() {
        val activity = signInWithEmail("alice@test.com", "secret1")
        waitFor { activity.widgetText("CpuModel") == "CPU-A" }
        activity.findViewById<View>(R.id.btnLogout).performClick()
        waitFor { activity.findViewById<View>(R.id.btnLogin) != null }
        assertNull(activity.findViewById<View>(R.id.mainRoot))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals("", PreferenceUtil.getToken(activity))
    }
}
