/*
 * Wraps a ProgressDialog as a borderless, non-cancelable loading overlay: construct it with a
 * context, then call show and later close.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable

class CtlLoading(mContext: Context) {
    var mContext: Context
    var mProgressDialog: ProgressDialog

    init {
        this.mContext = mContext

        mProgressDialog = ProgressDialog(mContext)

        // 枠線を無くす
        mProgressDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun show() {
        mProgressDialog.show()
        // Placed after show so the custom loading layout replaces the dialog's default content.
        mProgressDialog.setContentView(R.layout.loading)
        // Blocks back-button dismissal, so only close ends the overlay.
        mProgressDialog.setCancelable(false);
    }

    fun close() {
        mProgressDialog.dismiss()
    }
}
