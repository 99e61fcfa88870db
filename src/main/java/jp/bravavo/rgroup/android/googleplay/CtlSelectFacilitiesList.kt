/*
 * Reuses the CtlSelectStakeholdersList screen, with TargetStakeholderFacility as its target
 * manager and its own header icon.
 */
package jp.bravavo.rgroup.android.googleplay

import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholderFacility

class CtlSelectFacilitiesList : CtlSelectStakeholdersList() {

    // 対象マネージャーなどのフィールド値をセット
    override fun setFieldValue() {
        targetManager = TargetStakeholderFacility(applicationContext)
    }

    // 画面項目関連の処理
    override fun findViews() {

        // ヘッダー周辺
        img_icon = findViewById(R.id.img_icon)
        // Set before super.findViews() runs, so the base view setup runs after the icon is in
        // place.
        img_icon!!.setImageResource(R.drawable.icon_sche04)  //　ヘッダーイメージのセット
        super.findViews()

    }

}
