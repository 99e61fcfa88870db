/*
 * Asks for confirmation before deleting a notice; only the positive button calls the adapter's
 * delete, with the first two fields of the clicked view's tag.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.view.View
import androidx.appcompat.app.AlertDialog
import jp.bravavo.rgroup.android.googleplay.R

/**
 * 連絡事項削除リスナー
 * @param adapter
 */
internal class DeleteNotifyClickListener constructor(private val adapter: TimeLineManager.TimeLineAdapter): View.OnClickListener {

    override fun onClick(v: View) {
        // The tag must hold at least two comma-separated fields, since indexes 0 and 1 are both
        // read.
        val keyWords = v.tag.toString().split(",").toTypedArray()
        AlertDialog.Builder(adapter.manager._context)
            .setTitle(adapter.manager._context.getString(R.string.s5133))
            .setPositiveButton(adapter.manager._context.getString(R.string.s5003)) { _, _ ->
                adapter.deleteNotifyToAll(adapter.manager._context, keyWords[0], keyWords[1])
            }
            .setNegativeButton(adapter.manager._context.getString(R.string.s5023), null)
            .show()
    }
}
