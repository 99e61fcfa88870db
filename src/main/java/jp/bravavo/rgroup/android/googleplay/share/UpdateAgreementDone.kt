/*
 * Posted by UpdateAgreementTask on success; it calls createTimeLine on that task's
 * TimeLineManager.
 */
package jp.bravavo.rgroup.android.googleplay.share

/**
 * スケジュール参加のDB更新完了後、TimeLine表示更新処理
 */
class UpdateAgreementDone(private val task: UpdateAgreementTask) : Runnable {
    override fun run() {
        task.timeLineManager.createTimeLine()
    }
}
