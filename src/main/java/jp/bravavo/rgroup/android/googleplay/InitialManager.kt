/*
 * Pulls master and settings data from the server into local SQLite tables, and copies the
 * signed-in employee's details and screen permissions into the "loginInfo" shared preferences.
 * Each sync method follows the same path: it builds a parameter array, sends a query on a
 * server-side table function through HttpConnect.http2data, checks the reply with checkSqlResult,
 * and only on OK passes the raw result to SQLiteManager with a DELETE and an INSERT statement. On
 * failure most methods log and return without touching SQLite, while
 * insertSqliteFromSrvByComTabControl and getSrvAuthScreen throw. updatePreferencesEmpInfo reads
 * empMaster, so it finds a row only after insertSqliteFromSrvEmpMaster has filled that table.
 */
package jp.bravavo.rgroup.android.googleplay

import android.content.Context
import android.database.Cursor
import android.util.Log

import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager

/**
 * Holds no state. Every method creates its own HttpConnect and SQLiteManager, so calls do not
 * depend on each other except through the SQLite tables and preferences they write.
 */
class InitialManager {
    /**
     * Replaces the local empMaster table with the stakeholder list the server returns for this
     * company and rgId.
     */
    fun insertSqliteFromSrvEmpMaster(
        _ras_db: Ras_db?,
        _rgId: String?, _comId: String?, _clientId: String?, _syncPassword: String?
    ) {

        var httpConnect: HttpConnect
        val sqLiteManager = SQLiteManager()
        // Fills a two-slot array from comId and rgId, in that order, to supply @1 and @2 of
        // Stakeholder_GetStakeholderList.
        val sqlParam = sqLiteManager.makeArgumentArray(arrayOfNulls<String>(2), _comId, _rgId)
        httpConnect = HttpConnect()

        val sourceSql =
            "SELECT \t\t   [rgId]                       ,[comID]                      ,[empName]                    ,[empNameKana]                ,[mailAddressDisplay]         ,[mailAddress]                ,[mailAddressMobile]          ,[phoneNoCom]                 ,[phoneNoComMobile]           ,[phoneNoHome]                ,[phoneNoHomeMobile]          ,[sectionID]                  ,[positionID]                 ,[authID]                     ,[accessTime]                 ,[studiedAt]                  ,[birth]                      ,[empAddressEasy]             ,[birthPlace]                 ,[sipId]                      ,[comName]                    ,[sectionName]                ,[profileImage]               ,[positionName]               ,[selfIntroduction]           ,[isSameCom]                  ,[registDate]                 ,[updateDate]                 ,[deleted]               FROM [dbo].[Stakeholder_GetStakeholderList](@1, @2) "

        val sqlResult = httpConnect.http2data(
            _comId, _clientId, _syncPassword,
            sourceSql, sqlParam
        )

        // The server reply is checked before anything is deleted, so a failed request leaves the
        // existing empMaster rows in place.
        val checkResult = httpConnect.checkSqlResult(sqlResult)
        if (checkResult != HttpConnect.SrvSqlReturn.OK) {
            Log.e("InitialManager",
                "insertSqliteFromSrvEmpMaster#### サーバからステークホルダ一覧を取得してSQLiteにインサート ##### sqlResult=" + sqlResult)
            return
        }

        // The INSERT lists _id, then the same columns in the same order as the SELECT above, so
        // each result column lines up with its placeholder; _id gets null so SQLite assigns it.
        sqLiteManager.allDeleteInsertAllClear(_ras_db!!
            , sqlResult
            , "DELETE FROM empMaster "
            , "INSERT INTO [empMaster]             (_id                              ,[rgId]                           ,[comID]                          ,[empName]                        ,[empNameKana]                    ,[mailAddressDisplay]             ,[mailAddress]                    ,[mailAddressMobile]              ,[phoneNoCom]                     ,[phoneNoComMobile]               ,[phoneNoHome]                    ,[phoneNoHomeMobile]              ,[sectionID]                      ,[positionID]                     ,[authID]                         ,[accessTime]                     ,[studiedAt]                      ,[birth]                          ,[empAddressEasy]                 ,[birthPlace]                     ,[sipId]                          ,[comName]                        ,[sectionName]                    ,[profileImage]                   ,[positionName]                   ,[selfIntroduction]               ,[isSameCom]                      ,[registDate]                     ,[updateDate]                     ,[deleted]                        )     VALUES               (null              ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             );")
    }

    /**
     * Replaces sectionMaster with the section list for rgId. The server credentials come from the
     * arguments; comId is used only to authenticate, not as a query parameter.
     */
    fun insertSqliteFromSrvSectionMaster(
        _ras_db: Ras_db?,
        _comId: String?,
        _clientId: String?,
        _syncPassword: String?,
        _rgId: String?
    ) {
        var httpConnect: HttpConnect
        val sqLiteManager = SQLiteManager()
        // Section_GetSectionList takes a single argument, so rgId alone fills @1.
        val sqlParam = arrayOf(_rgId)
        httpConnect = HttpConnect()
        val sourceSql =
            "SELECT  [comID]                   ,[comName]                 ,[sectionID]               ,[sectionIDOrder]          ,[sectionName]             ,[registDate]              ,[updateDate]              ,[deleted]                 ,[sectionImage]      FROM [dbo].[Section_GetSectionList](@1) "
        val sqlResult = httpConnect.http2data(
            _comId, _clientId, _syncPassword,
            sourceSql, sqlParam
        )

        val checkResult = httpConnect.checkSqlResult(sqlResult)
        if (checkResult != HttpConnect.SrvSqlReturn.OK) {
            Log.e("InitialManager",
                "insertSqliteFromSrvSectionMaster#### サーバから所属一覧を取得してSQLiteにインサート ##### sqlResult=" + sqlResult)
            return
        }

        // The INSERT column order matches the SELECT, from comID through sectionImage, so row
        // values bind positionally.
        sqLiteManager.allDeleteInsertAllClear(_ras_db!!
            , sqlResult
            , "DELETE FROM [" + "sectionMaster" + "] ;"
            , "INSERT INTO sectionMaster(                _Id                                ,[comID]                           ,[comName]                         ,[sectionID]                       ,[sectionIDOrder]                  ,[sectionName]                     ,[registDate]                      ,[updateDate]                      ,[deleted]                         ,[sectionImage]                    )        VALUES (                null                               ,?                                 ,?                                 ,?                                 ,?                                 ,?                                 ,?                                 ,?                                 ,?                                 ,?                                 ); "
        )
    }

    /**
     * Replaces facilityMaster with the facility list for rgId, following the same
     * check-then-replace order as the section sync.
     */
    fun insertSqliteFromSrvFacilityMaster(
        _ras_db: Ras_db?,
        _comId: String?,
        _clientId: String?,
        _syncPassword: String?,
        _rgId: String?
    ) {
        var httpConnect: HttpConnect
        val sqLiteManager = SQLiteManager()
        val sqlParam = arrayOf(_rgId)
        httpConnect = HttpConnect()
        // Because of the ORDER BY, rows arrive grouped by company, then by facility category, then
        // by facilityIDOrder, and are inserted in that order.
        val sourceSql =
            " SELECT        [comID]                  ,[facilityID]             ,[facilityCateID]         ,[facilityName]           ,[facilityIDOrder]        ,[officeName]             ,[place]                  ,[note]                   ,[comName]                ,[facilityCateName]       ,[facilityImage]          ,[registDate]             ,[updateDate]             ,[deleted]           FROM [dbo].[Facility_GetFacilityMasterList](@1)   ORDER BY comID, facilityCateID, facilityIDOrder "
        val sqlResult = httpConnect.http2data(_comId, _clientId, _syncPassword, sourceSql, sqlParam)

        val checkResult = httpConnect.checkSqlResult(sqlResult)
        if (checkResult != HttpConnect.SrvSqlReturn.OK) {
            Log.e("InitialManager",
                "insertSqliteFromSrvFacilityMaster#### サーバから設備一覧を取得してSQLiteにインサート ##### sqlResult=" + sqlResult)
            return
        }

        // After _id, the INSERT columns match the SELECT column order exactly, from comID to
        // deleted.
        sqLiteManager.allDeleteInsertAllClear(_ras_db!!
            , sqlResult
            , " DELETE FROM " + "facilityMaster" + " ;"
            , " INSERT INTO [facilityMaster]     (_id                        ,[comID]                  ,[facilityID]             ,[facilityCateID]         ,[facilityName]           ,[facilityIDOrder]        ,[officeName]             ,[place]                  ,[note]                   ,[comName]                ,[facilityCateName]       ,[facilityImage]          ,[registDate]             ,[updateDate]             ,[deleted])          VALUES         (null        ,?           ,?           ,?           ,?           ,?           ,?           ,?           ,?           ,?           ,?           ,?           ,?           ,?           ,?           );        "
        )
    }

    /**
     * Downloads the recommendation counts for rgId and writes them into recommendData through
     * allDeleteInsert, not the clear-all variant used for the master tables.
     */
    fun insertSqliteFromSrvRecommendDataAll(_ras_db: Ras_db?, rgId: String?, comId: String?, clientId: String?, syncPassword: String?){
        val httpConnect = HttpConnect()
        val sqLiteManager = SQLiteManager()

        // TOP 30 with ORDER BY recommendCount DESC keeps only the 30 highest counts; for example,
        // a server with 50 rows for rgId yields just its top 30.
        var sourceSql =
        "SELECT TOP 30         rgId                     ,targetId                 ,recommendCount           ,deleted              FROM [dbo].[RecommendData_GetRecommendDataList](@1)    ORDER BY recommendCount DESC; "

        val sqlParam = arrayOf(rgId)
        val sqlResult = httpConnect.http2data(comId, clientId, syncPassword, sourceSql, sqlParam)

        val checkResult = httpConnect.checkSqlResult(sqlResult)
        if (checkResult != HttpConnect.SrvSqlReturn.OK) {
            Log.e("InitialManager",
                "insertSqliteFromSrvRecommendDataMailTo#### サーバからおすすめデータを取得してSQLiteにインサート ##### sqlResult=" + sqlResult)

            return
        }

        // The DELETE has four placeholders, matching the four columns per row (rgId, targetId,
        // recommendCount, deleted). Only the first two take part in the match, and the last two
        // only require non-null values. The INSERT takes the same four values.
        sqLiteManager.allDeleteInsert(_ras_db!!, sqlResult,
            "DELETE FROM recommendData    WHERE rgId = ?            AND targetId = ?        AND ? IS NOT NULL       AND ? IS NOT NULL; ",
            "INSERT INTO recommendData  ( _id                   ,rgID                 ,targetId             ,recommendCount       ,deleted              )                   VALUES     (null      ,?        ,?        ,?        ,?        );     ")
    }

    /**
     * サーバから画面表示設定を取得してSQLiteにインサートする。<br></br>
     */
    @Throws(Exception::class)
    fun insertSqliteFromSrvByComTabControl(_ras_db: Ras_db?, comId: String?, clientId: String?, syncPassword: String?
    ) {
        val sqLiteManager = SQLiteManager()
        // ByComTabControl_GetByComTabControlList is keyed only by company, so the result applies
        // to everyone in comId; ORDER BY tabOrder sets the order in which rows are inserted.
        val sqlParam = arrayOf(comId)
        val httpConnect = HttpConnect()

        val sourceSql = "SELECT [comID]        , [tabID]        , [visible]   FROM [dbo].[ByComTabControl_GetByComTabControlList](@1)   ORDER BY tabOrder "

        val sqlResult = httpConnect.http2data(comId, clientId, syncPassword, sourceSql, sqlParam
        )

        val checkResult = httpConnect.checkSqlResult(sqlResult)
        if (checkResult != HttpConnect.SrvSqlReturn.OK) {
            Log.e("InitialManager",
                "insertSqliteFromSrvByComTabControl#### サーバから画面表示設定を取得してSQLiteにインサート ##### sqlResult=" + sqlResult)
            // Unlike the master-table syncs, a bad reply here is raised to the caller as an
            // Exception instead of being silently skipped.
            throw Exception()
        }
        // The DELETE's three placeholders match the three result columns (comID, tabID, visible).
        // Only comID and tabID are used to match, and the third only has to be non-null.
        sqLiteManager.allDeleteInsert(_ras_db!!
            , sqlResult
            , "DELETE FROM byComTabControl  WHERE comID = ?      AND tabID = ?      AND ? IS NOT NULL    ; "
            , " INSERT INTO [byComTabControl]            (_id                   , [comID]              , [tabID]              , [visible])     VALUES               (null              ,?                 ,?                 ,?      );"
        )
    }

    fun insertSqliteFromSrvScheduleSelect(_ras_db: Ras_db?, rgId: String?, comId: String?, clientId: String?, syncPassword: String?, scheduleId: String?): Boolean {
        val sqLiteManager = SQLiteManager()
        val parameter = sqLiteManager.makeArgumentArray(arrayOfNulls<String>(2), rgId, scheduleId)
        return true
    }

    fun insertSqliteFromSrvMailSelect(_ras_db: Ras_db?, rgId: String?, comId: String?, clientId: String?, syncPassword: String?, mailId: String?): Boolean {
        val sqLiteManager = SQLiteManager()
        return true
    }

    /**
     * Copies empName, sectionID and profileImage for rgId from empMaster into the "loginInfo"
     * preferences. If no row matches, it returns and leaves the stored values unchanged.
     */
    fun updatePreferencesEmpInfo(context: Context, ras_db: Ras_db, rgId: String?) {
        val cursorEmpInfo = getEmpInfo(ras_db, rgId)
        if(cursorEmpInfo!!.count == 0){
            return
        }

        // Only the first row is read, so if empMaster holds several rows for the same rgId, the
        // first one returned wins.
        cursorEmpInfo.moveToFirst()
        val empName = cursorEmpInfo.getString(cursorEmpInfo.getColumnIndex("empName"))
        val sectionId = cursorEmpInfo.getString(cursorEmpInfo.getColumnIndex("sectionID"))
        val profileImage = cursorEmpInfo.getString(cursorEmpInfo.getColumnIndex("profileImage"))

        // Each value gets its own edit and a synchronous commit, so the three writes are saved one
        // after another rather than together. The sectionID column is stored under the key
        // "sectionId".
        context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit()
            .putString("empName", empName).commit()
        context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit()
            .putString("sectionId", sectionId).commit()
        context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit()
            .putString("profileImage", profileImage).commit()
    }

    /**
     * Returns an open cursor over empName, sectionID and profileImage for rgId. If the query
     * throws, it logs, closes ras_db and returns null. The caller owns the cursor.
     */
    fun getEmpInfo(ras_db: Ras_db, rgId: String?): Cursor? {
        var cursor: Cursor? = null

        try {
                cursor = ras_db.readableDatabase.
                rawQuery("SELECT    empName        ,sectionID      ,profileImage  FROM empMaster  WHERE rgId = ?  ; ", arrayOf(rgId))
        } catch (e: Exception) {
            Log.e(CLASSNAME, "##### DBのエクセプション発生（getEmpInfo） ##### e=$e")
            ras_db.close()
        }

        return cursor
    }

    /**
     * Fetches the company's screen-permission value through the scalar function
     * Auth_GetAuthScreen, using the credentials held in LoginInfo. It stores the value in
     * LoginInfo.AuthScreen and in the "authScreen" preference, and throws if the server reply is
     * not OK.
     */
    @Throws(Exception::class)
    fun getSrvAuthScreen(context: Context) {
        // サーバから画面権限を取得
        var httpConnect: HttpConnect
        val sqlParam = arrayOf(LoginInfo.ComId)
        httpConnect = HttpConnect()
        val sourceSql =" SELECT [dbo].[Auth_GetAuthScreen](@1) "

        val sqlResult = httpConnect.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sourceSql, sqlParam)

        val checkResult = httpConnect.checkSqlResult(sqlResult)
        if (checkResult != HttpConnect.SrvSqlReturn.OK) {
            Logger.e(CLASSNAME, "##### サーバから画面権限を取得(一般)を取得  ##### httpConnect.checkSqlResult(sqlResult)=" + httpConnect.checkSqlResult(sqlResult))
            throw Exception()
        }

        // Only column 0 of row 0 is used, since the query selects a single scalar. With no rows,
        // AuthScreen keeps its previous value, and that value is still written to preferences
        // below.
        val httpResult = httpConnect.httpResultSplit(sqlResult!!)
        if(httpResult.size >= 1){
            val firstRow = httpResult[0]!!

            LoginInfo.AuthScreen = firstRow[0]
        }

        context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit()
                .putString("authScreen", LoginInfo.AuthScreen).commit()
    }

    /**
     * サーバから休日一覧を取得してSQLiteにインサート
     */
    fun getSrvHolidayList(ras_db: Ras_db) {
            try {
                val httpConnect: HttpConnect
                var sourceSql = "SELECT   [holidayDate]           ,[languageId]            ,[holidayTitle]  FROM [dbo].[HolidayList_GetHolidayList]()"
                // HolidayList_GetHolidayList takes no arguments, so an empty parameter array is
                // sent.
                val httpParam = arrayOf<String?>()

                val httpResult: String?

                httpConnect = HttpConnect()

                httpResult = httpConnect.http2data(
                        LoginInfo.ComId
                        , LoginInfo.ClientId
                        , LoginInfo.SyncPassword
                        , sourceSql
                        , httpParam)

                // A null reply is treated as a network failure: the shared toastErrInternet from
                // CtlFragmentBase is shown and the local holiday table is left as it is.
                if(httpResult == null){
                    val toast = CtlFragmentBase.toastErrInternet
                    toast!!.show()
                    return
                }
                val checkResult = httpConnect.checkSqlResult(httpResult)
                // A reply that arrives but is not OK returns without a toast or a log entry.
                if(checkResult != HttpConnect.SrvSqlReturn.OK){
                    return
                }

                val sqLiteManager = SQLiteManager()
                // deleteInsert receives the DELETE for every holidayList row, an INSERT taking
                // holidayDate, languageId and holidayTitle, and an empty extra-argument array.
                sqLiteManager.deleteInsert(ras_db, httpResult,
                        " DELETE FROM " + "holidayList" + " ;",
                        " INSERT INTO [holidayList]               (_id                         ,[holidayDate]               ,[languageId]                ,[holidayTitle]              )          VALUES                 (null            ,?             ,?             ,?             );  ", arrayOf<String>())
                // ras_db is closed only on the success path. Early returns and exceptions leave it
                // open.
                ras_db.close()
            }catch (e: Exception){
                // Any exception from the request or the database write is logged and swallowed, so
                // callers cannot tell that the sync failed.
                Log.e("SideStakeholderListAdapter", "##### エクセプション発生 getSrvHolidayList() ##### e=$e")
            }

    }

    /**
     * CLASSNAME is the log tag used by getEmpInfo and getSrvAuthScreen. The other methods pass
     * their tags as literals.
     */
    companion object {
        private const val CLASSNAME = "InitialManager"
    }

}
