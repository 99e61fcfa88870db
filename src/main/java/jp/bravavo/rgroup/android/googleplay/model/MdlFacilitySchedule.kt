/*
 * Holds SQL text for reading and writing facility schedules, both in a local SQLite table named
 * facilitySchedule and through server-side table functions in the dbo schema. The local statements
 * use positional ? markers, so values must be bound in the exact order the markers appear. The
 * server statements use numbered @1 to @n markers. The local lookups cover a single schedule and
 * day, week and month ranges. The local writes are an insert, a delete by key, and range deletes
 * whose date conditions mirror the matching lookups. Every local statement filters on comId and
 * scheduleFacilityId first.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * 設備スケジュール情報のModel、定数類。
 * 設備スケジュール情報に関するクラスのベースとなる。
 */
interface MdlFacilitySchedule : MdlBase {
	/**
	 * The constants live in the interface's companion object, so they are read as
	 * MdlFacilitySchedule.NAME and need no instance. The insert and the key delete each take 34
	 * bound values. The insert binds 34 column values after a literal null for _id. The delete
	 * binds 4 keys plus 30 values that are only tested for IS NOT NULL, so binding a null in any
	 * of those 30 makes the WHERE clause false and deletes nothing. The week delete takes 8 values
	 * and the week and month lookups take 5 each. In the month filter, stampTime must fall
	 * strictly between 14 days before the month starts and 14 days after it ends.
	 */
	companion object {
		/**
		 * 設備スケジュールの保持数
		 */
		const val MAX_FACILITY_SCHEDULE = 9

		/**
		 * getFacilityScheduleList(),ローカルスケジュールテーブル選択SQL
		 *
		 * <ul>
		 * <li>comId(=uuid) : 自社ID
		 * <li>scheduleFacilityId : 設備ID
		 * <li>START : 取得開始日時
		 * <li>END : 取得終了日時
		 * <li>allDayEnd : 取得終了日（終日スケジュール取得用）
		 * </ul>
		 */
		const val getFacilityScheduleList = (
				"SELECT     "
				+ "comId AS _id             "
				+ ",scheduleID               "
				+ ",scheduleSkewerID         "
				+ ",stampTime                "
				+ ",startTime                "
				+ ",endTime                  "
				+ ",allDay                   "
				+ ",dayAfterDay              "
				+ ",title                    "
				+ ",organizerID              "
				+ ",agreement                "
				+ ",scheduleColorID          "
				+ ",participants             "
				+ ",scheduleFacilityId     "
				+ "FROM facilitySchedule     "
				+ "WHERE comId = ?             "		// comId
				+ "AND scheduleFacilityId = ?    "
				+ "AND deleted = '0'         "
				+ "AND ((startTime < datetime(?, '+1 days') AND endTime > ?)     "		// START, END
				+ "OR  (allDay = '1' AND SUBSTR(endTime, 1, 10) = ?))  "		// allDayEnd
				+ "ORDER BY startTime,scheduleID        "
				+ ";")

		/**
		 * getFacilityScheduleDetail(),ローカルスケジュールテーブル選択SQL
		 *
		 * <ul>
		 * <li>comId(=uuid) : 自社ID
		 * <li>scheduleFacilityId : 設備ID
		 * <li>scheduleID : スケジュールID
		 * </ul>
		 */
		const val getFacilityScheduleDetail = (
				" SELECT         "
						+ "comId AS _id                    "
						+ ",scheduleID                      "
						+ ",scheduleSkewerID                "
						+ ",organizerID                     "
						+ ",organizerComId                  "
						+ ",organizerName                   "
						+ ",organizerProfileName            "
						+ ",facilityId                      "
						+ ",facilityName                    "
						+ ",participants                    "
						+ ",participantsName                "
						+ ",stampTime                       "
						+ ",startTime                       "
						+ ",endTime                         "
						+ ",allDay                          "
						+ ",dayAfterDay                     "
						+ ",title                           "
						+ ",contents                        "
						+ ",scheduleColorID                 "
						+ ",cookieSendMail                  "
						+ ",startNotice                     "
						+ ",startNoticeMinute               "
						+ ",startNoticeTo                   "
						+ ",repeatSchedule                  "
						+ ",repeatStartDate                 "
						+ ",repeatEndDate                   "
						+ ",repeatLimitOn                   "
						+ ",repeatWeek                      "
						+ ",agreement                       "
						+ ",useSchedule                     "
						+ ",scheduleFacilityId        "
						+ "FROM facilitySchedule            "
						+ "WHERE comId = ?                    "	// comId
						+ "AND scheduleFacilityId = ?       "
						+ "AND scheduleID = ?               "
						+ "AND deleted = '0'              "
						+ "; ")

		/**
		 * insertFacilitySchedule(),ローカルスケジュールテーブルの挿入SQL
		 */
		const val insertFacilitySchedule = (
				"INSERT INTO facilitySchedule          "
				+ "(_id                             "
				+ ",[comId]                         "
				+ ",[scheduleFacilityId]            "
				+ ",[scheduleID]                    "
				+ ",[scheduleSkewerID]              "
				+ ",[organizerID]                   "
				+ ",[organizerComId]                "
				+ ",[organizerName]                 "
				+ ",[organizerProfileName]          "
				+ ",[facilityID]                    "
				+ ",[facilityName]                  "
				+ ",[participants]                  "
				+ ",[participantsName]              "
				+ ",[stampTime]                     "
				+ ",[startTime]                     "
				+ ",[endTime]                       "
				+ ",[allDay]                        "
				+ ",[dayAfterDay]                   "
				+ ",[title]                         "
				+ ",[contents]                      "
				+ ",[scheduleColorID]               "
				+ ",[cookieSendMail]                "
				+ ",[startNotice]                   "
				+ ",[startNoticeMinute]             "
				+ ",[startNoticeTo]                 "
				+ ",[repeatSchedule]                "
				+ ",[repeatStartDate]               "
				+ ",[repeatEndDate]                 "
				+ ",[repeatLimitOn]                 "
				+ ",[repeatWeek]                    "
				+ ",[agreement]                     "
				+ ",[useSchedule]                   "
				+ ",[registDate]                    "
				+ ",[updateDate]                    "
				+ ",[deleted]                       "

				+ ")  VALUES             "
				+ "(null          "        // idは自動加算
				+ ",?             "	//   [comId]
				+ ",?             "	//   [scheduleFacilityId]
				+ ",?             "	//   [scheduleID]
				+ ",?             "	//   [scheduleSkewerID]
				+ ",?             "	//   [organizerID]
				+ ",?             "	//   [organizerComId]
				+ ",?             "	//   [organizerName]
				+ ",?             "	//   [organizerProfileName]
				+ ",?             "	//   [facilityID]
				+ ",?             "	//   [facilityName]
				+ ",?             "	//   [participants]
				+ ",?             "	//   [participantsName]
				+ ",?             "	//   [stampTime]
				+ ",?             "	//   [startTime]
				+ ",?             "	//   [endTime]
				+ ",?             "	//   [allDay]
				+ ",?             "	//   [dayAfterDay]
				+ ",?             "	//   [title]
				+ ",?             "	//   [contents]
				+ ",?             "	//   [scheduleColorID]
				+ ",?             "	//   [cookieSendMail]
				+ ",?             "	//   [startNotice]
				+ ",?             "	//   [startNoticeMinute]
				+ ",?             "	//   [startNoticeTo]
				+ ",?             "	//   [repeatSchedule]
				+ ",?             "	//   [repeatStartDate]
				+ ",?             "	//   [repeatEndDate]
				+ ",?             "	//   [repeatLimitOn]
				+ ",?             "	//   [repeatWeek]
				+ ",?             "	//   [agreement]
				+ ",?             "	//   [useSchedule]
				+ ",?             "	//   [registDate]
				+ ",?             "	//   [updateDate]
				+ ",?     "	//   [deleted]
				+ "); ")

		/**
		 * deleteFacilitySchedule(),ローカルスケジュールテーブルの削除SQL
		 *
		 * <ul>
		 * <li>comId : 自社ID
		 * <li>scheduleFacilityId : 設備ID
		 * <li>scheduleID : スケジュールID
		 * <li>scheduleSkewerID : スケジュールスキューアID
		 * </ul>
		 * 以降の30個のパラメータは NULL でないことのみ確認する。
		 */
		const val deleteFacilitySchedule = (
				"DELETE FROM facilitySchedule "
				+ "WHERE comId = ?                " 	// comId
				+ "AND scheduleFacilityId = ?   "
				+ "AND scheduleID = ?           "		// scheduleID
				+ "AND scheduleSkewerID = ?     "	// scheduleSkewerID
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "

				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "

				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL            "
				+ "AND ? IS NOT NULL          "

				+ ";")

		/**
		 * ローカルスケジュールテーブルの日単位削除SQL
		 *
		 * <ul>
		 * <li>comId : 自社ID
		 * <li>scheduleFacilityId : 設備ID
		 * <li>START : 削除開始日時
		 * <li>END : 削除終了日時
		 * <li>allDayEnd : 削除終了日（終日スケジュール用）
		 * </ul>
		 */
		const val deleteAllFacilitySchedule = (
				"DELETE FROM facilitySchedule  "
				+ "WHERE comId = ?    "
				+ "AND scheduleFacilityId = ?    "
				+ "AND ((startTime < datetime(?, '+1 days') AND endTime > ?)     "
				+ "OR  (allDay = '1' AND SUBSTR(endTime, 1, 10) = ?))  "
				+ ";")

		/**
		 * ローカルスケジュールテーブルの月単位削除SQL
		 *
		 * <ul>
		 * <li>comId : 自社ID
		 * <li>scheduleFacilityId : 設備ID
		 * <li>対象月の日時（3箇所）
		 * </ul>
		 */
		const val deleteAllMonthFacilitySchedule = (
				"DELETE FROM facilitySchedule  "
				+ "WHERE comId = ?    "
				+ "AND scheduleFacilityId = ?    "
				+ "AND ((stampTime > datetime(?, 'start of month', '-1 seconds', '-14 days') AND stampTime < datetime(?, 'start of month', '+1 months', '+14 days'))     "
				+ "OR (dayAfterDay = '1' AND endTime > datetime(?, 'start of month', '-14 days')))  "
				+ ";")

		/**
		 * ローカルスケジュールテーブルの週単位削除SQL
		 *
		 * <ul>
		 * <li>comId : 自社ID
		 * <li>scheduleFacilityId : 設備ID
		 * <li>週の開始日時（6箇所）
		 * </ul>
		 */
		const val deleteAllWeekFacilitySchdule = (
				"DELETE FROM facilitySchedule  "
				+ "WHERE comId = ?    "
				+ "AND scheduleFacilityId = ?    "
				+ "AND deleted = '0'    "
				+ "AND ((startTime >= ? AND endTime <= datetime(?, '+7 days'))     "
				+ "OR (dayAfterDay = '1' AND ((startTime <= ? AND endTime >= ?) OR (startTime < datetime(?, '+7 days') AND endTime > datetime(?, '+7 days'))))) ")

		/**
		 * getFacilityScheduleWeekList(),ローカルスケジュールテーブル選択SQL
		 *
		 * <ul>
		 * <li>comId(=uuid) : 自社ID
		 * <li>scheduleFacilityId : 設備ID
		 * <li>週の開始日時（3箇所）
		 * </ul>
		 */
		const val getFacilityScheduleWeekList = (
				"SELECT     "
						+ "comId AS _id             "	// comId
						+ ",scheduleID               "
						+ ",scheduleSkewerID         "
						+ ",stampTime                "
						+ ",startTime                "
						+ ",endTime                  "
						+ ",allDay                   "
						+ ",dayAfterDay              "
						+ ",title                    "
						+ ",organizerID              "
						+ ",agreement                "
						+ ",scheduleColorID          "
						+ ",participants             "
						+ ",scheduleFacilityId     "
						+ "FROM facilitySchedule     "

						+ "WHERE comId = ?             "	// comId
						+ "AND scheduleFacilityId = ?    "
						+ "AND deleted = '0'         "
						+ "AND ( "
						+ "( startTime < datetime(?,  '+7 days') AND endTime > datetime(?, '-1 seconds'))     "
						+ "OR (dayAfterDay = '1' AND SUBSTR(endTime, 1, 10) = datetime(?,  '+7 days')) "
						+ ") "
						+ "ORDER BY startTime, scheduleID  ;")

		/**
		 * ローカルスケジュールテーブルの月単位選択SQL
		 *
		 * <ul>
		 * <li>comId(=uuid) : 自社ID
		 * <li>scheduleFacilityId : 設備ID
		 * <li>対象月の日時（3箇所）
		 * </ul>
		 */
		const val getFacilityScheduleMonthList = (
				"SELECT     "
						+ "comId AS _id             "
						+ ",scheduleID               "
						+ ",scheduleSkewerID         "
						+ ",stampTime                "
						+ ",startTime                "
						+ ",endTime                  "
						+ ",allDay                   "
						+ ",dayAfterDay              "
						+ ",title                    "
						+ ",organizerID              "
						+ ",agreement                "
						+ ",scheduleColorID          "
						+ ",participants             "
						+ ",scheduleFacilityId     "
						+ "FROM facilitySchedule     "

						+ "WHERE comId = ?             "
						+ "AND scheduleFacilityId = ?    "
						+ "AND deleted = '0'    "
						+ "AND ((stampTime > datetime(?, 'start of month', '-1 seconds', '-14 days') AND stampTime < datetime(?, 'start of month', '+1 months', '+14 days'))     "
						+ "OR (dayAfterDay = '1' AND endTime > datetime(?, 'start of month', '-14 days')))    "
						+ "AND deleted = '0'  "
						+ "ORDER BY startTime, scheduleID  ; ")


		/**
		 * srvGetFacilityScheduleList(),共通サーバ選択用ストアドファンクション呼出SQL
		 *
		 * <ul>
		 * <li>comId : 自社ID
		 * <li>scheduleFacilityId : 設備ID
		 * <li>START : 取得開始日時(0時-1秒)
		 * <li>END : 取得終了日時(24時-1秒)
		 * <li>sortColumn : ソートコード
		 * </ul>
		 */
		const val srvGetFacilityScheduleList = (
				" SELECT                          "
						+ "[comId]                         "
						+ ",[scheduleFacilityId]            "
						+ ",[scheduleID]                    "
						+ ",[scheduleSkewerID]              "
						+ ",[organizerID]                   "
						+ ",[organizerComId]                "
						+ ",[organizerName]                 "
						+ ",[organizerProfileName]          "
						+ ",[facilityID]                    "
						+ ",[facilityName]                  "
						+ ",[participants]                  "
						+ ",[participantsName]              "
						+ ",[stampTime]                     "
						+ ",[startTime]                     "
						+ ",[endTime]                       "
						+ ",[allDay]                        "
						+ ",[dayAfterDay]                   "
						+ ",[title]                         "
						+ ",[contents]                      "
						+ ",[scheduleColorID]               "
						+ ",[cookieSendMail]                "
						+ ",[startNotice]                   "
						+ ",[startNoticeMinute]             "
						+ ",[startNoticeTo]                 "
						+ ",[repeatSchedule]                "
						+ ",[repeatStartDate]               "
						+ ",[repeatEndDate]                 "
						+ ",[repeatLimitOn]                 "
						+ ",[repeatWeek]                    "
						+ ",[agreement]                     "
						+ ",[useSchedule]                   "
						+ ",[registDate]                    "
						+ ",[updateDate]                    "
						+ ",[deleted]                   "

						+ "FROM [dbo].[Schedule_GetFacilityScheduleList](@1, @2, @3, @4)  "
						+ "ORDER BY [sortColumn]           ")


		/**
		 * srvGetFacilityScheduleListWeek(),共通サーバ選択用ストアドファンクション呼出SQL
		 *
		 * <ul>
		 * <li>comId : 自社ID
		 * <li>scheduleFacilityId : 設備ID
		 * <li>START : 取得開始日時(0時-1秒)
		 * <li>END : 取得終了日時(24時-1秒)
		 * <li>sortColumn : ソートコード
		 * </ul>
		 */
		const val srvGetFacilityScheduleListWeek = (
				" SELECT                                 "
						+ "[comId]                         "
						+ ",[scheduleFacilityId]            "
						+ ",[scheduleID]                    "
						+ ",[scheduleSkewerID]              "
						+ ",[organizerID]                   "
						+ ",[organizerComId]                "
						+ ",[organizerName]                 "
						+ ",[organizerProfileName]          "
						+ ",[facilityID]                    "
						+ ",[facilityName]                  "
						+ ",[participants]                  "
						+ ",[participantsName]              "
						+ ",[stampTime]                     "
						+ ",[startTime]                     "
						+ ",[endTime]                       "
						+ ",[allDay]                        "
						+ ",[dayAfterDay]                   "
						+ ",[title]                         "
						+ ",[contents]                      "
						+ ",[scheduleColorID]               "
						+ ",[cookieSendMail]                "
						+ ",[startNotice]                   "
						+ ",[startNoticeMinute]             "
						+ ",[startNoticeTo]                 "
						+ ",[repeatSchedule]                "
						+ ",[repeatStartDate]               "
						+ ",[repeatEndDate]                 "
						+ ",[repeatLimitOn]                 "
						+ ",[repeatWeek]                    "
						+ ",[agreement]                     "
						+ ",[useSchedule]                   "
						+ ",[registDate]                    "
						+ ",[updateDate]                    "
						+ ",[deleted]                   "

						+ "FROM [dbo].[Schedule_GetFacilityScheduleListWeek](@1, @2, @3, @4, @5)  "
						+ "ORDER BY [sortColumn]           ")


		/**
		 * srvGetFacilityScheduleListMonth(),共通サーバ選択用ストアドファンクション呼出SQL
		 *
		 * <ul>
		 * <li>comId : 自社ID
		 * <li>scheduleFacilityId : 設備ID
		 * <li>START : 取得開始日時(0時-1秒)
		 * <li>END : 取得終了日時(24時-1秒)
		 * <li>sortColumn : ソートコード
		 * </ul>
		 */
		const val srvGetFacilityScheduleListMonth = (
				" SELECT                          "
						+ "[comId]                         "
						+ ",[scheduleFacilityId]            "
						+ ",[scheduleID]                    "
						+ ",[scheduleSkewerID]              "
						+ ",[organizerID]                   "
						+ ",[organizerComId]                "
						+ ",[organizerName]                 "
						+ ",[organizerProfileName]          "
						+ ",[facilityID]                    "
						+ ",[facilityName]                  "
						+ ",[participants]                  "
						+ ",[participantsName]              "
						+ ",[stampTime]                     "
						+ ",[startTime]                     "
						+ ",[endTime]                       "
						+ ",[allDay]                        "
						+ ",[dayAfterDay]                   "
						+ ",[title]                         "
						+ ",[contents]                      "
						+ ",[scheduleColorID]               "
						+ ",[cookieSendMail]                "
						+ ",[startNotice]                   "
						+ ",[startNoticeMinute]             "
						+ ",[startNoticeTo]                 "
						+ ",[repeatSchedule]                "
						+ ",[repeatStartDate]               "
						+ ",[repeatEndDate]                 "
						+ ",[repeatLimitOn]                 "
						+ ",[repeatWeek]                    "
						+ ",[agreement]                     "
						+ ",[useSchedule]                   "
						+ ",[registDate]                    "
						+ ",[updateDate]                    "
						+ ",[deleted]                   "

						+ "FROM [dbo].[Schedule_GetFacilityScheduleListMonth](@1, @2, @3, @4)  "
						+ "ORDER BY [sortColumn]           ")


		/**
		 * srvGetFacilityScheduleDetail(),共通サーバ選択用ストアドファンクション呼出SQL
		 *
		 * <ul>
		 * <li>comId : 自社ID
		 * <li>scheduleFacilityId : 設備ID
		 * <li>scheduleID : スケジュールID
		 * <li>scheduleSkewerID : スケジュールスキューアID
		 * </ul>
		 */
		const val srvGetFacilityScheduleDetail = (
				" SELECT                          "
						+ "[comId]                         "
						+ ",[scheduleFacilityId]            "
						+ ",[scheduleID]                    "
						+ ",[scheduleSkewerID]              "
						+ ",[organizerID]                   "
						+ ",[organizerComId]                "
						+ ",[organizerName]                 "
						+ ",[organizerProfileName]          "
						+ ",[facilityID]                    "
						+ ",[facilityName]                  "
						+ ",[participants]                  "
						+ ",[participantsName]              "
						+ ",[stampTime]                     "
						+ ",[startTime]                     "
						+ ",[endTime]                       "
						+ ",[allDay]                        "
						+ ",[dayAfterDay]                   "
						+ ",[title]                         "
						+ ",[contents]                      "
						+ ",[scheduleColorID]               "
						+ ",[cookieSendMail]                "
						+ ",[startNotice]                   "
						+ ",[startNoticeMinute]             "
						+ ",[startNoticeTo]                 "
						+ ",[repeatSchedule]                "
						+ ",[repeatStartDate]               "
						+ ",[repeatEndDate]                 "
						+ ",[repeatLimitOn]                 "
						+ ",[repeatWeek]                    "
						+ ",[agreement]                     "
						+ ",[useSchedule]                   "
						+ ",[registDate]                    "
						+ ",[updateDate]                    "
						+ ",[deleted]                   "

						+ "FROM [dbo].[Schedule_GetFacilityScheduleDetail](@1, @2, @3, @4) ")


		/**
		 * srvCheckOverlapFacility(),共通サーバ選択用ストアドファンクション呼出SQL
		 * パラメータは10個。
		 */
		const val srvCheckOverlapFacility = (
				"SELECT [dbo].[Facility_CheckOverlapFacility](@1, @2, @3, @4, @5, @6, @7, @8, @9, @10) ")
	}
}
