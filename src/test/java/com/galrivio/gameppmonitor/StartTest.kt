/*
 * Checks where MainActivity starts. With no stored user it navigates to the sign-in fragment in
 * portrait; with a stored user it opens the dashboard fragment. The WeChat callback activity must
 * be declared exported and must finish once set up. noServer runs before each test, so any request
 * a screen makes goes to a closed loopback port.
 */
package com.galrivio.gameppmonitor

import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.view.View

import androidx.navigation.Navigation

import com.galrivio.gameppmonitor.wxapi.WXEntryActivity
import com.google.android.material.tabs.TabLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = noServer()

    @Test
    fun withNoStoredUserTheAppOpensSignInInPortraitAndItsCloseButtonEndsIt() {
        val activity = launch()
        // Lets navigation and the orientation request settle before they are read.
        runFor(200)
        assertEquals(R.id.loginFragment, Navigation.findNavController(activity, R.id.navHost).currentDestination!!.id)
        assertNull(activity.findViewById<View>(R.id.mainRoot))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        activity.findViewById<View>(R.id.btnLoginClose).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withAStoredUserTheAppOpensTheDashboardWithItsThreeSettingsTabs() {
        // A stored user alone, with no sign-in, is enough for the app to open the dashboard.
        storeUser()
        val activity = launch()
        runFor(200)
        assertEquals(R.id.mainFragment, Navigation.findNavController(activity, R.id.navHost).currentDestination!!.id)
        val tabs = activity.findViewById<TabLayout>(R.id.tabEdit)
        assertEquals(listOf("数据", "背景", "图标"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
    }

    @Test
    fun theWeChatCallbackActivityIsDeclaredAndHandsOver() {
        val info = org.robolectric.RuntimeEnvironment.getApplication().packageManager
            .getActivityInfo(ComponentName(org.robolectric.RuntimeEnvironment.getApplication(), WXEntryActivity::class.java), 0)
        // exported must be true in the manifest so that another app can start this activity.
        assertTrue(info.exported)
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java).setup().get().isFinishing)
    }
}
