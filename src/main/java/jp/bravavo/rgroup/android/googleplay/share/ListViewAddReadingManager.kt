/*
 * Drives "load more" paging for a ListView. A header or footer holding the prg_circle progress bar
 * is added, a scroll listener asks isAddlReadingPossible whether the end is reached, and
 * additionalReading fetches more rows through the callbacks off the main thread, then refreshes on
 * it. The isAddReadingPossible flag is cleared when a load starts, set again only after a full
 * batch, and mirrored by the bar's visibility; setCallbacks must run before additionalReading,
 * whose !! calls throw otherwise.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import jp.bravavo.rgroup.android.googleplay.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ListViewAddReadingManager(private val AdditionalReadingCount: Int) {
    private var _callbacks: ListViewAddReadingManagerCallbacks? = null
    var _prePositionItem = 0
    var _prePositionY = 0
    var addReadingkeyRegistDate: String? = null
    val LISTVIEW_READING_COUNT = 10
    var addReadingCount = 0
    var readRecordCount = 0
    var isAddReadingPossible = false
    @JvmName("readRecordCountOf") fun getReadRecordCount() = readRecordCount
    @JvmName("readRecordCountTo") fun setReadRecordCount(count: Int) { readRecordCount = count }
    @JvmName("addReadingkeyRegistDateOf") fun getAddReadingkeyRegistDate() = addReadingkeyRegistDate
    @JvmName("addReadingkeyRegistDateTo") fun setAddReadingkeyRegistDate(date: String?) { addReadingkeyRegistDate = date }

    interface ListViewAddReadingManagerCallbacks {
        fun getSrvInsertSqliteAdditionalReading(): Int
        fun showViewData()
    }

    fun setListViewHeaderProgressbar(activity: Activity, lv: ListView) {
        val headerView = activity.layoutInflater.inflate(R.layout.listview_header_progressbar, null)
        lv.addHeaderView(headerView)

        // The bar starts hidden and paging disabled until a first count is passed to
        // setListViewAddReadingPossible.
        setAddReadingPossible(false, lv)
    }

    fun setListViewFooter(activity: Activity, lv: ListView) {
        val footerView = activity.layoutInflater.inflate(R.layout.listview_footer, null)
        lv.addFooterView(footerView)

        setAddReadingPossible(false, lv)
    }

    //一覧のScroll位置の保存
    fun getListViewPosition(lv: ListView) {
        // An empty list has no child 0, so the earlier saved position is kept.
        if (lv.getChildAt(0) != null) {
            _prePositionItem = lv.firstVisiblePosition
            val v = lv.getChildAt(0)
            _prePositionY = v.top
        }
    }

    fun clearListViewPosition() {
        _prePositionItem = 0
        _prePositionY = 0
    }

    fun setListViewPrePosition(lv: ListView) {
        lv.setSelectionFromTop(_prePositionItem, _prePositionY)
    }

    fun setCallbacks(callbacks: ListViewAddReadingManagerCallbacks?) {
        _callbacks = callbacks
    }

    //追加読込処理
    fun additionalReading(lv: ListView) {
        // Cleared before the coroutine starts so further scroll events don't launch a second load
        // while this one runs.
        isAddReadingPossible = false
        CoroutineScope(Dispatchers.Default).launch {
            addReadingCount++
            readRecordCount = _callbacks!!.getSrvInsertSqliteAdditionalReading()

            // View work has to run on the main thread; the position is saved before showViewData
            // so it reflects the scroll before the refresh.
            withContext(Dispatchers.Main) {
                //ヘッダーのProgressbarの表示・消去
                setListViewAddReadingPossible(readRecordCount, lv)
                //一覧のScroll位置の保存
                getListViewPosition(lv)
                _callbacks!!.showViewData()

                //追加読込回数を超えた場合は追加読込不可
                if (addReadingCount >= ADDITIONAL_READING_MAX_COUNT) {
                    setAddReadingPossible(false, lv)
                }
            }
        }
    }

    //ProgressBarの表示/非表示
    fun setListViewAddReadingPossible(dataCount: Int, lv: ListView) {
        // Example: with a batch size of 10, a count of 7 hides the bar and stops paging, while
        // exactly 10 keeps it on.
        if (dataCount < AdditionalReadingCount) {
            setAddReadingPossible(false, lv)
        } else {
            setAddReadingPossible(true, lv)
        }
    }

    internal fun setAddReadingPossible(isPossible: Boolean, lv: ListView) {
        isAddReadingPossible = isPossible

        // findViewById on a ListView also searches its header and footer views, so one of the two
        // setup methods has to run first.
        val progressbar = lv.findViewById<View>(R.id.prg_circle) as ProgressBar

        if (isPossible)
            progressbar.visibility = View.VISIBLE
        else
            progressbar.visibility = View.GONE
    }

    companion object {
        val LISTVIEW_READING_COUNT = 10
        val LISTVIEW_READING_COUNT_CHAT = 30
        val ADDITIONAL_READING_MAX_COUNT = 19
    }

    //末尾までスクロールされ、追加読込が可能か判定
    fun isAddlReadingPossible(firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int): Boolean {
        // True only when the last row is on screen: first 20, visible 10, total 30 gives 30 == 30.
        return totalItemCount == firstVisibleItem + visibleItemCount && isAddReadingPossible
    }
    
}
