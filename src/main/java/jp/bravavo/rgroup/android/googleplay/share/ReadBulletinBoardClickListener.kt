/*
 * Passes the clicked view's tag text to the manager's bulletin board read-status update on each
 * click.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.view.View

/**
 * 掲示板既読クリックリスナー
 * @param adapter
 */
internal class ReadBulletinBoardClickListener constructor(private val adapter: TimeLineManager.TimeLineAdapter): View.OnClickListener {

    override fun onClick(v: View) {
        adapter.manager.updateReadBulletinBoard(v.tag.toString())
    }
}
