/*
 * Defines the app's local SQLite database: SQLiteOpenHelper calls onCreate on the first open to
 * build every table, and calls onUpgrade when the stored schema version is below DATABASE_VERSION.
 * onCreate issues one CREATE TABLE per table, with an AUTOINCREMENT _id column and no foreign keys
 * or indexes. onUpgrade and deleteAllData share the getTableNameList query, which lists the user
 * tables from sqlite_master. onUpgrade drops each listed table and then rebuilds the schema
 * through onCreate. deleteAllData empties each listed table and leaves its structure in place.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Passes the nullable context, the file name and the schema version to SQLiteOpenHelper, which
 * opens the file lazily when readableDatabase or writableDatabase is first used. The companion's
 * private constants are referenced through the class name because they are read while the
 * superclass constructor runs. onDowngrade is not overridden, so the base class's default applies:
 * opening a file whose stored version is higher than 134 throws instead of migrating.
 */
class Ras_db(ctx: Context?) : SQLiteOpenHelper(ctx, Ras_db.DATABASE_NAME, null, Ras_db.DATABASE_VERSION) {
    //テーブル名を全て取得
    val getTableNameList: String

    /**
     * Builds the query once per helper instance, so onUpgrade and deleteAllData run exactly the
     * same table list. The filter type='table' leaves out indexes, views and triggers.
     * sqlite_sequence is excluded because SQLite creates and maintains it for AUTOINCREMENT
     * columns, and every table here has one. android_metadata is excluded because the Android
     * framework creates it to store the database locale. Skipping both keeps the drop and delete
     * loops away from these internal tables.
     */
    init {
        // Returns a single column, the table name, which both loops read with getString(0). The !=
        // comparisons are exact string matches, so only these two spellings are skipped. Any other
        // table present in the file is returned, including tables created by an earlier schema
        // that the current onCreate no longer builds.
        getTableNameList = "SELECT name " +
                "  FROM sqlite_master " +
                " WHERE type='table' " +
                "   AND name!='sqlite_sequence' " +
                "   AND name!='android_metadata'; "
    }

    //データベース作成
    override fun onCreate(db: SQLiteDatabase) {

        //会社マスタ
        db.execSQL("CREATE TABLE [comMaster](" +
                "  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "       [comID]                    [char](8) NOT NULL," +
                "               [comName]                  [varchar](100) NOT NULL," +
                "          [comAbbreviation]          [varchar](50) NULL," +
                "               [representative]           [varchar](50) NULL," +
                "               [comManagerName]           [varchar](50) NULL," +
                "               [mailAddress]              [varchar](100) NULL," +
                "              [phoneNo]                  [varchar](15) NULL," +
                "               [zipNo]                    [varchar](10) NULL," +
                "               [comAddress]               [varchar](300) NULL," +
                "               [comAddress2]              [varchar](300) NULL," +
                "               [note]                     [varchar](300) NULL," +
                "               [salaryCloseDate]          [char](2) NULL," +
                "                   [salaryPayDay]             [char](2) NULL," +
                "                   [demonstrate]              [char](1) NOT NULL," +
                "               [shiftMinute]              [decimal](2, 0) NULL," +
                "             [fileSharingMegaSizeByCom] [bigint] NOT NULL," +
                "                [fileSharingMegaSizeByEmp] [bigint] NOT NULL," +
                "                [IPAddressAllow]           [varchar](1000) NOT NULL," +
                "         [IPAddressAllowKind]       [varchar](20) NOT NULL," +
                "           [comImage]                 [VARCHAR] NULL," +
                "                   [calendarDisplayWeekly]    [VARCHAR] NULL," +
                "                   [registDate]               [VARCHAR] NULL," +
                "                   [updateDate]               [VARCHAR] NULL," +
                "                   [deleted]                  [char](1) NULL" +
                "              ); ")

        //社員マスタ
        db.execSQL("CREATE TABLE [empMaster](" +
                "  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "             [rgId] [bigint] NOT NULL," +
                "                        [comID] [char](8) NOT NULL," +
                "                      [empName] [varchar](100) NOT NULL," +
                "               [empNameKana] [varchar](50) NOT NULL," +
                "            [mailAddressDisplay] [char](1) NULL," +
                "                [mailAddress] [varchar](100) NOT NULL," +
                "           [mailAddressMobile] [varchar](100) NOT NULL," +
                "             [phoneNoCom] [varchar](15) NOT NULL," +
                "             [phoneNoComMobile] [varchar](15) NOT NULL," +
                "              [phoneNoHome] [varchar](15) NOT NULL," +
                "               [phoneNoHomeMobile] [varchar](15) NOT NULL," +
                "               [sectionID] [char](6) NOT NULL," +
                "                  [positionID] [char](3) NOT NULL," +
                "                 [authID] [char](3) NULL," +
                "                         [accessTime] [VARCHAR] NULL," +
                "                     [studiedAt] [VARCHAR] NULL," +
                "                      [birth] [VARCHAR] NULL," +
                "                          [empAddressEasy][VARCHAR] NULL," +
                "                  [birthPlace][VARCHAR] NULL," +
                "                      [sipId] [bigint] NULL," +
                "                           [comName] [VARCHAR] NULL," +
                "                        [sectionName] [VARCHAR] NULL," +
                "                    [profileImage] [VARCHAR] NULL," +
                "                   [positionName] [VARCHAR] NULL," +
                "                   [selfIntroduction] [VARCHAR] NULL," +
                "               [isSameCom] [VARCHAR] NULL," +
                "                      [registDate] [VARCHAR] NULL," +
                "                     [updateDate] [VARCHAR] NULL," +
                "                     [deleted] [char](1) NOT NULL" +
                "                     ); ")

        //掲示板
        db.execSQL(" CREATE TABLE [bulletinBoard](" +
                "  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "   [threadID] [bigint] NOT NULL," +
                "       [rgId] [bigint] NOT NULL," +
                "       [threadName] [varchar](100) NULL," +
                "       [articleID] [int] NOT NULL," +
                "       [article] [varchar](4000) NULL," +
                "       [articleCount] [int] NULL DEFAULT 0," +
                "       [empName] [varchar](50) NULL," +
                "       [unreadCount] [int] NULL DEFAULT 0," +
                "       [intervalTime] [int] NULL DEFAULT 0," +
                "       [registDate] [VARCHAR] NOT NULL," +
                "       [updateDate] [VARCHAR] NOT NULL," +
                "       [deleted] [char](1) NOT NULL" +
                "   ); ")

        //掲示板記事

        db.execSQL(" CREATE TABLE [bulletinBoardArticle](" +
                "  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "   [threadId] [bigint] NOT NULL," +
                "   [articleId] [int] NOT NULL," +
                "   [article] [varchar](4000) NULL," +
                "   [readCount] [int] NOT NULL," +
                "   [empName] [varchar](50) NULL," +
                "   [comId] [char](8) NOT NULL," +
                "  [imageName] [varchar](100) NOT NULL," +
                "   [readResult] [varchar](1) NOT NULL," +
                "   [registDate] [VARCHAR] NOT NULL," +
                "   [updateDate] [VARCHAR] NOT NULL," +
                "   [deleted] [char](1) NOT NULL" +
                " ); ")

        //メール
        db.execSQL(" CREATE TABLE [mail](" +
                "    _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "           [rgId] [bigint] NOT NULL," +
                "           [mailID] [bigint] NOT NULL," +
                "           [mailSkewerID] [bigint] NOT NULL," +
                "             [sendRecivedKind] [char](1) NOT NULL," +
                "             [rgIdFrom] [varchar](50) NOT NULL," +
                "            [comIdFrom] [char](8) NOT NULL," +
                "           [empNameFrom] [varchar](50) NOT NULL," +
                "             [profileImageFrom] [varchar](255) NOT NULL," +
                "           [rgIdTo] [varchar](4000) NOT NULL," +
                "            [empNameTo] [varchar](4000) NULL," +
                "             [title] [varchar](300) NOT NULL," +
                "              [useTitle] [char](1) NULL," +
                "            [contents] [varchar](4000) NOT NULL," +
                "              [unread] [char](1) NOT NULL," +
                "              [sendDate] [varchar] NOT NULL," +
                "            [intervalTime] [int] NULL DEFAULT 0," +
                "           [attachedFileID] [varchar](100) NOT NULL," +
                "             [imageAttachCount] [int] NOT NULL DEFAULT 0," +
                "            [readCount] [int] NOT NULL," +
                "           [registDate] [VARCHAR] NOT NULL," +
                "              [attachedFileDeleted] [VARCHAR] NOT NULL," +
                "           [updateDate] [VARCHAR] NULL," +
                "              [deleted] [char](1) NOT NULL" +
                "      ); ")

        //ファイル共有
        db.execSQL(" CREATE TABLE [fileSharing](" +
                "    _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "          [rgId]\t\t\t\t[bigint]    NOT NULL," +
                "     [comID]\t\t\t\t[char](8)   NOT NULL," +
                "     [fileID]\t\t\t\t[bigint]   \tNOT NULL," +
                "     [empName]\t\t\t\t[varchar]   NOT NULL," +
                "     [shareLevel]\t\t\t[char](1)   NOT NULL," +
                "     [isDeletable]\t\t\t[char](1)   NOT NULL," +
                "     [isEditable]\t\t\t[char](1)   NOT NULL," +
                "     [authorityRgIds]\t\t[varchar]   NOT NULL," +
                "     [authorityEmpNames]\t[varchar]   NOT NULL," +
                "     [fileName]\t\t\t[varchar]   NOT NULL," +
                "     [fileSize]\t\t\t[bigint]   \tNOT NULL," +
                "     [mimeType]\t\t\t[varchar]   NOT NULL," +
                "     [comment]\t\t\t\t[varchar]   NOT NULL," +
                "     [registDate]\t\t\t[varchar]   NOT NULL," +
                "     [updateDate]\t\t\t[varchar]   NOT NULL," +
                "     [deleted]\t\t\t\t[char](1)   NOT NULL" +
                "      );")


        //顧客マスタ

        db.execSQL("  CREATE TABLE [customerMaster](" +
                "   _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "            [comID] [char](8) NOT NULL," +
                "            [customerID] [char](8) NOT NULL," +
                "            [authorityRgIds] [varchar](4000) NOT NULL," +
                "            [authorityNames] [varchar](4000) NOT NULL," +
                "            [customerName] [varchar](100) NOT NULL," +
                "            [customerNameKana] [varchar](100) NULL," +
                "            [customerEmpName] [varchar](3000) NOT NULL," +
                "            [customerEmpNameKana] [varchar](3000) NULL," +
                "           [sectionName] [varchar](500) NULL," +
                "           [positionName] [varchar](500) NULL," +
                "            [industryKindID] [char](8) NULL," +
                "            [industryName] [varchar](100) NOT NULL," +
                "            [zipCode] [char](10) NULL," +
                "            [address1] [varchar](300) NULL," +
                "            [address2] [varchar](300) NULL," +
                "            [phoneNo] [varchar](20) NOT NULL," +
                "            [phoneNoMobile] [varchar](20) NULL," +
                "            [faxNo] [varchar](20) NULL," +
                "            [mailAddress] [varchar](100) NULL," +
                "            [url] [varchar](1000) NULL," +
                "            [employeeCount] [int] NULL," +
                "            [note] [varchar](3000) NULL," +
                "            [mobileAllow] [char](1) NULL," +
                "            [ownerRgIds] [varchar](4000) NULL," +
                "            [ownerNames] [varchar](4000) NULL," +
                "            [registRgId] [varchar](20) NOT NULL," +
                "            [registName] [varchar](100) NOT NULL," +
                "            [registDate] [datetime] NOT NULL," +
                "            [updateDate] [datetime] NOT NULL," +
                "            [deleted] [char](1) NOT NULL" +
                "       ); ")

        //パーソナルスケジュール
        db.execSQL("  CREATE TABLE [scheduleParsonal](" +
                "  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "               [rgId] [bigint] NOT NULL," +
                "                          [scheduleID] [bigint] NOT NULL," +
                "                    [scheduleSkewerID] [bigint] NOT NULL," +
                "              [organizerID] [bigint] NOT NULL," +
                "                   [organizerComId] [char](8) NOT NULL," +
                "               [organizerName] [varchar](50) NOT NULL," +
                "            [organizerProfileName] [varchar](255) NOT NULL," +
                "    [facilityID] [varchar](1000) NULL," +
                "                 [facilityName] [varchar](1000) NULL," +
                "               [participants] [varchar](3000) NULL," +
                "               [participantsName] [varchar](3000) NULL," +
                "           [stampTime] [VARCHAR] NOT NULL," +
                "                    [startTime] [VARCHAR] NOT NULL," +
                "                    [endTime] [VARCHAR] NOT NULL," +
                "                      [allDay] [char](1) NOT NULL," +
                "                       [dayAfterDay] [char](1) NOT NULL," +
                "                  [title] [varchar](300) NULL," +
                "                       [contents] [varchar](1000) NULL," +
                "                   [scheduleColorID] [char](3) NULL," +
                "                  [cookieSendMail] [char](1) NULL," +
                "                   [startNotice] [char](1) NULL," +
                "                      [startNoticeMinute] [int] NULL," +
                "                    [startNoticeTo] [varchar](20) NULL," +
                "                [repeatSchedule] [char](1) NULL," +
                "                   [repeatStartDate] [varchar] NULL," +
                "                  [repeatEndDate] [varchar] NULL," +
                "                    [repeatLimitOn] [char](1) NULL," +
                "                    [repeatWeek] [char](7) NULL," +
                "                       [agreement] [char](1) NULL," +
                "                        [useSchedule] [char](1) NULL," +
                "                      [registDate] [VARCHAR] NOT NULL," +
                "                   [updateDate] [VARCHAR] NULL," +
                "                       [deleted] [char](1) NOT NULL" +
                "                     );")

        //タスク

        db.execSQL("  CREATE TABLE [task](" +
                "  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "              [rgId]                [bigint] NOT NULL," +
                "             [scheduleID]          [bigint] NOT NULL," +
                "             [scheduleSkewerID]    [bigint] NOT NULL," +
                "             [title]               [varchar](300) NULL," +
                "            [contents]            [varchar](1000) NULL," +
                "          [scheduleColorID]     [char](3) NULL," +
                "                [orderOfPriority]     [bigint] NULL," +
                "                 [taskCheckDate]       [char](1) NULL," +
                "                [taskLimitTime]       [VARCHAR] NOT NULL," +
                "            [registDate]          [VARCHAR] NOT NULL," +
                "            [updateDate]          [VARCHAR] NULL," +
                "                [deleted]             [char](1) NOT NULL" +
                "           );")

        //タイムカード

        db.execSQL(" CREATE TABLE [timeCardMonth](" +
                "    _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "        [rgId]                        [varchar](20) NULL," +
                "         [yyyyMM]                      [varchar](20) NULL," +
                "         [day]                         [varchar](20) NULL," +
                "         [stampTime]                   [varchar](20) NULL," +
                "         [startTime]                   [varchar](20) NULL," +
                "         [startTimeSelectDay]          [varchar](1)  NULL," +
                "         [startTimeEquipment]          [varchar](20) NULL," +
                "         [startTimeModifyEmpID]        [varchar](20) NULL," +
                "         [startTimeModify]             [varchar](20) NULL," +
                "         [startTimeModifySelectDay]    [varchar](1)  NULL," +
                "         [endTime]                     [varchar](20) NULL," +
                "         [endTimeSelectDay]            [varchar](1)  NULL," +
                "         [endTimeEquipment]            [varchar](20) NULL," +
                "         [endTimeModifyEmpID]          [varchar](20) NULL," +
                "         [endTimeModify]               [varchar](20) NULL," +
                "         [endTimeModifySelectDay]      [varchar](1)  NULL," +
                "        [outingTime]                  [varchar](20) NULL," +
                "         [outingTimeSelectDay]         [varchar](1)  NULL," +
                "         [outingTimeEquipment]         [varchar](20) NULL," +
                "         [outingTimeModifyEmpID]       [varchar](20) NULL," +
                "         [outingTimeModify]            [varchar](20) NULL," +
                "         [outingTimeModifySelectDay]   [varchar](1)  NULL," +
                "         [returnTime]                  [varchar](20) NULL," +
                "         [returnTimeSelectDay]         [varchar](1)  NULL," +
                "         [returnTimeEquipment]         [varchar](20) NULL," +
                "         [returnTimeModifyEmpID]       [varchar](20) NULL," +
                "         [returnTimeModify]            [varchar](20) NULL," +
                "         [returnTimeModifySelectDay]   [varchar](20) NULL," +
                "         [note]                        [varchar](20) NULL," +
                "         [shiftId]                     [varchar](20) NULL," +
                "         [registDate]                  [varchar](20) NULL," +
                "         [updateDate]                  [varchar](20) NULL," +
                "         [deleted]                     [varchar](1)  NULL DEFAULT 0" +
                " );")






        //シフトパターン
        db.execSQL(" CREATE TABLE [shiftPattern](" +
                "   _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "      [comId]                    [varchar](20) NULL," +
                "         [shiftPatternId]           [varchar](20) NULL," +
                "         [shiftPatternOrder]        [int]    (20) NULL," +
                "         [shiftName]                [varchar](20) NULL," +
                "         [shiftColor]               [varchar](20) NULL," +
                "         [dayChangeTime]            [varchar](20) NULL," +
                "         [dayChangeTimeSelectDay]   [varchar](1)  NULL," +
                "         [txt_start_time]           [varchar](20) NULL," +
                "         [startTimeSelectDay]       [varchar](1)  NULL," +
                "         [txt_end_time]             [varchar](20) NULL," +
                "         [endTimeSelectDay]         [varchar](1)  NULL," +
                "         [txt_breakTime1Start]      [varchar](20) NULL," +
                "         [breakTime1StartSelectDay] [varchar](1)  NULL," +
                "         [txt_breakTime1End]        [varchar](20) NULL," +
                "         [breakTime1EndSelectDay]   [varchar](1)  NULL," +
                "         [txt_breakTime2Start]      [varchar](20) NULL," +
                "         [breakTime2StartSelectDay] [varchar](1)  NULL," +
                "         [txt_breakTime2End]        [varchar](20) NULL," +
                "         [breakTime2EndSelectDay]   [varchar](1)  NULL," +

                "         [registDate]               [varchar](20)  NULL," +
                "        [updateDate]               [varchar](20)  NULL," +
                "        [deleted]                  [varchar](1) NULL DEFAULT 0" +
                " );")


        //月別シフト
        db.execSQL(" CREATE TABLE [shiftMonth](" +
                "   _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "       [rgId]                      [varchar]   NULL," +
                "             [comID]                     [varchar]   NULL," +
                "             [txt_year]                  [varchar]   NULL," +
                "             [txt_month]                 [varchar]   NULL," +
                "             [txt_day]                   [varchar]   NULL," +
                "             [txt_week]                  [varchar]   NULL," +
                "             [txt_shift_id]              [varchar]   NULL," +
                "             [shiftName]                 [varchar]   NULL," +
                "             [shiftColor]                [varchar]   NULL," +
                "             [dayChangeTime]             [varchar]   NULL," +
                "             [dayChangeTimeSelectDay]    [varchar]   NULL," +
                "             [txt_start_time]            [varchar]   NULL," +
                "             [startTimeSelectDay]        [varchar]   NULL," +
                "             [txt_end_time]              [varchar]   NULL," +
                "             [endTimeSelectDay]          [varchar]   NULL," +
                "             [txt_breakTime1Start]       [varchar]   NULL," +
                "             [breakTime1StartSelectDay]  [varchar]   NULL," +
                "             [txt_breakTime1End]         [varchar]   NULL," +
                "             [breakTime1EndSelectDay]    [varchar]   NULL," +
                "             [txt_breakTime2Start]       [varchar]   NULL," +
                "             [breakTime2StartSelectDay]  [varchar]   NULL," +
                "             [txt_breakTime2End]         [varchar]   NULL," +
                "             [breakTime2EndSelectDay]    [varchar]   NULL," +
                "             [deleted]                   [varchar]   NULL DEFAULT 0" +
                "  );")

        //おすすめ


        db.execSQL(" CREATE TABLE [recommendData](" +
                "    _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "   [rgId]             [varchar]   NULL," +
                "   [targetId]         [varchar]   NULL," +
                "   [recommendCount]   [integer]   NULL," +
                "   [deleted]          [varchar]   NULL DEFAULT 0" +
                " );")

        //会社別タブ表示制御

        db.execSQL(" CREATE TABLE [byComTabControl](" +
                "  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "   [comID]     [char](8)       NOT NULL," +
                "      [tabID]     [varchar](50)   NOT NULL," +
                "   [visible]   [char](1)       NULL" +
                " );")

        //タイムライン
        db.execSQL(" CREATE TABLE [TimeLine](" +
                "  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "         [pageName]          [varchar]   NOT NULL," +
                "    [rgId]              [bigint]    NOT NULL," +
                "    [comID]             [char](8)   NOT NULL," +
                "    [comName]           [varchar]   NOT NULL," +
                "    [empName]           [varchar]   NOT NULL," +
                "    [profileImage]      [varchar]   NULL," +

                "        [generalIdLong]     [varchar]   NULL," +
                "        [generalIdStr]      [varchar]   NULL," +

                "        [generalName]       [varchar]   NULL," +

                "        [dateTimeStart]     [varchar]   NULL," +
                "        [dateTimeEnd]       [varchar]   NULL," +
                "        [outingTime]          [varchar]   NULL," +
                "        [returnTime]          [varchar]   NULL," +
                "        [allDay]            [varchar]   NULL," +
                "        [dayAfterDay]       [varchar]   NULL," +
                "        [generalText]       [varchar]   NULL," +
                "        [textTitle]         [varchar]   NULL," +
                "        [generalContents]   [varchar]   NULL," +
                "        [empNamesRead]      [varchar]   NULL," +
                "    [registDate]        [varchar]   NULL," +
                "    [updateDate]        [varchar]   NULL" +
                "         );")




        //チャット
        db.execSQL(" CREATE TABLE [chatGroup](" +
                "    _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "          [chatGroupId]       [bigint]    NOT NULL," +
                "     [groupName]         [varchar]   NOT NULL," +
                "     [groupNameModified] [char](1)   NOT NULL," +
                "     [registDate]        [varchar]   NOT NULL," +
                "     [updateDate]        [varchar]   NOT NULL," +
                "     [deleted]           [char](1)   NOT NULL," +
                "     [chatMemberCount]   [int]       NOT NULL," +
                "     [lastWrite]         [varchar]   NOT NULL," +
                "     [lastWriteDate]     [varchar]   NOT NULL," +
                "     [dateNow]           [varchar]   NOT NULL," +
                "     [chatNotSeenCount]  [varchar]   NOT NULL" +
                " );")
        // Like every table in this schema, chatMember has no FOREIGN KEY clause. Its chatGroupId
        // links it to chatGroup only through matching values, so deleting a chatGroup row leaves
        // its chatMember rows in place. The bracketed type names are only names to SQLite, which
        // derives each column's affinity from their text. [bigint] contains INT, so it gets
        // INTEGER affinity; [varchar](100) contains CHAR, so it gets TEXT; [datetime] matches no
        // rule, so it gets NUMERIC. Length limits such as (100) are not enforced, so a
        // 150-character empName is stored whole.
        db.execSQL(" CREATE TABLE [chatMember](" +
                "  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "             [chatGroupId]       [bigint]        NOT NULL," +
                "     [rgId]              [bigint]        NOT NULL," +
                "     [empName]           [varchar](100)  NOT NULL," +
                "     [profileImage]      [varchar](300)  NOT NULL," +
                "     [comId]             [varchar](8)    NOT NULL," +
                "     [comName]           [varchar](100)  NOT NULL," +
                "     [registDate]        [datetime]      NOT NULL," +
                "     [updateDate]        [datetime]      NOT NULL," +
                "     [deleted]           [char](1)       NOT NULL" +
                "      ); ")
        // Every column except _id is NOT NULL and none has a DEFAULT, so an insert must supply
        // every value. For example, a row that omits imageName fails with a constraint error:
        // SQLiteDatabase.insert returns -1 and insertOrThrow throws. The [registDate] and
        // [updateDate] columns are declared [datetime] here, but as [VARCHAR] or [varchar] in most
        // other tables. Under the affinity rules, these get NUMERIC affinity here and TEXT
        // affinity elsewhere, so comparisons of the same date text can behave differently between
        // tables.
        db.execSQL(" CREATE TABLE [chatWrite](" +
                "    _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "              [chatGroupId]       [bigint]        NOT NULL," +
                "     [chatWriteId]       [int]           NOT NULL," +
                "     [rgId]              [bigint]        NOT NULL," +
                "     [empName]           [varchar](100)  NOT NULL," +
                "     [write]             [varchar](4000) NOT NULL," +
                "     [rgIdsSeen]         [varchar](4000) NOT NULL," +
                "     [groupName]         [varchar](200)  NOT NULL," +
                "     [profileImage]      [varchar](300)  NOT NULL," +
                "     [comId]             [varchar](8)    NOT NULL," +
                "     [imageName]         [varchar](100)  NOT NULL," +
                "     [registDate]        [datetime]      NOT NULL," +
                "     [updateDate]        [datetime]      NOT NULL," +
                "     [deleted]           [char](1)       NOT NULL" +
                "      ); ")


        //部署マスタ
        db.execSQL(" CREATE TABLE [sectionMaster](" +
                "  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "   [comID] [char] (8) NOT NULL," +
                "   [comName] [VARCHAR] (50) NULL," +
                "   [sectionID] [char] (6) NOT NULL," +
                "   [sectionIDOrder] [int] NULL," +
                "   [sectionName] [nvarchar](100) NULL," +
                "   [registDate] [VARCHAR] NOT NULL," +
                "   [updateDate] [VARCHAR] NOT NULL," +
                "   [deleted] [char](1) NOT NULL," +
                "   [sectionImage] [VARCHAR] NULL" +

                "  ); ")


        //設備マスタ
        db.execSQL(" CREATE TABLE [facilityMaster] (" +
                "  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "           [comID]              [char] (8)      NOT NULL," +
                "   [facilityID]         [char] (8)      NOT NULL," +
                "   [facilityCateID]     [char] (3)      NOT NULL," +
                "   [facilityName]       [nvarchar](100) NULL," +
                "       [facilityIDOrder]    [int]           NULL," +
                "      [officeName]         [VARCHAR]       NULL," +
                "      [place]              [VARCHAR]       NULL," +
                "      [note]               [VARCHAR]       NULL," +
                "      [comName]            [VARCHAR] (50)  NULL," +
                "      [facilityCateName]   [VARCHAR]       NULL," +
                "      [facilityImage]      [VARCHAR]       NULL," +
                "      [registDate]         [VARCHAR]       NOT NULL," +
                "   [updateDate]         [VARCHAR]       NOT NULL," +
                "   [deleted]            [char](1)       NOT NULL" +
                "    ); ")


        //業種マスタ
        db.execSQL(" CREATE TABLE [industryMaster] (" +
                "  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "          [comId]             [char] (8)      NOT NULL," +
                "   [industryId]        [char] (8)      NOT NULL," +
                "   [industryOrder]     [int]           NOT NULL," +
                "   [industryName]      [nvarchar](100) NULL," +
                "       [registDate]        [VARCHAR]       NOT NULL," +
                "   [updateDate]        [VARCHAR]       NOT NULL," +
                "   [deleted]           [char](1)       NOT NULL" +
                "    ); ")




        //設備予定
        db.execSQL(" CREATE TABLE [facilitySchedule] (" +
                "  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "                    [comId]                   [VARCHAR](8) NOT NULL," +
                "        [scheduleFacilityId]      [VARCHAR](8) NOT NULL," +
                "        [scheduleID]              [bigint] NOT NULL," +
                "            [scheduleSkewerID]        [bigint] NOT NULL," +
                "            [organizerID]             [bigint] NOT NULL," +
                "                    [organizerComId]          [char](8) NOT NULL," +
                "               [organizerName]           [varchar](50) NOT NULL," +
                "           [organizerProfileName]    [varchar](255) NOT NULL," +
                "   [facilityID]              [varchar](1000) NULL," +
                "             [facilityName]            [varchar](1000) NULL," +
                "              [participants]            [varchar](3000) NULL," +
                "              [participantsName]        [varchar](3000) NULL," +
                "          [stampTime]               [VARCHAR] NOT NULL," +
                "           [startTime]               [VARCHAR] NOT NULL," +
                "           [endTime]                 [VARCHAR] NOT NULL," +
                "                [allDay]                  [char](1) NOT NULL," +
                "                    [dayAfterDay]             [char](1) NOT NULL," +
                "               [title]                   [varchar](300) NULL," +
                "                      [contents]                [varchar](1000) NULL," +
                "                  [scheduleColorID]         [char](3) NULL," +
                "                  [cookieSendMail]          [char](1) NULL," +
                "                   [startNotice]             [char](1) NULL," +
                "                      [startNoticeMinute]       [int] NULL," +
                "                    [startNoticeTo]           [varchar](20) NULL," +
                "                [repeatSchedule]          [char](1) NULL," +
                "                   [repeatStartDate]         [varchar] NULL," +
                "                  [repeatEndDate]           [varchar] NULL," +
                "                    [repeatLimitOn]           [char](1) NULL," +
                "                    [repeatWeek]              [char](7) NULL," +
                "                       [agreement]               [char](1) NULL," +
                "                       [useSchedule]             [char](1) NULL," +
                "                  [registDate]              [VARCHAR] NOT NULL," +
                "          [updateDate]              [VARCHAR] NULL," +
                "                   [deleted]                 [char](1) NOT NULL" +
                "                  ); ")


        //祝日リスト
        db.execSQL(" CREATE TABLE [holidayList] (" +
                "              _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "    [holidayDate]     [VARCHAR] NOT NULL," +
                "   [languageId]      [VARCHAR] NOT NULL," +
                "   [holidayTitle]    [bigint]  NOT NULL" +
                "  ); ")


    }


    //データベースを新しいバージョンで再作成

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // SQLiteOpenHelper runs onUpgrade inside its own transaction on the database it passes in,
        // so this query reads the file's current table list before anything is dropped. oldVersion
        // and newVersion are never read, so every upgrade is handled the same way. For example, a
        // device at version 133 that opens the helper at 134 loses all locally stored rows, and
        // every table is rebuilt empty.
        val cusor: Cursor = db.rawQuery(getTableNameList, emptyArray())

        // Drops each listed table in turn. IF EXISTS means a name that is already gone raises no
        // error. The quoted '%s' form passes mixed-case names such as TimeLine through unchanged.
        // Because the list comes from sqlite_master, not from onCreate, a table left over from an
        // older schema is also dropped and is not recreated. The drop must come before onCreate,
        // because onCreate uses plain CREATE TABLE, which fails on the first table that still
        // exists.
        while (cusor.moveToNext()) {
            //対象のレコード取得
            val tableName: String = cusor.getString(0)
            //削除対象のテーブル指定
            val sql = String.format("DROP TABLE IF EXISTS '%s'", tableName)
            //削除対象のテーブルを削除
            db.execSQL(sql)

        }

        //テーブル一覧をすべて削除後、再度テーブルを作成
        onCreate(db)

    }

    //全テーブルのデータを削除
    fun deleteAllData() {
        // 削除対象のテーブル一覧を取得
        val db = this.writableDatabase
        // Going through writableDatabase may open the file first, and that open can itself trigger
        // onCreate or onUpgrade. Only rows are removed. The schema stays, so callers can insert
        // again immediately without re-creating anything.
        val cusor: Cursor = db.rawQuery(getTableNameList, emptyArray())

        // Each DELETE runs as its own statement, and no transaction surrounds the loop. If one
        // statement fails, the tables already processed stay empty and the rest keep their rows.
        // sqlite_sequence is left untouched, so AUTOINCREMENT numbering continues. For example, if
        // mail's highest _id was 57 before the call, the next row inserted into mail gets _id 58,
        // not 1.
        while (cusor.moveToNext()) {
            //対象のレコード取得
            val tableName: String = cusor.getString(0)
            //削除対象のテーブル指定
            val sql = String.format("DELETE FROM '%s'", tableName)
            //テーブルのデータを削除
            db.execSQL(sql)

        }


    }


    /**
     * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file's
     * user_version. A higher value here triggers onUpgrade, which wipes and rebuilds the whole
     * database. Any change to the CREATE statements in onCreate therefore needs this number
     * raised; otherwise existing installs keep their old tables. DATABASE_NAME is the file name
     * inside the app's database directory. Changing it makes the helper create a new, empty file
     * and leaves the old file in place.
     */
    companion object {
        //データベースのバージョン
        private val DATABASE_VERSION = 134
        //データベース名
        private val DATABASE_NAME = "ras_db.db"
    }
}
