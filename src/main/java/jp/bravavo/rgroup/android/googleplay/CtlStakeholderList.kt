/*
 * Shows the employee directory as a list, first from the local empMaster table and then again
 * after a worker thread has refreshed that table from the server. showViewData builds one query
 * from three MdlStakeholder parts, inserting a four-way LIKE filter while _searchWord is set, and
 * swaps in a new StakeholderListAdapter on each call. The search view, pull-to-refresh and the
 * server refresh all end in showViewData, which replaces ras_db and cursor every time it runs.
 * Tapping a row starts the details screen with that row's _id, through the hosting activity.
 */
package jp.bravavo.rgroup.android.googleplay

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.SimpleCursorAdapter

import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import jp.bravavo.rgroup.android.googleplay.model.MdlStakeholder
import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db

//**********************************************************************
//* 社員名簿　コントローラクラス
//**********************************************************************
class CtlStakeholderList : CtlFragmentBase(), ControllerInterface, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Built once in setIntent and reused for every tap; each tap overwrites its extras.
     */
    private var iStakeholderDetails: Intent? = null
    private var search_view_stakeholder: SearchView? = null
    private var swipe_refresh_stakeholder: SwipeRefreshLayout? = null

    /**
     * Filters the local list on company, name, kana and section; empty when no search is active.
     */
    private var _searchWord = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _rootView = inflater.inflate(R.layout.stakeholder_list, container, false)
        return _rootView
    }

    /**
     * setIntent and findViews must run before the first showViewData, which needs the list view;
     * the server refresh is started last so that local data is on screen first.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        CTLNAME = "CtlStakeholderList"

        setIntent()

        findViews()

        setVariables()

        // The local empMaster is shown first, and getSrvInsertSqlite redraws it with server data.
        showViewData()

        getSrvInsertSqlite()
    }

    override fun setIntent() {
        iStakeholderDetails = Intent(_activity, CtlStakeholderDetails::class.java)
    }

    /**
     * The views are looked up through the activity rather than through _rootView.
     */
    override fun findViews() {
        //----- 共通部品 検索 -----
        search_view_stakeholder = _activity!!.findViewById<View>(R.id.search_view_stakeholder) as SearchView
        search_view_stakeholder!!.queryHint = getString(R.string.s5031)
        search_view_stakeholder!!.setIconifiedByDefault(false)
        search_view_stakeholder!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves the SearchView's own default handling in place.
            override fun onQueryTextSubmit(query: String): Boolean {
                setSearchWord(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // The list is local, so it is filtered again on every change.
                setSearchWord(newText)
                return false
            }
        })

        // SwipeRefreshLayout
        swipe_refresh_stakeholder = _activity!!.findViewById<View>(R.id.swipe_refresh_stakeholder) as SwipeRefreshLayout
        swipe_refresh_stakeholder!!.setColorSchemeColors(Color.GRAY)
        // A pull calls onRefresh, and the spinner is stopped only by the redraw that
        // getSrvInsertSqlite posts.
        swipe_refresh_stakeholder!!.setOnRefreshListener(this)

        listView.onItemClickListener = this
    }

    override fun setVariables() {}

    override fun contentsFromView() {}

    /**
     * A word longer than 100 characters is cut; for example, a 150-character query filters on its
     * first 100. Each call redraws the list at once.
     */
    private fun setSearchWord(word: String) {
        // 検索文字は100文字まで
        _searchWord = if (word.length > 100) word.substring(0, 100) else word
        showViewData()
    }

    //----- サーバから従業員マスタを取得してSQLiteにインサート -----
    override fun getSrvInsertSqlite() {
        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            // Opens its own database on the worker thread and closes it there, separate from the
            // instance that showViewData opens and closes.
            val ras_db = Ras_db(_activity)
            try {
                // Errors are only logged; the redraw below is still posted, so the refresh spinner
                // always stops and the local data stays on screen.
                InitialManager().insertSqliteFromSrvEmpMaster(ras_db, LoginInfo.RgId, LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword)
            } catch (e: Exception) {
                Log.e(CTLNAME, "Runnable##### エクセプション発生（サーバから社員名簿取得） ##### e=$e")
            } finally {
                ras_db.close()
            }
            handler.post {
                try {
                    // Only a pull-to-refresh has set the spinner running; the first load reaches
                    // this post without it.
                    if (swipe_refresh_stakeholder!!.isRefreshing) {
                        swipe_refresh_stakeholder!!.isRefreshing = false
                    }
                    showViewData()
                } catch (e: Exception) {
                    Log.e(CTLNAME, "handler.post ##### エクセプション発生(SQLiteからデータを取得してListViewにバインド)  ##### e=$e")
                }
            }
        }).start()
    }

    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }

    //----- empMasterからSQLiteのデータを取得してCursorに格納 -----
    private fun stakeholderList(): Cursor? {
        var cursor: Cursor? = null
        try {
            // Both leading arguments are the own rgId: recommend counts given by this user, and
            // the user left out of the list.
            var sqlStr = MdlStakeholder.getStakeholderList1
            // Without a search, the query is parts 1 and 3 with two parameters.
            var sqlParaArray = arrayOf(LoginInfo.RgId, LoginInfo.RgId)
            if (_searchWord != "") {
                // With a search, part 2 is added between them and the pattern is bound four times;
                // for example, "営" becomes "%営%" for each of the four columns, giving six
                // parameters.
                val like = "%$_searchWord%"
                sqlStr += MdlStakeholder.getStakeholderList2
                sqlParaArray = arrayOf(LoginInfo.RgId, LoginInfo.RgId, like, like, like, like)
            }
            sqlStr += MdlStakeholder.getStakeholderList3
            cursor = ras_db!!.getReadableDatabase().rawQuery(sqlStr, sqlParaArray)
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生 stakeholderList() ##### e=$e")
        }
        return cursor
    }

    //画面表示************************************************
    fun showViewData() {
        // Opens a fresh Ras_db for this query and closes it after the new adapter holds the new
        // cursor.
        val oldCursor = cursor
        ras_db = Ras_db(_activity)
        cursor = stakeholderList()
        setListAdapter(
            StakeholderListAdapter(_activity!!, R.layout.stakeholder_list_item, cursor, FROM, TO)
        )
        // The previous cursor is released once the new adapter is in place.
        oldCursor?.close()
        ras_db!!.close()
    }

    /**
     * Binds names through FROM/TO and loads each row's profile image.
     */
    inner class StakeholderListAdapter(
        private val mContext: Context,
        layout: Int,
        c: Cursor?,
        from: Array<String>,
        to: IntArray
    ) : SimpleCursorAdapter(mContext, layout, c, from, to, 0) {
        /**
         * Inside the adapter, cursor is the adapter's own cursor, which super.getView has already
         * moved to this position, so the columns below belong to this row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val comId = cursor.getString(cursor.getColumnIndexOrThrow("comID"))
            val imageName = cursor.getString(cursor.getColumnIndexOrThrow("profileImage"))
            val img_stakeholder_profile = view.findViewById<ImageView>(R.id.img_stakeholder_profile)
            // A null or empty profileImage gives the default picture and clears the tag, so a
            // reused view carries no earlier row's URL.
            if (imageName == null || imageName.length <= 0) {
                img_stakeholder_profile.setTag(null)
                img_stakeholder_profile.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.img_man01, null))
            } else {
                // The company id is trimmed before it goes into the URL; for example, "0001 " and
                // "a.png" give ProfileImagePath + "/0001/a.png".
                val imageURLString = HttpConnect.ProfileImagePath + "/" + comId.trim { it <= ' ' } + "/" + imageName
                try {
                    img_stakeholder_profile.setTag(imageURLString)
                    ImageManager().imageTasks(img_stakeholder_profile, imageURLString)
                } catch (e: Exception) {
                    // If the loader throws, the row falls back to the default picture.
                    img_stakeholder_profile.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.img_man01, null))
                }
            }
            return view
        }
    }

    //Click*****************************************************
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Only the row layout responds; a click from any other view id is ignored.
        when (view.id) {
            R.id.layout_stakeholder_list_item ->
                try {
                    // The shared cursor is moved to the tapped row before its _id is read.
                    cursor!!.moveToPosition(position)
                    // CtlStakeholderDetails reads the target rgId as the first ExtraKeyParams entry.
                    val sqlParaArray = arrayOf(cursor!!.getString(cursor!!.getColumnIndexOrThrow("_id")))

                    iStakeholderDetails!!.putExtra("ExtraKeyType", CtlMain.RgFunction.STAKEHOLDER_LIST.text)
                    iStakeholderDetails!!.putExtra("ExtraKeyParams", sqlParaArray)
                    // Started through the hosting activity, so the result goes to that activity
                    // with STAKEHOLDER_LIST.id as the request code.
                    _activity!!.startActivityForResult(iStakeholderDetails, CtlMain.RgFunction.STAKEHOLDER_LIST.id)
                } catch (e: Exception) {
                    Log.e(CTLNAME, "e=$e")
                }
        }
    }

    //----- リスナー（スワイプ） -----
    override fun onRefresh() {
        // Reloads the server data; the redraw that follows stops the spinner.
        getSrvInsertSqlite()
    }

    companion object {
        /**
         * FROM and TO pair by position: empName goes to the name text, comName to the company text
         * and sectionName to the section text.
         */
        private val FROM = arrayOf(
            "empName",
            "comName",
            "sectionName"
        )
        private val TO = intArrayOf(
            R.id.txt_stakeholder_emp_name,
            R.id.txt_stakeholder_com_name,
            R.id.txt_stakeholder_section_name
        )
    }
}
