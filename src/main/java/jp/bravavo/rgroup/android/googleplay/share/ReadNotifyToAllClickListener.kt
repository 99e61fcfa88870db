/*
 * Passes the clicked view's tag text to the manager's notice read-status update on each click.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.view.View

/**
 * 連絡事項既読クリックリスナー
 * @param adapter
 */
internal class ReadNotifyToAllClickListener constructor(private val adapter: TimeLineManager.TimeLineAdapter): View.OnClickListener {

    override fun onClick(v: View) {
        adapter.manager.updateReadNotifyToAll(v.tag.toString())
    }
}
