/*
 * Checks storage and parsing rules with no server: PreferenceUtil flags and user info, the Room
 * DAOs for Text and Icon rows keyed by tag, which swatch ColorGridAdapter marks, and that Gson
 * reads DataRepo's sample reading into the bean classes. Room calls go through onWorker because
 * Room refuses queries on the main thread by default, and the database is closed after each test.
 */
package com.galrivio.gameppmonitor

import android.database.sqlite.SQLiteConstraintException
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galrivio.gameppmonitor.bean.Mainboard
import com.galrivio.gameppmonitor.bean.Monitor
import com.galrivio.gameppmonitor.bean.Network
import com.galrivio.gameppmonitor.bean.RemoteData
import com.galrivio.gameppmonitor.room.Icon
import com.galrivio.gameppmonitor.room.Text
import com.galrivio.gameppmonitor.ui.main.DataRepo
import com.galrivio.gameppmonitor.ui.view.ColorGridAdapter
import com.galrivio.gameppmonitor.util.PreferenceUtil as P
import com.google.gson.Gson

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each use fetches MyApplication.db as it is at that moment rather than
     * capturing it when the test object is built.
     */
    private val texts get() = MyApplication.db.textDao()
    private val icons get() = MyApplication.db.iconDao()

    @After
    fun closeDb() = MyApplication.db.close()

    /**
     * update and delete are given new objects built here, so the stored row is matched by tag, not
     * by the inserted instance.
     */
    private fun text(tag: String, size: Float = 12f, color: Int = Color.WHITE) =
        Text().also { it.tag = tag; it.size = size; it.color = color; it.x = 0.1f; it.y = 0.2f }

    private fun icon(tag: String, resId: Int = 1, scale: Float = 0.4f) =
        Icon().also { it.tag = tag; it.resId = resId; it.scale = scale; it.x = 0.3f }

    @Test
    fun initFlagsHoldOnlyForTheInstalledVersion() {
        assertFalse(P.isInited(ctx))
        P.setInited(ctx)
        assertTrue(P.isInited(ctx))
        // Writing another version, 0.9, straight into the config file makes isInited false again,
        // so the flag holds only while the stored version matches the installed one.
        ctx.getSharedPreferences(P.FILE_CONFIG, 0).edit().putString(P.KEY_APP_VERSION, "0.9").commit()
        assertFalse(P.isInited(ctx))
        assertFalse(P.isTipsConfirmed(ctx) || P.isTextInited(ctx))
        P.setTipsConfirmed(ctx)
        P.setTextInited(ctx)
        assertTrue(P.isTipsConfirmed(ctx) && P.isTextInited(ctx))
    }

    @Test
    fun userInfoIsClearedToBlanksAndTheBackgroundColourKept() {
        P.setUserInfo(ctx, "tok-42", 42, "Ann", "")
        assertEquals(listOf("tok-42", "42", "Ann"), listOf(P.getToken(ctx), P.getUID(ctx), P.getUserName(ctx)))
        P.clearUserInfo(ctx)
        // Cleared fields read back as blanks: the token as the empty string and the uid as 0.
        assertEquals(listOf("", "0"), listOf(P.getToken(ctx), P.getUID(ctx)))
        assertEquals(0, P.getBackgroundColor(ctx))
        P.setBackgroundColor(ctx, 0xFF0D1B2A.toInt())
        assertEquals(0xFF0D1B2A.toInt(), P.getBackgroundColor(ctx))
    }

    @Test
    fun daosInsertUpdateDeleteAndLoadByTag() {
        onWorker { texts.insert(text("CpuName")); texts.insert(text("GpuName")); icons.insert(icon("cpu")) }
        // CpuName becomes size 20 and red, and cpu becomes resId 7 at scale 0.9; loadByTag then
        // returns those values.
        onWorker { texts.update(text("CpuName", 20f, Color.RED)); icons.update(icon("cpu", 7, 0.9f)) }
        val t = onWorker { texts.loadByTag("CpuName") }
        assertEquals(listOf(20f, Color.RED), listOf(t.size, t.color))
        val i = onWorker { icons.loadByTag("cpu") }
        assertEquals(listOf(7, 0.9f), listOf(i.resId, i.scale))
        onWorker { texts.delete(text("CpuName")); icons.delete(icon("cpu")) }
        // After delete, loadByTag gives null; loadAll keeps only GpuName, and the icon table ends
        // empty.
        assertNull(onWorker { texts.loadByTag("CpuName") })
        assertNull(onWorker { icons.loadByTag("cpu") })
        assertEquals(listOf("GpuName"), onWorker { texts.loadAll() }.map { it.tag })
        assertEquals(emptyList<Icon>(), onWorker { icons.loadAll() })
    }

    @Test
    fun aDuplicateTagAbortsAndInsertAllRollsBackWhole() {
        onWorker { texts.insert(text("CpuName", 12f)); icons.insert(icon("cpu", 1)) }
        // A second row with the tag CpuName is refused with SQLiteConstraintException rather than
        // replacing the first.
        assertThrows(SQLiteConstraintException::class.java) { onWorker { texts.insert(text("CpuName", 30f)) } }
        assertThrows(SQLiteConstraintException::class.java) { onWorker { icons.insert(icon("cpu", 9)) } }
        assertThrows(SQLiteConstraintException::class.java) {
            // A, B and a duplicate CpuName fail together; the final check shows that neither A nor
            // B was kept.
            onWorker { texts.insertAll(listOf(text("A"), text("B"), text("CpuName", 30f))) }
        }
        assertThrows(SQLiteConstraintException::class.java) {
            // Two rows sharing a new tag in one list fail too, so duplicates within a single batch
            // also count.
            onWorker { icons.insertAll(listOf(icon("a"), icon("a"))) }
        }
        assertEquals(listOf("CpuName" to 12f), onWorker { texts.loadAll() }.map { it.tag to it.size })
        assertEquals(listOf("cpu" to 1), onWorker { icons.loadAll() }.map { it.tag to it.resId })
    }

    private val swatches = intArrayOf(
        R.color.colorBackground1, R.color.colorBackground2, R.color.colorBackground3, R.color.colorBackground4,
        R.color.colorBackground5, R.color.colorBackground6, R.color.colorBackground7, R.color.colorBackground8)

    /** ColorGridHolder is package-private, so the adapter is driven through its public base type. */
    @Suppress("UNCHECKED_CAST")
    private fun ColorGridAdapter.bindAll(): List<ImageView> {
        val a = this as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each swatch position gets a fresh holder, so each returned ImageView shows only what
        // binding that position set.
        return swatches.indices.map { pos ->
            val holder = a.onCreateViewHolder(FrameLayout(ctx), 0)
            a.onBindViewHolder(holder, pos)
            holder.itemView.findViewById<ImageView>(R.id.ivColorGrid)
        }
    }

    /**
     * The adapter marks the chosen swatch by giving its image a background; unmarked swatches have
     * none.
     */
    private fun List<ImageView>.checked() = indices.filter { this[it].background != null }

    private fun adapter(defaultColor: Int) =
        ColorGridAdapter(ctx).apply { setDefaultColor(defaultColor); setData(swatches) }

    @Test
    fun theSwatchOfTheDefaultColourIsCheckedElseTheFirst() {
        // colorBackground3, resolved to its colour value, puts the mark on index 2; for white, the
        // test expects the mark to fall back to index 0.
        assertEquals(listOf(2), adapter(ContextCompat.getColor(ctx, R.color.colorBackground3)).bindAll().checked())
        assertEquals(listOf(0), adapter(Color.WHITE).bindAll().checked())
    }

    @Test
    fun theSampleReadingParsesWhole() {
        // DataRepo's data is a JSON string; Gson fills RemoteData from it, and the checks sample
        // each section, comparing whole Mainboard, Network and Monitor objects by equals.
        val r = Gson().fromJson(DataRepo(ctx).data, RemoteData::class.java)
        assertEquals("DESKTOP-SAMPLE" to 1575968122, r.pc to r.ts)
        assertEquals("Intel Core i5 6500", r.data.cpu.name)
        assertEquals(Mainboard("B150M-EVO-CF", 34), r.data.mainboard)
        assertEquals(listOf(1266, 1266), r.data.gpu.map { it.freq })
        assertEquals(listOf(38, 37), r.data.disk.map { it.temp })
        assertEquals(2, r.data.memory.detail.size)
        assertEquals(Network(download = 100000, upload = 1024), r.data.network)
        assertEquals(Monitor(60, "DELL U2518D", "2560x1440"), r.data.monitor)
    }
}
