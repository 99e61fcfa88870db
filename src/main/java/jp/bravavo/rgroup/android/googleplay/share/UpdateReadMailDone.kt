/*
 * Posted by UpdateReadMailTask on success; it calls createTimeLine on that task's TimeLineManager.
 */
package jp.bravavo.rgroup.android.googleplay.share

/**
 * メール既読のDB更新完了後、TimeLine表示更新処理
 */
class UpdateReadMailDone(
        private val task:UpdateReadMailTask): Runnable{
    override fun run() {
        task.timeLineManager.createTimeLine()
    }
}
