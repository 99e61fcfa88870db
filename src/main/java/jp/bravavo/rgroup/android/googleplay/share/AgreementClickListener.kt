/*
 * Passes the clicked view's tag text to the timeline manager's agreement update whenever the view
 * is clicked.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.view.View

/**
 * 同意クリックリスナー
 * @param adapter
 */
internal class AgreementClickListener constructor(private val adapter: TimeLineManager.TimeLineAdapter): View.OnClickListener {

    override fun onClick(v: View) {
        adapter.manager.updateAgreement(v.tag.toString())
    }
}
