/*
 * Holds the "all" kind constant and the SQL for recommendation data. A server query returns at
 * most 30 rows, highest recommendCount first. Local delete and insert statements store those rows
 * under the same four columns.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * 推奨データテーブル
 */

interface MdlRecommendData : MdlBase {

    /**
     * deleteRecommendData has four placeholders, matching insertRecommendData's order of rgId,
     * targetId, recommendCount and deleted. Only the first two select the row; if either trailing
     * value is null, the WHERE is false and no row is removed.
     */
    companion object {

        // 推奨種類：全て（画面）
        const val RECOMMENDKINDID_ALL = "all"

        // 自分が推奨したデータ一覧をセリサーバーから取得する
        const val srvGetRecommendData: String =
                "SELECT TOP 30         rgId                     " +
                        ",targetId                 " +
                        ",recommendCount           " +
                        ",deleted              " +
                        "FROM [dbo].[RecommendData_GetRecommendDataList](@1)    "  +
                        "ORDER BY recommendCount DESC; "

        // データを削除する
        const val deleteRecommendData: String =
        "DELETE FROM recommendData    " +
                "WHERE rgId = ?            " +
                "AND targetId = ?        " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL; "

        // データを登録する
        const val insertRecommendData: String =
        "INSERT INTO recommendData  " +
                "( _id                   " +
                ",rgID                 " +
                ",targetId             " +
                ",recommendCount       " +
                ",deleted              " +
                ")                   VALUES     " +
                "(null      " +
                ",?        " +
                ",?        " +
                ",?        " +
                ",?        " +
                ");     "
    }
}
