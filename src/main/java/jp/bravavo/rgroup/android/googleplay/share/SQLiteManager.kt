/*
 * Stores rows that arrive as one server result string into a local SQLite database and returns
 * those rows. The three insert methods split the string into rows of bind arguments with
 * HttpConnect.httpResultSplit and run the given DELETE and INSERT statements in one transaction.
 * Every method marks the transaction successful only after all statements have run, then ends it
 * and closes the database in finally. A failing statement is printed and swallowed, so the batch
 * rolls back while the method still returns normally.
 */
package jp.bravavo.rgroup.android.googleplay.share

class SQLiteManager {

    /**
     * 各行についてDELETE→INSERTを実行し、分割した全件データを返す
     * @param: ras_db, sqlResult, mdlDelete, mdlInsert<br/>
     * @return Array<Array<String>>
     */
    fun allDeleteInsert(ras_db: Ras_db, sqlResult: String?, mdlDelete: String?, mdlInsert: String?): Array<Array<String>>?{
        // Stays null if the split fails, because the split runs inside the try; null is then
        // returned and nothing is written.
        var sqlArguments: Array<Array<String>>? = null
        var http = HttpConnect()
        val db = ras_db.writableDatabase
        db.beginTransaction()
        try {
            sqlArguments = http.httpResultSplit(sqlResult!!)

            // The same row is bound to both statements, so mdlDelete and mdlInsert must take the
            // same bind arguments in the same order.
            for (sql in sqlArguments) {
                db.execSQL(mdlDelete, sql)
                db.execSQL(mdlInsert, sql)
            }
            // Reached only when every statement succeeded; without it, endTransaction rolls
            // everything back.
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
            db.close()
        }

        // Returns the split rows even after a rollback, so a non-null result does not mean the
        // rows were stored.
        return sqlArguments
    }

    /**
     * 全件DELETE後にINSERTを実行し、分割した全件データを返す
     * @param: ras_db, sqlResult, mdlDelete, mdlInsert<br/>
     * @return Array<Array<String>>
     */
    fun allDeleteInsertAllClear(ras_db: Ras_db, sqlResult: String?, mdlDelete: String?, mdlInsert: String?): Array<Array<String>>{
        var http = HttpConnect()
        // The split runs before the database is opened and outside any try, so a failure here
        // reaches the caller with no transaction started.
        val sqlArguments: Array<Array<String>> = http.httpResultSplit(sqlResult!!)
        val db = ras_db.writableDatabase
        db.beginTransaction()

        try {
            try {
                // mdlDelete runs once with no bind arguments and clears the target before the
                // inserts; any later failure rolls back this delete as well.
                db.execSQL(mdlDelete, arrayOf<String>())
                for (sql in sqlArguments) {
                    db.execSQL(mdlInsert, sql)
                }
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } finally {
            db.endTransaction()
            db.close()
        }

        return sqlArguments
    }

    /**
     * 各種データ取得時にDELETE→INSERTを実行と同時に、全件データ取得
     * @param: ras_db, sqlResult, mdlDelete, mdlInsert, deleteArguments<br/>
     * @return Array<Array<String>>
     */
    fun deleteInsert(ras_db: Ras_db, sqlResult: String?, mdlDelete: String?, mdlInsert: String?, deleteArguments: Array<String>?): Array<Array<String>> {

        var http = HttpConnect()
        val sqlArguments: Array<Array<String>> = http.httpResultSplit(sqlResult!!)
        val db = ras_db.writableDatabase

        db.beginTransaction()
        try {

            // Unlike allDeleteInsert, the delete runs once with caller-chosen deleteArguments, and
            // then every split row is inserted.
            db.execSQL(mdlDelete, deleteArguments)
            for (sql in sqlArguments) {
                db.execSQL(mdlInsert, sql)
            }

            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
            db.close()
        }

        return sqlArguments

    }

    /**
     * データ削除
     * @param: ras_db, mdlDelete, deleteArguments<br/>
     */
    fun delete(ras_db: Ras_db, mdlDelete: String?, deleteArguments: Array<String>?) {

        val db = ras_db.writableDatabase

        db.beginTransaction()
        try {
            // Single-statement transaction; an error is printed and rolled back rather than
            // thrown.
            db.execSQL(mdlDelete, deleteArguments)
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
            db.close()
        }

    }

    /**
     * Each overload writes its n arguments into slots 0 to n-1 of the given array and returns that
     * same array. The array must have at least n slots, or an ArrayIndexOutOfBoundsException is
     * thrown, and slots beyond n keep their old values.
     */
    fun makeArgumentArray(_argumentArray: Array<String?>, _arg1: String?, _arg2: String?): Array<String?> {
        _argumentArray[0] = _arg1;_argumentArray[1] = _arg2
        return _argumentArray
    }

    fun makeArgumentArray(_argumentArray: Array<String?>, _arg1: String?, _arg2: String?, _arg3: String?): Array<String?> {
        _argumentArray[0] = _arg1;_argumentArray[1] = _arg2;_argumentArray[2] = _arg3
        return _argumentArray
    }

    fun makeArgumentArray(_argumentArray: Array<String?>, _arg1: String?, _arg2: String?, _arg3: String?, _arg4: String?): Array<String?>{
        _argumentArray[0] = _arg1;_argumentArray[1] = _arg2;_argumentArray[2] = _arg3;_argumentArray[3] = _arg4
        return _argumentArray
    }

    fun makeArgumentArray(_argumentArray: Array<String?>, _arg1: String?, _arg2: String?, _arg3: String?, _arg4: String?, _arg5: String?): Array<String?>{
        _argumentArray[0] = _arg1;_argumentArray[1] = _arg2;_argumentArray[2] = _arg3;_argumentArray[3] = _arg4;_argumentArray[4] = _arg5
        return _argumentArray
    }

    fun makeArgumentArray(_argumentArray: Array<String?>, _arg1: String?, _arg2: String?, _arg3: String?, _arg4: String?, _arg5: String?, _arg6: String?): Array<String?>{
        _argumentArray[0] = _arg1;_argumentArray[1] = _arg2;_argumentArray[2] = _arg3;_argumentArray[3] = _arg4;_argumentArray[4] = _arg5;_argumentArray[5] = _arg6
        return _argumentArray
    }
    fun makeArgumentArray(_argumentArray: Array<String?>, _arg1: String?, _arg2: String?, _arg3: String?, _arg4: String?, _arg5: String?, _arg6: String?, _arg7: String?): Array<String?>{
        _argumentArray[0] = _arg1;_argumentArray[1] = _arg2;_argumentArray[2] = _arg3;_argumentArray[3] = _arg4;_argumentArray[4] = _arg5;_argumentArray[5] = _arg6;_argumentArray[6] = _arg7
        return _argumentArray
    }
    fun makeArgumentArray(_argumentArray: Array<String?>, _arg1: String?, _arg2: String?, _arg3: String?, _arg4: String?, _arg5: String?, _arg6: String?, _arg7: String?, _arg8: String?): Array<String?>{
        _argumentArray[0] = _arg1;_argumentArray[1] = _arg2;_argumentArray[2] = _arg3;_argumentArray[3] = _arg4;_argumentArray[4] = _arg5;_argumentArray[5] = _arg6;_argumentArray[6] = _arg7;_argumentArray[7] = _arg8
        return _argumentArray
    }
}
