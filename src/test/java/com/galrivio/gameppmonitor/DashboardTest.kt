/*
 * Robolectric tests that drive the dashboard activity on a fixed landscape screen. Before each
 * test, setUp stores a user whose name the dashboard shows. dashboard() launches a fresh activity
 * and waits until the stored layout is on screen. The tests act through clicks, seek bar callbacks
 * and touch events, wait with runFor or poll with waitFor, and check both the views and the Room
 * rows. Rows are read through onWorker because Room throws on main-thread queries unless these are
 * allowed. Several tests launch a second dashboard to check that a change survives a restart.
 */
package com.galrivio.gameppmonitor

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Process
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.galrivio.gameppmonitor.ui.view.XImageView
import com.galrivio.gameppmonitor.ui.view.XTextView
import com.galrivio.gameppmonitor.ui.view.XView
import com.galrivio.gameppmonitor.util.DimenUtil
import com.galrivio.gameppmonitor.util.PreferenceUtil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

/**
 * The fixed 960×540 dp screen keeps panel widths and widget positions the same in every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class DashboardTest {
    @Before
    fun setUp() {
        noServer()
        storeUser()
    }

    /** Launches the dashboard and waits for its stored icons and texts. */
    private fun dashboard(): MainActivity {
        val activity = launch()
        // Waits for at least eight icons and the CpuModel text, the default layout that the first
        // test checks is stored on the first start.
        waitFor { activity.icons().size >= 8 && activity.widgetText("CpuModel") != null }
        return activity
    }

    private fun MainActivity.content() = findViewById<ViewGroup>(R.id.layoutMainContent)
    private fun MainActivity.icons() = allViews(content()).filterIsInstance<XImageView>()
    private fun MainActivity.text(tag: String) = content().findViewWithTag<XTextView>(tag)
    private fun MainActivity.box(tag: String) =
        findViewById<View>(R.id.layoutHardwareContainer).findViewWithTag<CheckBox>(tag)
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.showPage(page: Int) {
        findViewById<ViewPager>(R.id.vpEdit).currentItem = page
        runFor(100)
    }

    @Test
    fun theFirstStartStoresTheDefaultLayoutAndALaterStartLoadsIt() {
        val first = dashboard()
        assertTrue(PreferenceUtil.isInited(first))
        // Keeps the exact set of stored tags, so the later start is checked against those icons
        // and not only their number.
        val stored = onWorker { MyApplication.db.iconDao().loadAll() }.map { it.tag }.toSet()
        assertEquals(8, stored.size)
        assertEquals("Tester", first.findViewById<android.widget.TextView>(R.id.tvUserName).text)
        val later = dashboard()
        assertTrue(later.icons().map { it.tag }.containsAll(stored))
        // Still eight rows after the second launch, so loading a stored layout does not store the
        // defaults again.
        assertEquals(8, onWorker { MyApplication.db.iconDao().loadAll() }.size)
    }

    @Test
    fun theBackgroundTogglesTheToolbarOnlyWhileThePanelsAreClosedAndThePanelsSlide() {
        val activity = dashboard()
        val toolbar = activity.findViewById<View>(R.id.mainToolbar)
        val width = DimenUtil.dp2px(activity, 300f)
        activity.click(R.id.mainRoot)
        assertEquals(View.VISIBLE, toolbar.visibility)
        activity.click(R.id.btnEdit)
        runFor(400)
        assertEquals(View.GONE, toolbar.visibility)
        // An open panel slides left by its 300 dp width; the 0.5 px tolerance absorbs rounding of
        // the animated value.
        assertEquals(-width, activity.findViewById<View>(R.id.layoutEdit).translationX, 0.5f)
        // The edit panel is open here, so the background click must leave the toolbar hidden.
        activity.click(R.id.mainRoot)
        assertEquals(View.GONE, toolbar.visibility)
        activity.click(R.id.btnCloseEdit)
        activity.click(R.id.btnSettings)
        runFor(400)
        // Once the animations end, the closed edit panel is back at 0 and only the settings panel
        // is slid out.
        assertEquals(0f, activity.findViewById<View>(R.id.layoutEdit).translationX, 0.5f)
        assertEquals(-width, activity.findViewById<View>(R.id.layoutSettings).translationX, 0.5f)
        activity.click(R.id.btnCloseSettings)
        runFor(400)
        assertEquals(0f, activity.findViewById<View>(R.id.layoutSettings).translationX, 0.5f)
        // With every panel closed again, the background click once more toggles the toolbar.
        activity.click(R.id.mainRoot)
        assertEquals(View.VISIBLE, toolbar.visibility)
    }

    @Test
    fun aDataBoxAddsAndRemovesItsTextWidgetAndIsCheckedAgainOnTheNextStart() {
        val activity = dashboard()
        assertTrue(activity.box("CpuModel").isChecked)
        // Checking a data box adds its text widget at once in edit mode, and its row is stored in
        // the background.
        activity.box("MonitorModel").isChecked = true
        val widget = activity.text("MonitorModel")
        assertTrue(widget.isEditable)
        waitFor { onWorker { MyApplication.db.textDao().loadByTag("MonitorModel") } != null }
        // A second dashboard shows the box checked because the stored Text row now exists; the
        // original activity is used again afterwards.
        assertTrue(dashboard().box("MonitorModel").isChecked)
        activity.box("MonitorModel").isChecked = false
        assertNull(activity.text("MonitorModel"))
        waitFor { onWorker { MyApplication.db.textDao().loadByTag("MonitorModel") } == null }
    }

    @Test
    fun aSwatchSetsAndStoresTheBackgroundColour() {
        val activity = dashboard()
        activity.showPage(1)
        // The background page holds eight colour swatches; the third one maps to colorBackground3.
        val swatches = allViews(activity.findViewById(R.id.gridSettingsBackground)).filter { it.id == R.id.ivColorGrid }
        assertEquals(8, swatches.size)
        swatches[2].performClick()
        runFor(100)
        val colour = ContextCompat.getColor(activity, R.color.colorBackground3)
        assertEquals(colour, (activity.findViewById<View>(R.id.mainRoot).background as ColorDrawable).color)
        assertEquals(colour, PreferenceUtil.getBackgroundColor(activity))
        val checked = allViews(activity.findViewById(R.id.gridSettingsBackground)).filter { it.id == R.id.ivColorGrid }
        // Only the clicked swatch gets a background, its selection mark, so the index list is
        // exactly [2].
        assertEquals(listOf(2), checked.indices.filter { checked[it].background != null })
        val next = dashboard()
        assertEquals(colour, (next.findViewById<View>(R.id.mainRoot).background as ColorDrawable).color)
        next.showPage(1)
        val nextSwatches = allViews(next.findViewById(R.id.gridSettingsBackground)).filter { it.id == R.id.ivColorGrid }
        // After a restart, the stored colour's swatch is marked and the first swatch is not.
        assertNotNull(nextSwatches[2].background)
        assertNull(nextSwatches[0].background)
    }

    @Test
    fun iconsAddTheirPartsThatFollowThemAndComeBackOnTheNextStart() {
        val activity = dashboard()
        activity.showPage(2)
        val before = activity.icons().toSet()
        // The GPU icon adds the card plus two fan images, which the next lines tell apart by their
        // drawables.
        activity.click(R.id.ivIconGPU2)
        val added = activity.icons() - before
        val card = added.single { it.mResId == R.drawable.gpu_n }
        assertEquals(setOf(R.drawable.gpu_fan1, R.drawable.gpu_fan2), (added - card).map { it.mResId }.toSet())
        val fan = added.single { it.mResId == R.drawable.gpu_fan1 }
        val (cardX, fanX) = card.x to fan.x
        // setPosition moves by an offset: the card shifts 10 px and its fan moves with it by the
        // same 10 px.
        card.setPosition(10f, 0f)
        assertEquals(cardX + 10f, card.x, 0.01f)
        assertEquals(fanX + 10f, fan.x, 0.01f)
        // Waits for the card's stored row so the restart below does not race the background write.
        waitFor { onWorker { MyApplication.db.iconDao().loadByTag(card.tag as String) } != null }
        activity.click(R.id.ivIconBoard)
        // The mainboard fan's image view is spun by an animation, so after 300 ms its rotation is
        // no longer 0.
        val boardFan = activity.icons().last { it.mResId == R.drawable.mainboard_fan }.imageView
        runFor(300)
        assertNotEquals(0f, boardFan.rotation)
        val restored = dashboard().content().findViewWithTag<XImageView>(card.tag)
        assertEquals(R.drawable.gpu_n, restored.mResId)
        assertEquals(card.scale, restored.scale, 0.001f)
    }

    @Test
    fun theMemoryDotsRotateTheirColours() {
        val activity = dashboard()
        val dot = activity.content().findViewWithTag<XImageView>("memDot1").imageView
        val seen = HashSet<Int>()
        // Polls for up to 5 s while the first memory dot's tint cycles, until three different
        // colours have been seen.
        waitFor(5000) {
            seen.add(dot.imageTintList!!.defaultColor)
            seen.size == 3
        }
        assertEquals(setOf(R.color.dotRed, R.color.dotGreen, R.color.dotBlue).map { ContextCompat.getColor(activity, it) }.toSet(), seen)
    }

    @Test
    fun editingATextWidgetSizesMovesColoursAndStoresIt() {
        val activity = dashboard()
        val widget = activity.text("CpuModel")
        widget.performClick()
        runFor(400)
        assertTrue(widget.isEditable)
        assertEquals(DimenUtil.dp2px(activity, 250f), activity.findViewById<View>(R.id.layoutWidgetEdit).translationX, 0.5f)
        val seekBar = activity.findViewById<SeekBar>(R.id.sbWidgetEditSize)
        assertEquals(30, seekBar.max)
        // Calls the listener directly as a user change; for a text widget the bar spans 0 to 30,
        // and progress 10 gives size 18.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 10, true)
        assertEquals(18f, widget.textSize, 0.01f)
        activity.findViewById<EditText>(R.id.editMovePx).setText("10")
        val x = widget.x
        activity.click(R.id.btnMoveRight)
        assertEquals(x + 10f, widget.x, 0.01f)
        // A step larger than the distance to the left edge clamps x at 0 instead of going
        // negative.
        activity.findViewById<EditText>(R.id.editMovePx).setText("5000")
        activity.click(R.id.btnMoveLeft)
        assertEquals(0f, widget.x, 0.01f)
        // An empty step leaves the widget where it is instead of failing to parse.
        activity.findViewById<EditText>(R.id.editMovePx).setText("")
        val y = widget.y
        activity.click(R.id.btnMoveUp)
        assertEquals(y, widget.y, 0.01f)
        // The widget sits at x 0 after the clamp, so a 30 px drag from a touch at 0,0 puts it at
        // 30.
        drag(widget, 30f, 20f)
        assertEquals(30f, widget.x, 0.01f)
        activity.click(R.id.btnColorPick)
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        val bars = allViews(picker.window!!.decorView).filterIsInstance<SeekBar>()
        // The three bars set to 0, 100 and 100 give pure red, which reaches the widget only after
        // the positive button.
        bars[0].progress = 0
        bars[1].progress = 100
        bars[2].progress = 100
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        runFor(100)
        assertEquals(Color.RED, widget.textColor)
        activity.click(R.id.btnWidgetAdjustConfirm)
        runFor(400)
        assertFalse(widget.isEditable)
        waitFor {
            val stored = onWorker { MyApplication.db.textDao().loadByTag("CpuModel") }
            // Polls until confirming has stored the new size, the red colour and the x position as
            // a fraction of the screen.
            stored.size == 18f && stored.color == Color.RED && stored.x == 30f / 2029
        }
    }

    @Test
    fun anIconIsScaledAndRemovedFromScreenAndDatabase() {
        val activity = dashboard()
        val icon = activity.icons().first { it.mResId == R.drawable.cpu }
        icon.performClick()
        runFor(100)
        val seekBar = activity.findViewById<SeekBar>(R.id.sbWidgetEditSize)
        // For an icon the same bar spans 0 to 90, and progress 20 gives scale 0.3.
        assertEquals(90, seekBar.max)
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 20, true)
        assertEquals(0.3f, icon.scale, 0.001f)
        activity.click(R.id.btnWidgetAdjustRemove)
        // Remove detaches the icon at once, while its row disappears later in the background.
        assertNull(icon.parent)
        waitFor { onWorker { MyApplication.db.iconDao().loadByTag(icon.tag as String) } == null }
    }

    @Test
    fun theClockShowsTheTimeEverySecond() {
        val activity = dashboard()
        val time = Regex("\\d\\d:\\d\\d:\\d\\d")
        // Polls for up to 3 s for HH:mm:ss-shaped text, then for a different value, which shows
        // the clock ticking.
        waitFor(3000) { activity.widgetText("CurrentTime")?.matches(time) == true }
        val first = activity.widgetText("CurrentTime")
        waitFor(3000) { activity.widgetText("CurrentTime") != first }
        assertTrue(activity.widgetText("CurrentTime")!!.matches(time))
    }

    @Test
    fun theLinkIconTogglesItsFrameAndCloseNeedsASecondPress() {
        val activity = dashboard()
        val link = activity.findViewById<XView>(R.id.iconLinkStatus)
        link.performClick()
        // Each click toggles the link icon's editable frame.
        assertTrue(link.isEditable)
        link.performClick()
        assertFalse(link.isEditable)
        runFor(2100)
        activity.click(R.id.btnMainClose)
        // The first close press only shows the press-once-more-to-exit toast and keeps the process
        // alive; a second press kills it.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        activity.click(R.id.btnMainClose)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    /**
     * Sends a down at 0,0, a move to the target and an up, so the view sees one drag of toX and
     * toY from its touch origin.
     */
    private fun drag(view: View, toX: Float, toY: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0))
    }
}
