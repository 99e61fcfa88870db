/*
 * Shows a searchable list of employees, and also facilities when the caller allows it, read from
 * the local SQLite master, and returns the tapped row to the caller. onCreate wires the views,
 * opens Ras_db and attaches an empty cursor adapter, shows the local rows, then starts the server
 * update on a background thread. Each keystroke in the search box stores the text and re-runs the
 * query, which swaps the adapter's cursor. A row tap copies that row's columns into a RESULT_OK
 * Intent and finishes. onDestroy releases the cursor before closing the database.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CursorAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import jp.bravavo.rgroup.android.googleplay.model.MdlEmpMaster
import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholderManager

/**
 * 表示対象の選択画面（社員１人または設備１つ）
 *
 * 複数選択の CtlSelectStakeholdersList と違い、行をタップした対象をすぐに返して閉じる。
 * ExtraKeyType : CtlMain.RgFunction.SCHEDULE_LIST.text → 社員と設備（スケジュール一覧）
 *                CtlMain.RgFunction.SHIFT_LIST.text    → 自社の社員のみ（シフト一覧）
 * 結果(RESULT_OK) : ResultKey1 対象ID, ResultKey2 会社ID, ResultKey3 名前, ResultKey4 画像ファイル名,
 *                   ResultKey5 isSameCom, ResultKey6 対象タイプ("rgId" / "facilityId"),
 *                   ExtraKeyType 呼び出し時の値
 */
class CtlSelectStakeholderList : CtlActivityBase(), ControllerInterface, AdapterView.OnItemClickListener {

    private lateinit var txt_header_title: TextView
    private lateinit var edit_search: EditText
    private lateinit var list_select_stakeholder: ListView
    private var _adapter: SelectStakeholderAdapter? = null
    /**
     * Read from the intent in setVariables and sent back unchanged in the result; a missing extra
     * leaves it null.
     */
    private var _extraKeyType: String? = ""
    /**
     * Wrapped as "%text%" for the LIKE arguments, so an empty string gives "%%", which matches
     * every non-null value.
     */
    private var _inputText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_stakeholder_list)
        CTLNAME = "CtlSelectStakeholderList"
        setIntent()
        findViews()
        setVariables()
        // ローカルのマスタを表示してから、サーバーのマスタで更新する
        showViewData()
        getSrvInsertSqlite()
    }

    override fun onDestroy() {
        // The cursor is detached and closed first so that it is not left open on a database that
        // is closed on the next line.
        _adapter?.changeCursor(null)
        ras_db?.close()
        super.onDestroy()
    }

    override fun setIntent() {
    }

    override fun findViews() {
        super.setClickListenerCloseButton()
        txt_header_title = findViewById(R.id.txt_header_title)
        edit_search = findViewById(R.id.edit_search)
        edit_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                _inputText = s.toString()
                showViewData()
            }
            override fun afterTextChanged(s: Editable) {}
        })
        list_select_stakeholder = findViewById(R.id.list_select_stakeholder)
        list_select_stakeholder.onItemClickListener = this
    }

    override fun setVariables() {
        _extraKeyType = intent.getStringExtra("ExtraKeyType")
        txt_header_title.text = getString(R.string.s5124)
        // This must run before showViewData in onCreate, because showViewData dereferences ras_db
        // with !!.
        ras_db = Ras_db(this)
        // The adapter starts with no cursor; showViewData supplies the first one.
        _adapter = SelectStakeholderAdapter(this)
        list_select_stakeholder.adapter = _adapter
    }

    override fun contentsFromView() {
    }

    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0
    }

    /* SQLiteにINSERT */
    override fun getSrvInsertSqlite() {
        // Gives the background runnable a handler on the main thread, the only thread allowed to
        // touch the views.
        val handler = Handler(Looper.getMainLooper())
        Thread(CtlSelectStakeholderListSrvInsertSqliteRunnable(this, handler)).start()
    }

    // スケジュールからの呼び出しのみ設備も選べる（シフトは社員のみ）
    fun isFacilitySelectable(): Boolean {
        // Only the SHIFT_LIST value turns facilities off; a null or any other value, such as
        // SCHEDULE_LIST, keeps them selectable.
        return _extraKeyType != CtlMain.RgFunction.SHIFT_LIST.text
    }

    // 入力文字に一致する対象を表示
    fun showViewData() {
        // Stays null when the query throws, so changeCursor(null) below empties the list instead
        // of keeping stale rows.
        var c: Cursor? = null
        try {
            val db = ras_db!!.readableDatabase
            c = if (isFacilitySelectable()) {
                // The argument order must match the placeholders of the chosen MdlEmpMaster query;
                // the search pattern is passed twice in both branches.
                db.rawQuery(
                    MdlEmpMaster.getTargetInfoByEmpFacility,
                    arrayOf(LoginInfo.RgId, "%$_inputText%", "%$_inputText%")
                )
            } else {
                // 自社の社員（自分を含む）
                db.rawQuery(
                    MdlEmpMaster.getTargetInfoByName,
                    arrayOf(LoginInfo.RgId, "", LoginInfo.ComId, "%$_inputText%", "%$_inputText%")
                )
            }
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### DBのエクセプション発生 showViewData() ##### e=$e")
        }
        // 古いカーソルは閉じられる
        _adapter!!.changeCursor(c)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The cursor is null when the last query failed, and then the tap is ignored.
        val c = _adapter!!.cursor ?: return
        if (!c.moveToPosition(position)) return
        val data = Intent()
        data.putExtra("ExtraKeyType", _extraKeyType)
        data.putExtra("ResultKey1", c.getString(c.getColumnIndex("targetId")))
        data.putExtra("ResultKey2", c.getString(c.getColumnIndex("targetComId")))
        data.putExtra("ResultKey3", c.getString(c.getColumnIndex("targetName")))
        // A null image name or isSameCom is sent as an empty string; the other keys may carry
        // null.
        data.putExtra("ResultKey4", c.getString(c.getColumnIndex("imageName")) ?: "")
        data.putExtra("ResultKey5", c.getString(c.getColumnIndex("isSameCom")) ?: "")
        // The "_id" column holds the target type (compared with TargetStakeholderManager.TYPE_RGID
        // in bindView), not a numeric row ID.
        data.putExtra("ResultKey6", c.getString(c.getColumnIndex("_id")))
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    // 一覧のアダプター
    inner class SelectStakeholderAdapter(context: Context) : CursorAdapter(context, null, 0) {

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            return LayoutInflater.from(context).inflate(R.layout.select_stakeholder_list_item, parent, false)
        }

        override fun bindView(view: View, context: Context, cursor: Cursor) {
            // Any value other than TYPE_RGID is drawn as a facility.
            val targetType = cursor.getString(cursor.getColumnIndex("_id"))
            val comId = cursor.getString(cursor.getColumnIndex("targetComId")) ?: ""
            val imageName = cursor.getString(cursor.getColumnIndex("imageName"))
            val defaultImage: Int
            val url: String
            if (targetType == TargetStakeholderManager.TYPE_RGID) {
                defaultImage = R.drawable.img_man01
                // For example, a comId of " 12 " and an image name of a.jpg give ProfileImagePath
                // + "/12/a.jpg"; the trim removes padding from the stored company ID.
                url = HttpConnect.ProfileImagePath + "/" + comId.trim() + "/" + imageName
            } else {
                defaultImage = R.drawable.img_noimage02
                url = HttpConnect.FacilityImagePath + "/" + comId.trim() + "/" + imageName
            }
            val img_select_profile = view.findViewById<ImageView>(R.id.img_select_profile)
            // The default image is set first because CursorAdapter reuses row views, so a row with
            // no image would otherwise show the previous row's picture.
            img_select_profile.setImageDrawable(ResourcesCompat.getDrawable(resources, defaultImage, null))
            if (!imageName.isNullOrEmpty()) {
                try {
                    img_select_profile.tag = url
                    ImageManager().imageTasks(img_select_profile, url)
                } catch (e: Exception) {
                    // If starting the load throws, the row keeps the type's default image.
                    img_select_profile.setImageDrawable(ResourcesCompat.getDrawable(resources, defaultImage, null))
                }
            }
            view.findViewById<TextView>(R.id.txt_select_emp_name).text =
                cursor.getString(cursor.getColumnIndex("targetName"))
            view.findViewById<TextView>(R.id.txt_select_com_name).text =
                cursor.getString(cursor.getColumnIndex("comName"))
        }
    }
}
