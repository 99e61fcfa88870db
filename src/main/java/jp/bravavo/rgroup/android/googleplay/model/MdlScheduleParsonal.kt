/*
 * Collects, on one interface's companion object, the SQL text and fixed values that the
 * personal-schedule screens share. The server statements use SQL Server syntax (bracketed names,
 * the dbo schema, EXECUTE, @1..@n markers), and the local statements use SQLite syntax (? markers,
 * datetime modifiers) against a scheduleParsonal table. The server SELECTs return the same 33
 * columns, rgId through deleted, in the same order that insertScheduleParsonal lists after _id, so
 * a fetched row can be written locally by binding its columns one by one. Local reads and bulk
 * deletes come in day, week and month forms built on similar date windows. Every parameter is
 * positional, so callers must bind in the order given by the index lists in the KDoc, and some
 * statements take the same date string several times.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * [jp.bravavo.rgroup.android.googleplay].MdlScheduleParsonal
 *
 * 概要                        : スケジュールパーソナルマネージャのモデルクラス
 *
 * DB1行データ取得
 *      [getScheduleDetails]          [0]rgId
 *                                  [1]scheduleID
 * レコードデータ挿入
 *      [insertScheduleParsonal]
 * レコードデータ削除
 *      [deleteAllScheduleParsonal]   [0]rgId
 *                                  [1]searchStr
 *                                  [2]endTimeStr
 *                                  [3]searchStr
 *      [deleteScheduleParsonal]      [0]rgId
 *                                  [1]scheduleID
 *                                  [2]scheduleSkewerID
 * サーバー処理
 *      srvGetScheduleList            [0]search_dataStr
 *                                  [1]search_rgID
 *                                  [2]schedule_ID
 *      srvGetScheduleDetail          [0]search_dataStr
 *                                  [1]search_rgID
 *                                  [2]schedule_ID
 *      srvCheckParticipantsCount     [0]schedule_ID
 *      srvInsertScheduleParsonal     [0]rgID
 *                                  [1]scheduleID
 *                                  [2]scheduleSkewerID
 *                                  [3]organizerID
 *                                  [4]organizerComId
 *                                  [5]organizerName
 *                                  [6]organizerProfileName
 *                                  [7]facilityID
 *                                  [8]facilityName
 *                                  [9]participants
 *                                  [10]participantsName
 *                                  [11]stampTime
 *                                  [12]startTime
 *                                  [13]endTime
 *                                  [14]allDay
 *                                  [15]dayAfterDay
 *                                  [16]title
 *                                  [17]contents
 *                                  [18]scheduleColorID
 *                                  [19]cookieSendMail
 *                                  [20]startNotice
 *                                  [21]startNoticeMinute
 *                                  [22]startNoticeTo
 *      srvUpdateScheduleAgreement   [0]rgId
 *                                  [1]scheduleID
 *                                  [2]agreement
 */
interface MdlScheduleParsonal : MdlBase {
    /**
     * Because these are const vals in the companion of an interface, callers read them as
     * MdlScheduleParsonal.NAME without an instance. They fall into three groups: values for views
     * and fragments, server SQL, and local DB SQL.
     */
    companion object {

        //// View/Fragment Common ////
        /* Delete */
        const val FIRST_MONTH_ON = "on"         // 1日を含む
        /**
         * FIRST_MONTH_ON and FIRST_MONTH_OFF are lowercase string flags, so callers must compare
         * them with string equality; they are not a Boolean.
         */
        const val FIRST_MONTH_OFF = "off"       // 1日を含まない

        /* Calendar Common */
        const val DAY_TEXT = "dayText"          // 日
        /**
         * These are string keys and mode names, not display text. A misspelled literal at a use
         * site will not match and gets no compile-time check, so refer to the constant instead.
         */
        const val DAY_LAYOUT = "dayLayout"      // ダイヤログ呼び元場所
        const val DAY_CALENDAR = "day"          // Day Calendar
        const val WEEK_TEXT = "weekText"        // 月の開始曜日取得へ
        const val WEEK_CALENDAR = "week"        // Week Calendar
        const val MONTH_CALENDAR = "month"      // Month Calendar
        /**
         * Signed one-step offsets: adding NEGATIVE_CALENDAR moves one unit back and adding
         * POSITIVE_CALENDAR moves one forward.
         */
        const val NEGATIVE_CALENDAR = -1        // 前月
        const val POSITIVE_CALENDAR = 1         // 翌月
        /**
         * PRE_MONTH, THIS_MONTH and NEXT_MONTH are the consecutive indices 0, 1 and 2, so they can
         * address a three-slot structure. They line up with the offsets above: THIS_MONTH +
         * NEGATIVE_CALENDAR = 1 + (-1) = 0 = PRE_MONTH, and THIS_MONTH + POSITIVE_CALENDAR = 2 =
         * NEXT_MONTH.
         */
        const val PRE_MONTH = 0                 // 前月
        const val THIS_MONTH = 1                // 今月
        const val NEXT_MONTH = 2                // 翌月
        /**
         * These are plain Int sizes; this interface assigns them no unit.
         */
        const val TEXT_SIZE_TEN = 10
        const val TEXT_SIZE_TWELVE = 12

        /* Schedule Add Common */
        const val MONTH_SET_SCHEDULE = "monthSetSchedule"
        /**
         * The height and margin values below are bare Ints with no unit conversion here. Any
         * scaling to pixels happens wherever they are used.
         */
        const val ADD_VIEW_H = 4                // 日付選択ビュー一個の高さ (4つのビューの合計)
        const val LAYOUT_ADD_H = 20             // 日付選択ビュー高さの縦マージン分
        /**
         * LAYOUT_MAX_H and MESSAGE_DIALOG both equal 120 but are separate constants, so changing
         * one does not change the other.
         */
        const val LAYOUT_MAX_H = 120            // 日付選択ビュー高さの最大
        /**
         * DOWN and UP are lowercase direction strings compared by value, in the same way as
         * FIRST_MONTH_ON and FIRST_MONTH_OFF.
         */
        const val DOWN = "down"                 // アニメーションを下向きへ
        const val UP = "up"                     // アニメーションを上向きへ
        const val MESSAGE_DIALOG = 120          // メッセージサイズ
        /**
         * DATE_ONE is a count of one date, kept as a named Int instead of a literal 1.
         */
        const val DATE_ONE = 1                  // 日付１つ
        const val VIEW_H28 = 28                 // 日付Viewの高さ
        const val VIEW_H48 = 42                 // 一般Viewの高さ

        //// Fragment ////

        /* 参加確認 */
        const val NO_AGREEMENT = "0"
        /**
         * Agreement is stored as the text codes "1" and "0", not as numbers or Booleans. The
         * agreement column is selected by the server and local queries, and the server agreement
         * update takes it as its third argument.
         */
        const val AGREEMENT = "1"
        /**
         * Repeat kinds are five distinct text codes, "0" for none through "4" for yearly. Compare
         * them as strings; a numeric comparison would need an explicit conversion first.
         */
        const val REPEAT_NONE = "0"
        const val REPEAT_EVERY_DAY = "1"
        const val REPEAT_WEEKLY = "2"
        const val REPEAT_MONTHLY = "3"
        const val REPEAT_EVERY_YEAR = "4"
        /**
         * ALLDAY must stay "1", because getScheduleList and deleteAllScheduleParsonal hard-code
         * allDay = '1' inside their SQL. Changing only the constant would make Kotlin-side checks
         * and SQL filters disagree.
         */
        const val NO_ALLDAY = "0"               // 時間指定
        const val ALLDAY = "1"                  // 終日

        /* Send MailNotice */
        const val NO_DAYAFLTERDAY = "0"         // 時間指定
        /**
         * DAYAFTERDAY must stay "1", because the week and month reads and deletes hard-code
         * dayAfterDay = '1' in their WHERE clauses. Rows saved with any other text are not picked
         * up by those branches.
         */
        const val DAYAFTERDAY = "1"             // 日をまたぐ

        /* repeat数 */
        const val CONSTANT_THREE = 3            // 繰り返し毎週、毎月は回数３で設定する

        /* Time */
        const val END_TIME = 23                 // 予定追加画面終了時刻
        /**
         * Taken together with END_TIME, this gives an hour of 23 and a minute of 0, that is 23:00.
         */
        const val END_TIME_MINUTE = 0           // 予定追加画面終了分

        /* Notice */
        const val NOTICE_NONE = 0                   // 通知なし
        /**
         * Notice lead times are counted in minutes, for example 60 = 1 hour, 120 = 2 hours, 180 =
         * 3 hours, and 1440 = 24 × 60 = 1 day. NOTICE_NONE is 0.
         */
        const val NOTICE_15_MINUTE = 15             // 15分前
        const val NOTICE_30_MINUTE = 30             // 30分前
        const val NOTICE_1_HOUR = 60                // 1時間前
        const val NOTICE_2_HOUR = 120               // 2時間前
        const val NOTICE_3_HOUR = 180               // 3時間前
        const val NOTICE_1_DAY = 1440               // 1日前
        /**
         * Notice targets are lowercase strings compared by value, one for yourself and one for
         * participants.
         */
        const val NOTICE_TARGET_MYSELF = "myself"   // 通知先自分
        const val NOTICE_TARGET_PARTICIPANTS = "participants"   // 通知先参加者

        //// Server //// //// //// //// //// //// //// //// //// ////
        /** [0]rgID */
        const val srvCheckParticipantsCount =
            "SELECT [dbo].[Schedule_CheckParticipantsCount](@1); "



        /** [0]search_dataStr
         * [1]search_rgID
         * [2]schedule_ID */
        const val srvGetScheduleDetail =
            " SELECT                                 [rgId]" +
            "                          ,[scheduleID]" +
            "                    ,[scheduleSkewerID]" +
            "              ,[organizerID]" +
            "                   ,[organizerComId]" +
            "                ,[organizerName]" +
            "                 ,[organizerProfileName]" +
            "          ,[facilityID]" +
            "                    ,[facilityName]" +
            "                  ,[participants]" +
            "                  ,[participantsName]" +
            "              ,[stampTime]" +
            "                     ,[startTime]" +
            "                     ,[endTime]" +
            "                       ,[allDay]" +
            "                        ,[dayAfterDay]" +
            "                   ,[title]" +
            "                         ,[contents]" +
            "                      ,[scheduleColorID]" +
            "               ,[cookieSendMail]" +
            "                ,[startNotice]" +
            "                   ,[startNoticeMinute]" +
            "             ,[startNoticeTo]" +
            "                 ,[repeatSchedule]" +
            "                ,[repeatStartDate]" +
            "               ,[repeatEndDate]" +
            "                 ,[repeatLimitOn]" +
            "                 ,[repeatWeek]" +
            "                    ,[agreement]" +
            "                     ,[useSchedule]" +
            "                   ,[registDate]" +
            "                    ,[updateDate]" +
            "                    ,[deleted]" +
            "                   FROM [dbo].[Schedule_GetScheduleDetail](@1, @2, @3) ";


        /** [0]search_dataStr
         * [1]search_rgID
         * [2]schedule_ID */
        const val srvGetScheduleList =
            " SELECT                           [rgId]" +
            "                          ,[scheduleID]" +
            "                    ,[scheduleSkewerID]" +
            "              ,[organizerID]" +
            "                   ,[organizerComId]" +
            "                ,[organizerName]" +
            "                 ,[organizerProfileName]" +
            "          ,[facilityID]" +
            "                    ,[facilityName]" +
            "                  ,[participants]" +
            "                  ,[participantsName]" +
            "              ,[stampTime]" +
            "                     ,[startTime]" +
            "                     ,[endTime]" +
            "                       ,[allDay]" +
            "                        ,[dayAfterDay]" +
            "                   ,[title]" +
            "                         ,[contents]" +
            "                      ,[scheduleColorID]" +
            "               ,[cookieSendMail]" +
            "                ,[startNotice]" +
            "                   ,[startNoticeMinute]" +
            "             ,[startNoticeTo]" +
            "                 ,[repeatSchedule]" +
            "                ,[repeatStartDate]" +
            "               ,[repeatEndDate]" +
            "                 ,[repeatLimitOn]" +
            "                 ,[repeatWeek]" +
            "                    ,[agreement]" +
            "                     ,[useSchedule]" +
            "                   ,[registDate]" +
            "                    ,[updateDate]" +
            "                    ,[deleted]" +
            "                   FROM [dbo].[Schedule_GetScheduleList](@1, @2, @3) " +
            " ORDER BY [sortColumn]           ";

        /** [0]search_dataStr
         * [1]search_rgID
         * [2]schedule_ID */
        const val srvGetScheduleListMonth =
            " SELECT                          [rgId]" +
            "                          ,[scheduleID]" +
            "                    ,[scheduleSkewerID]" +
            "              ,[organizerID]" +
            "                   ,[organizerComId]" +
            "                ,[organizerName]" +
            "                 ,[organizerProfileName]" +
            "          ,[facilityID]" +
            "                    ,[facilityName]" +
            "                  ,[participants]" +
            "                  ,[participantsName]" +
            "              ,[stampTime]" +
            "                     ,[startTime]" +
            "                     ,[endTime]" +
            "                       ,[allDay]" +
            "                        ,[dayAfterDay]" +
            "                   ,[title]" +
            "                         ,[contents]" +
            "                      ,[scheduleColorID]" +
            "               ,[cookieSendMail]" +
            "                ,[startNotice]" +
            "                   ,[startNoticeMinute]" +
            "             ,[startNoticeTo]" +
            "                 ,[repeatSchedule]" +
            "                ,[repeatStartDate]" +
            "               ,[repeatEndDate]" +
            "                 ,[repeatLimitOn]" +
            "                 ,[repeatWeek]" +
            "                    ,[agreement]" +
            "                     ,[useSchedule]" +
            "                   ,[registDate]" +
            "                    ,[updateDate]" +
            "                    ,[deleted]" +
            "                   FROM [dbo].[Schedule_GetScheduleListMonth](@1, @2, @3) " +
            " ORDER BY [sortColumn]           ";

        const val srvGetScheduleListWeek =
            " SELECT                          [rgId]" +
            "                          ,[scheduleID]" +
            "                    ,[scheduleSkewerID]" +
            "              ,[organizerID]" +
            "                   ,[organizerComId]" +
            "                ,[organizerName]" +
            "                 ,[organizerProfileName]" +
            "          ,[facilityID]" +
            "                    ,[facilityName]" +
            "                  ,[participants]" +
            "                  ,[participantsName]" +
            "              ,[stampTime]" +
            "                     ,[startTime]" +
            "                     ,[endTime]" +
            "                       ,[allDay]" +
            "                        ,[dayAfterDay]" +
            "                   ,[title]" +
            "                         ,[contents]" +
            "                      ,[scheduleColorID]" +
            "               ,[cookieSendMail]" +
            "                ,[startNotice]" +
            "                   ,[startNoticeMinute]" +
            "             ,[startNoticeTo]" +
            "                 ,[repeatSchedule]" +
            "                ,[repeatStartDate]" +
            "               ,[repeatEndDate]" +
            "                 ,[repeatLimitOn]" +
            "                 ,[repeatWeek]" +
            "                    ,[agreement]" +
            "                     ,[useSchedule]" +
            "                   ,[registDate]" +
            "                    ,[updateDate]" +
            "                    ,[deleted]" +
            "                   FROM [dbo].[Schedule_GetScheduleListWeek](@1, @2, @3, @4) " +
            " ORDER BY [sortColumn]           ";

        /**
         * This runs a stored procedure with three positional arguments. The codes defined above
         * for the agreement column are "1" (AGREEMENT) and "0" (NO_AGREEMENT).
         */
        const val srvUpdateScheduleAgreement =
            "EXECUTE [dbo].[update_scheduleParsonal_agreement] @1, @2, @3 ";


        /** [0]rgID
         * [1]scheduleID
         * [2]scheduleSkewerID
         * [3]organizerID
         * [4]organizerComId
         * [5]organizerName
         * [6]organizerProfileName
         * [7]facilityID
         * [8]facilityName
         * [9]participants
         * [10]participantsName
         * [11]stampTime
         * [12]startTime
         * [13]endTime
         * [14]allDay
         * [15]dayAfterDay
         * [16]title
         * [17]contents
         * [18]scheduleColorID
         * [19]cookieSendMail
         * [20]startNotice
         * [21]startNoticeMinute
         * [22]startNoticeTo */
        const val srvInsertScheduleParsonal =
            "EXECUTE [dbo].[insert_scheduleParsonal] @1, @2, @3, @4, @5, @6, @7, @8, @9, @10, @11, @12, @13, " +
            "@14, @15, @16, @17, @18, @19, @20, @21, @22, @23 ";


        /** [0]rgID
         * [1]scheduleID
         * [2]registDate
         * [3]organizerID
         * [4]endTime
         * [5]eraseMode */
        const val srvDeleteScheduleParsonal =
            "EXECUTE [dbo].[delete_scheduleParsonal] @1, @2, @3, @4, @5, @6 ";

        /** [0]employeeID
         * [1]recordID */
        const val srvGetScheduleNotAgreementCount =
            "SELECT [dbo].[Schedule_ScheduleNotAgreementCount](@1, @2) ";


        //// DB ////
        const val getScheduleList =
            "SELECT     rgId AS _id" +
            "              ,scheduleID" +
            "               ,scheduleSkewerID" +
            "         ,stampTime" +
            "                ,startTime" +
            "                ,endTime" +
            "                  ,allDay" +
            "                   ,dayAfterDay" +
            "              ,title" +
            "                    ,organizerID" +
            "              ,agreement" +
            "                ,scheduleColorID" +
            "          ,participants" +
            "           FROM scheduleParsonal" +
            "     WHERE rgId = ?" +
            "              AND deleted = '0'" +
                "         AND ((startTime < datetime(?, '+1 days')" +
                " AND endTime > ?)" +
            "     OR  (allDay = '1' AND SUBSTR(endTime, 1, 10) = ?))" +
            "  ORDER BY startTime," +
            "scheduleID        ;";

        /** [0]rgID
         * [1]startDateStr
         * [2]endDateStr
         * [3]startDateStr２N        */
        const val getScheduleMonthList =
            " SELECT     rgId AS _id" +
            "              ,scheduleID" +
            "               ,scheduleSkewerID" +
            "         ,stampTime" +
            "                ,startTime" +
            "                ,endTime" +
            "                  ,allDay" +
            "                   ,dayAfterDay" +
            "              ,title" +
            "                    ,organizerID" +
            "              ,agreement" +
            "                ,scheduleColorID" +
            "          ,participants" +
            "           FROM scheduleParsonal" +
            "   WHERE rgId = ?" +
            "    AND ((stampTime > datetime(?, 'start of month', " +
                 "'-1 seconds', '-14 days')" +
                 " AND stampTime < datetime(?, 'start of month', " +
                 "'+1 months', '+14 days'))" +
            "     OR (dayAfterDay = '1' AND endTime > datetime(?, 'start of month', '-14 days')))" +
            "   AND deleted = '0'" +
            "  ORDER BY startTime, scheduleID  ; ";

        /**
         * This binds four values: rgId first, then the week-start date three times. The first
         * branch keeps rows that overlap the week, with startTime before start + 7 days and
         * endTime after start − 1 second. The minus one second makes the end test inclusive at
         * second precision, so an event ending exactly at the week start is still kept. AND binds
         * tighter than OR, so the inner expression reads (start test AND end test) OR (dayAfterDay
         * branch). Times are compared as text, which orders correctly only for SQLite's
         * 'YYYY-MM-DD HH:MM:SS' form.
         */
        const val getScheduleWeekList =
            " SELECT     rgId AS _id" +
            "              ,scheduleID" +
            "               ,scheduleSkewerID" +
            "         ,stampTime" +
            "                ,startTime" +
            "                ,endTime" +
            "                  ,allDay" +
            "                   ,dayAfterDay" +
            "              ,title" +
            "                    ,organizerID" +
            "              ,agreement" +
            "                ,scheduleColorID" +
            "          ,participants" +
            "           FROM scheduleParsonal" +
            "   WHERE rgId = ?" +
            "    AND (startTime < datetime(?,  '+7 days')" +
            " AND (endTime > datetime(?, '-1 seconds') )" +
            "     OR (dayAfterDay = '1' AND SUBSTR(endTime, 1, 10) = datetime(?,  '+7 days')) )" +
            "   AND deleted = '0'" +
            "  ORDER BY startTime, scheduleID  ; ";

        /** [0]rgID
         * [1]scheduleID       */
        const val getScheduleDetails =
            " SELECT         rgId AS _id" +
            "                    ,scheduleID" +
            "                     ,scheduleSkewerID" +
            "               ,organizerID" +
            "                    ,organizerComId" +
            "                 ,organizerName" +
            "                  ,organizerProfileName" +
            "           ,facilityID" +
            "                     ,facilityName" +
            "                   ,participants" +
            "                   ,participantsName" +
            "               ,stampTime" +
            "                      ,startTime" +
            "                      ,endTime" +
            "                        ,allDay" +
            "                         ,dayAfterDay" +
            "                    ,title" +
            "                          ,contents" +
            "                       ,scheduleColorID" +
            "                ,cookieSendMail" +
            "                 ,startNotice" +
            "                    ,startNoticeMinute" +
            "              ,startNoticeTo" +
            "                  ,repeatSchedule" +
            "                 ,repeatStartDate" +
            "                ,repeatEndDate" +
            "                  ,repeatLimitOn" +
            "                  ,repeatWeek" +
            "                     ,agreement" +
            "                      ,useSchedule" +
            "              FROM scheduleParsonal" +
            "   WHERE rgID = ?" +
            "     AND scheduleID = ?" +
            "    AND deleted = '0'  ; ";

        /**
         * This passes null for _id and lists 33 ? markers, one on the first VALUES line and eight
         * on each of the next four lines, for rgId through deleted. That order matches the server
         * SELECT column order, so a server row can be bound column by column. It is longer than
         * the 23-argument server insert, so the two statements cannot share a binding array.
         */
        const val insertScheduleParsonal =
            "INSERT INTO scheduleParsonal" +
            "  (_id" +
            "     ,[rgId]" +
            "     ,[scheduleID]" +
            "    ,[scheduleSkewerID]" +
            "    ,[organizerID]" +
            "    ,[organizerComId]" +
            "    ,[organizerName]" +
            "    ,[organizerProfileName]" +
            "    ,[facilityID]" +
            "    ,[facilityName]" +
            "    ,[participants]" +
            "    ,[participantsName]" +
            "    ,[stampTime]" +
            "    ,[startTime]" +
            "    ,[endTime]" +
            "    ,[allDay]" +
            "    ,[dayAfterDay]" +
            "    ,[title]" +
            "    ,[contents]" +
            "    ,[scheduleColorID]" +
            "    ,[cookieSendMail]" +
            "    ,[startNotice]" +
            "    ,[startNoticeMinute]" +
            "    ,[startNoticeTo]" +
            "    ,[repeatSchedule]" +
            "    ,[repeatStartDate]" +
            "    ,[repeatEndDate]" +
            "    ,[repeatLimitOn]" +
            "    ,[repeatWeek]" +
            "    ,[agreement]" +
            "    ,[useSchedule]" +
            "    ,[registDate]" +
            "    ,[updateDate]" +
            "    ,[deleted]" +
            "    )" +
            "  VALUES" +
            "     (null" +
            "   ,?" +
            "      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?" +
            "      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?" +
            "      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?" +
            "      ,?      ,?      ,?      ,?      ,?      ,?      ,?      ,?" +
            "     ); ";


        /**
         * This binds seven values: rgId, then the week-start date six times. It deletes rows not
         * flagged as deleted that lie wholly between the start and start + 7 days. It also deletes
         * dayAfterDay rows that cover the start instant or straddle start + 7 days, even though
         * part of such a row falls outside the week. Rows with a dayAfterDay value other than '1'
         * that cross either edge do not match and are kept.
         */
        const val deleteAllWeekSchedulePersonal =
            "DELETE FROM scheduleParsonal" +
            "  WHERE rgId = ?" +
            "              AND deleted = '0'" +
            "         AND ((startTime >= ? AND endTime <= datetime(?, '+7 days'))" +
            "     OR (dayAfterDay = '1' AND ((startTime <= ? AND endTime >= ?) OR (startTime < datetime(?, '+7 days') AND endTime > datetime(?, '+7 days')))))" +
            "  ;";


        /**
         * This binds four values: rgId, then one date three times. Because of 'start of month',
         * any day inside the target month yields the same window. Rows are removed when stampTime
         * lies strictly between (first of month − 14 days − 1 second) and (first of next month +
         * 14 days), so for a 30-day month the window is about 58 days. Rows are also removed when
         * dayAfterDay = '1' and endTime is later than the first of the month − 14 days. Unlike the
         * month read, this has no deleted filter, so rows with any deleted value in the window are
         * removed.
         */
        const val deleteAllMonthScheduleParsonal =
            "DELETE FROM scheduleParsonal" +
            "  WHERE rgId = ?" +
            "    AND ((stampTime > datetime(?, 'start of month', '-1 seconds', '-14 days')" +
            " AND stampTime < datetime(?, 'start of month', '+1 months', '+14 days'))" +
            "     OR (dayAfterDay = '1' AND endTime > datetime(?, 'start of month', '-14 days')))" +
            "  ;";

        /** [0]rgID
         * [1]searchStr
         * [2]endTimeStr
         * [3]searchStr       */
        const val deleteAllScheduleParsonal =
            "DELETE FROM scheduleParsonal" +
            "  WHERE rgId = ?" +
            "    AND ((startTime < datetime(?, '+1 days')" +
            " AND endTime > ?)" +
            "     OR  (allDay = '1' AND SUBSTR(endTime, 1, 10) = ?))" +
            "  ;";

        /** [0]rgID
         * [1]scheduleID
         * [2]scheduleSkewerID */
        const val deleteScheduleParsonal =
            "DELETE FROM scheduleParsonal" +
            " WHERE rgId = ?" +
                "                            AND scheduleID = ?" +
                "                        AND scheduleSkewerID = ?" +
                "                  AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         AND ? IS NOT NULL" +
                "                         ;";

    }

}
