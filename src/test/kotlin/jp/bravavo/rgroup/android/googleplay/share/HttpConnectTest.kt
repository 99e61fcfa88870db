/*
 * Checks how HttpConnect splits a server reply into rows and how it judges the reply's first line.
 * Together these fix the reply format that later parsing depends on.
 */
package jp.bravavo.rgroup.android.googleplay.share

import jp.bravavo.rgroup.android.googleplay.share.HttpConnect.SrvSqlReturn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** The transport rules every job rests on: how a server reply is split and judged. */
class HttpConnectTest {

    private val http = HttpConnect()

    @Test
    fun httpResultSplitDropsTheStatusRowAndReadsQuotedFields() {
        // The status row is followed by two CSV rows. They use doubled quotes inside a quoted
        // field, a bare field with a trailing space that comes back trimmed, and a quoted field
        // that spans a line break.
        val reply = "SQL_OK\n\"a\",\"say \"\"hi\"\"\",plain \n\"two\nlines\",\"\",x\n"
        val rows = http.httpResultSplit(reply)
        assertEquals(2, rows.size)
        assertArrayEquals(arrayOf("a", "say \"hi\"", "plain"), rows[0])
        assertArrayEquals(arrayOf("two\nlines", "", "x"), rows[1])
        // A reply made of only the status row yields no rows.
        assertEquals(0, http.httpResultSplit("SQL_OK\n").size)
    }

    @Test
    fun checkSqlResultReadsTheFirstLine() {
        assertEquals(SrvSqlReturn.OK, http.checkSqlResult("SQL_OK\n\"1\""))
        assertEquals(SrvSqlReturn.SQL_NG, http.checkSqlResult("SQL_NG\n"))
        assertEquals(SrvSqlReturn.CLIENTID_NG, http.checkSqlResult("CLIENTID_NG\n"))
        assertEquals(SrvSqlReturn.EMP_DELETED, http.checkSqlResult("EMP_DELETED\n"))
        // The status word must be followed by a line break: a bare "SQL_OK" counts as NG.
        assertEquals(SrvSqlReturn.NG, http.checkSqlResult("SQL_OK"))
        assertEquals(SrvSqlReturn.NG, http.checkSqlResult(null))
        // A status word outside the SQL set, such as the login reply, also counts as NG.
        assertEquals(SrvSqlReturn.NG, http.checkSqlResult("LOGIN_OK\n"))
    }
}
