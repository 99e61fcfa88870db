/*
 * Posted by UpdateReadNotifyToAllTask on success; it calls createTimeLine on that task's
 * TimeLineManager.
 */
package jp.bravavo.rgroup.android.googleplay.share

/**
 * TimeLine更新完了処理
 */
class UpdateReadNotifyToAllDone(
        private val task: UpdateReadNotifyToAllTask) : Runnable{
    override fun run() {
        task.timeLineManager.createTimeLine()
    }
}
