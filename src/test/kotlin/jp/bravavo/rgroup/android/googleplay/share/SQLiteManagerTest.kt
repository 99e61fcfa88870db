/*
 * Exercises SQLiteManager's two bulk writers against a Ras_db on Robolectric's application
 * context. Each test feeds in server-style replies whose rows are company, tab and visible flag.
 * It then reads byComTabControl back as "tabID:visible" strings ordered by tabID.
 */
package jp.bravavo.rgroup.android.googleplay.share

import org.robolectric.RuntimeEnvironment
import jp.bravavo.rgroup.android.googleplay.model.MdlByComTabControl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local mirror's write rules (SQLiteManager against Ras_db). */
@RunWith(RobolectricTestRunner::class)
class SQLiteManagerTest {

    private val ras = Ras_db(RuntimeEnvironment.getApplication())
    private val manager = SQLiteManager()

    /**
     * Each row becomes "tabID:visible", so a tab's id and flag are compared together.
     */
    private fun tabs(): List<String> = ras.readableDatabase.rawQuery("SELECT tabID, visible FROM byComTabControl ORDER BY tabID", null).use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) + ":" + c.getString(1) else null }.toList()
    }

    @Test
    fun allDeleteInsertReplacesOnlyTheRowsItsValuesName() {
        manager.allDeleteInsertAllClear(ras, "SQL_OK\n\"C1\",\"tabA\",\"1\"\n\"C1\",\"tabB\",\"1\"\n",
                "DELETE FROM byComTabControl", MdlByComTabControl.insertByComTabControl)
        // Only tabB is named in this reply, so tabA's row is kept and tabB's flag changes from 1
        // to 0.
        manager.allDeleteInsert(ras, "SQL_OK\n\"C1\",\"tabB\",\"0\"\n",
                MdlByComTabControl.deleteByComTabControl, MdlByComTabControl.insertByComTabControl)
        assertEquals(listOf("tabA:1", "tabB:0"), tabs())
    }

    @Test
    fun allDeleteInsertAllClearEmptiesTheTableFirst() {
        manager.allDeleteInsertAllClear(ras, "SQL_OK\n\"C1\",\"tabA\",\"1\"\n",
                "DELETE FROM byComTabControl", MdlByComTabControl.insertByComTabControl)
        // This reply names only tabC, yet the earlier tabA row is gone, because the whole table is
        // cleared first.
        manager.allDeleteInsertAllClear(ras, "SQL_OK\n\"C1\",\"tabC\",\"1\"\n",
                "DELETE FROM byComTabControl", MdlByComTabControl.insertByComTabControl)
        assertEquals(listOf("tabC:1"), tabs())
    }
}
