/*
 * Part of the backend stand-in: free SIP calls. sipMaster holds each staff member's SIP account
 * (sipId from empMaster, password, domain); sipLog holds one row a call and side ('from' for the
 * caller's, 'to' for the callee's), moved on by the steps each phone reports, and shown on the
 * portal timeline as sipLog rows.
 */
package backend

import backend.Objects.NOW

object SipObjects {

    /** The domain of the accounts the stand-in gives out (the seeded ones use it too). */
    private const val DOMAIN = "sip.sample.test"

    /** A call's first step on each side; a row at it, or talking, is still open. */
    private val START = mapOf("from" to "CallStart", "to" to "Incoming")

    /**
     * The viewer's (?2) calls: rgId, company, name and photo are the caller's, generalIdLong and
     * generalIdStr the callee's rgId and name, generalContents the outcome and dateTimeStart the
     * talk time in seconds.
     */
    private const val SIP_LOG = "SELECT CAST('sipLog' AS VARCHAR), CAST(caller.rgId AS VARCHAR), CAST(caller.comID AS VARCHAR)," +
            " CAST(c.comName AS VARCHAR), CAST(caller.empName AS VARCHAR), CAST(COALESCE(caller.profileImage, '') AS VARCHAR)," +
            " CAST(callee.rgId AS VARCHAR), CAST(callee.empName AS VARCHAR), CAST('' AS VARCHAR)," +
            " CAST(COALESCE(CAST(l.talkTime AS VARCHAR), '') AS VARCHAR), CAST('' AS VARCHAR), CAST('' AS VARCHAR)," +
            " CAST(DATEDIFF('MINUTE', PARSEDATETIME(l.registDate, 'yyyy/MM/dd HH:mm:ss'), CURRENT_TIMESTAMP) AS VARCHAR)," +
            " CAST('' AS VARCHAR), CAST('' AS VARCHAR), CAST('' AS VARCHAR), CAST('' AS VARCHAR), CAST(l.talkStatus AS VARCHAR)," +
            " CAST('' AS VARCHAR), CAST(l.registDate AS VARCHAR), CAST(l.updateDate AS VARCHAR)" +
            " FROM sipLog l JOIN empMaster own ON own.rgId = l.rgId JOIN empMaster peer ON peer.sipId = l.peerSipId" +
            " JOIN empMaster caller ON caller.rgId = CASE WHEN l.direction = 'from' THEN own.rgId ELSE peer.rgId END" +
            " JOIN empMaster callee ON callee.rgId = CASE WHEN l.direction = 'from' THEN peer.rgId ELSE own.rgId END" +
            " JOIN comMaster c ON c.comID = caller.comID" +
            " WHERE l.rgId = ?2"

    /**
     * One step of [direction]'s side of the call between [sipId] (of [rgId]) and [peerSipId]: the
     * start opens a row (a redial while it is still at the start keeps it), TalkingStart and the
     * talk time's stop move an open row on, and any other outcome closes a row still at the start;
     * a Missed call with no row (it never rang) gets one. Later reports of a closed call change
     * nothing.
     */
    private fun log(b: Backend, direction: String, rgId: String?, sipId: String?, peerSipId: String?, status: String, talkTime: Boolean) {
        val start = START.getValue(direction)
        val args = listOf(direction, rgId, sipId, peerSipId, status)
        fun latestAt(state: String) = "sipLogId = (SELECT MAX(sipLogId) FROM sipLog WHERE direction = ?1 AND rgId = ?2 AND sipId = ?3" +
                " AND peerSipId = ?4) AND talkStatus = '$state'"
        val moved = when {
            talkTime -> b.update("UPDATE sipLog SET talkStatus = ?5, talkTime = DATEDIFF('SECOND', talkStart, CURRENT_TIMESTAMP)," +
                    " updateDate = $NOW WHERE ${latestAt("TalkingStart")}", args)
            status == "TalkingStart" -> b.update("UPDATE sipLog SET talkStatus = ?5, talkStart = CURRENT_TIMESTAMP, updateDate = $NOW" +
                    " WHERE ${latestAt(start)}", args)
            else -> b.update("UPDATE sipLog SET talkStatus = ?5, registDate = CASE WHEN ?5 = '$start' THEN $NOW ELSE registDate END," +
                    " updateDate = $NOW WHERE ${latestAt(start)}", args)
        }
        if (moved == 0 && (status == start || status == "Missed")) {
            b.update("INSERT INTO sipLog (direction, rgId, sipId, peerSipId, talkStatus, registDate, updateDate)" +
                    " VALUES (?1, ?2, ?3, ?4, ?5, $NOW, $NOW)", args)
        }
    }

    fun register() {
        // @1 rgId: an account for the employee's sipId when it has none
        Objects.procedures["update_sipMaster"] = Objects.proc(
                "INSERT INTO sipMaster (sipId, rgId, sipPassword, sipDomain, registDate, updateDate)" +
                        " SELECT e.sipId, e.rgId, RAWTOHEX(RANDOM_UUID()), '$DOMAIN', $NOW, $NOW FROM empMaster e" +
                        " WHERE e.rgId = ?1 AND COALESCE(e.sipId, '') <> '' AND NOT EXISTS (SELECT 1 FROM sipMaster m WHERE m.sipId = e.sipId)")
        // @1 rgId, @2 (unused): the account's sipId, sipPassword, sipDomain
        Objects.functions["Sip_GetSipMaster"] = Objects.fn(2, "SELECT sipId, sipPassword, sipDomain FROM sipMaster WHERE rgId = ?1")
        // @1 rgId
        Objects.procedures["delete_sipMaster"] = Objects.proc("DELETE FROM sipMaster WHERE rgId = ?1")
        // @1 the viewer's comId, @2 sipId: empMaster's 29 columns of the staff member with that SIP id
        Objects.functions["Stakeholder_GetStakeholderSipId"] = Objects.fn(Objects.STAKEHOLDER + " WHERE e.sipId = ?2 AND e.deleted = '0'")

        // the caller's side: @1 own sipId, @2 step, @3 own rgId, @4 the callee's sipId
        Objects.procedures["insert_sipLog_from"] = Objects.Proc(4) { b, a -> log(b, "from", a[2], a[0], a[3], a[1]!!.trim(), false); emptyList() }
        Objects.procedures["insert_sipLog_talkTime_from"] = Objects.Proc(4) { b, a -> log(b, "from", a[2], a[0], a[3], a[1]!!.trim(), true); emptyList() }
        // the callee's side: @1 the callee's sipId, @2 step, @3 the caller's sipId, @4 the callee's rgId
        Objects.procedures["insert_sipLog_to"] = Objects.Proc(4) { b, a -> log(b, "to", a[3], a[0], a[2], a[1]!!.trim(), false); emptyList() }
        Objects.procedures["insert_sipLog_talkTime_to"] = Objects.Proc(4) { b, a -> log(b, "to", a[3], a[0], a[2], a[1]!!.trim(), true); emptyList() }

        Objects.timelineBranches.add(SIP_LOG)
    }
}
