/*
 * Replaces the picker's manager with TargetStakeholderEmp; the screen's list, chips and returned
 * selection then come from that manager.
 */
package jp.bravavo.rgroup.android.googleplay

import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholderEmp

class CtlSelectOwnerEmpList : CtlSelectStakeholdersList() {
    override fun setFieldValue() {
        targetManager = TargetStakeholderEmp(applicationContext)
    }
}
