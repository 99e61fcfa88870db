package jp.bravavo.rgroup.android.googleplay

private class CtlSelectStakeholderListSrvInsertSqliteRunnable(owner: Any) : Runnable {
    override fun run() {}
}
