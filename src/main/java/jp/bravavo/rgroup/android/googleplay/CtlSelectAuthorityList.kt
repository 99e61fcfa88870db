/*
 * Reuses the CtlSelectStakeholdersList screen, with TargetStakeholderEmp as its target manager.
 */
package jp.bravavo.rgroup.android.googleplay

import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholderEmp

class CtlSelectAuthorityList : CtlSelectStakeholdersList() {

    // 対象マネージャーなどのフィールド値をセット
    override fun setFieldValue() {
        targetManager = TargetStakeholderEmp(applicationContext)
    }
}
