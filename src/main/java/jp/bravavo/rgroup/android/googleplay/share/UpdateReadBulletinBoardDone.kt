/*
 * Posted by UpdateReadBulletinBoardTask on success; it calls createTimeLine on that task's
 * TimeLineManager.
 */
package jp.bravavo.rgroup.android.googleplay.share

/**
 * 掲示板既読のDB更新完了後、TimeLine表示更新処理
 */
class UpdateReadBulletinBoardDone(
        private val task:UpdateReadBulletinBoardTask): Runnable{
    override fun run() {
        task.timeLineManager.createTimeLine()
    }
}
