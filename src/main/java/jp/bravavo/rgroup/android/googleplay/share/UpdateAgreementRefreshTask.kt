/*
 * Rebuilds the timeline of the given task's manager when run.
 */
package jp.bravavo.rgroup.android.googleplay.share

/**
 * 同意時の更新
 * @param task
 */
private class UpdateAgreementRefreshTask constructor(private val task: UpdateAgreementTask): Runnable {

			override fun run() {
				task.timeLineManager.createTimeLine()
			}
		}
