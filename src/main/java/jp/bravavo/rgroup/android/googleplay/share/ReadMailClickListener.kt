/*
 * Passes the clicked view's tag text to the manager's mail read-status update on each click.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.view.View

/**
 * メール既読クリックリスナー
 * @param adapter
 */
internal class ReadMailClickListener constructor(private val adapter: TimeLineManager.TimeLineAdapter): View.OnClickListener {

    override fun onClick(v: View) {
        adapter.manager.updateReadMail(v.tag.toString())
    }
}
