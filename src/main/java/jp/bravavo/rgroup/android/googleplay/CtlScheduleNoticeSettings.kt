/*
 * Screen for choosing a schedule reminder from seven rows and a two-entry target spinner, sending
 * the choice back to the calling activity. setVariables reads the starting choice from the
 * ExtraKeyParams string array. setNoticeType marks the chosen row and records its value and label,
 * and returnResult packs them into the result intent and finishes. The selection lives only in
 * _noticeType, _noticeTypeText and the spinner position. Both the close image and the back key end
 * the screen through returnResult.
 */
package jp.bravavo.rgroup.android.googleplay

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface

/**
 * Handles clicks on all seven rows and on the close image itself, dispatching on view id in
 * onClick.
 */
class CtlScheduleNoticeSettings :
    CtlActivityBase(),
    ControllerInterface,
    View.OnClickListener {

    //==================================================================================================//
    // ビュー一覧
    //--------------------------------------------------------------------------------------------------//
    private lateinit var txt_header_title: TextView //ヘッダータイトル
    private lateinit var layout_none: LinearLayout
    private lateinit var img_none: ImageView
    private lateinit var layout_fifteen_minutes_ago: LinearLayout
    private lateinit var img_fifteen_minutes_ago: ImageView
    private lateinit var layout_thirty_minutes_ago: LinearLayout
    private lateinit var img_thirty_minutes_ago: ImageView
    private lateinit var layout_one_hours_ago: LinearLayout
    private lateinit var img_one_hours_ago: ImageView
    private lateinit var layout_two_hours_ago: LinearLayout
    private lateinit var img_two_hours_ago: ImageView
    private lateinit var layout_three_hours_ago: LinearLayout
    private lateinit var img_three_hours_ago: ImageView
    private lateinit var layout_one_day_ago: LinearLayout
    private lateinit var img_one_day_ago: ImageView
    private lateinit var spi_notice_target: Spinner
    /**
     * Value of the chosen row: 0, 15, 30, 60, 120, 180 or 1440, as set in onClick; any other int
     * from the caller is stored too but marks no row.
     */
    private var _noticeType = 0
    /**
     * Label text of the chosen row, copied from its TextView; null until setNoticeType first
     * matches a known value.
     */
    private var _noticeTypeText: String? = null

    //--------------------------------------------------------------------------------------------------//
    // onCreate
    //--------------------------------------------------------------------------------------------------//
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before findViews looks up its ids, and findViews must fill the
        // lateinit fields before setVariables touches them, or an
        // UninitializedPropertyAccessException is thrown.
        setContentView(R.layout.schedule_notice_settings)
        CTLNAME = "CtlScheduleNoticeSettings"
        findViews()
        setVariables()
    }

    //--------------------------------------------------------------------------------------------------//
    // findViews
    // ビューと変数の関連付け
    //--------------------------------------------------------------------------------------------------//
    override fun findViews() {
        // 閉じるボタン
        val close = findViewById<View>(R.id.img_close) as ImageView
        close.setOnClickListener(this)

        // ヘッダータイトル
        txt_header_title = findViewById<View>(R.id.txt_header_title) as TextView
        txt_header_title.text = getString(R.string.s5269)

        // Each row layout is the click target, and its image is the check mark that setNoticeType
        // shows or hides.
        layout_none = findViewById(R.id.layout_none)
        layout_none.setOnClickListener(this)
        img_none = findViewById(R.id.img_none)
        layout_fifteen_minutes_ago = findViewById(R.id.layout_fifteen_minutes_ago)
        layout_fifteen_minutes_ago.setOnClickListener(this)
        img_fifteen_minutes_ago = findViewById(R.id.img_fifteen_minutes_ago)
        layout_thirty_minutes_ago = findViewById(R.id.layout_thirty_minutes_ago)
        layout_thirty_minutes_ago.setOnClickListener(this)
        img_thirty_minutes_ago = findViewById(R.id.img_thirty_minutes_ago)
        layout_one_hours_ago = findViewById(R.id.layout_one_hours_ago)
        layout_one_hours_ago.setOnClickListener(this)
        img_one_hours_ago = findViewById(R.id.img_one_hours_ago)
        layout_two_hours_ago = findViewById(R.id.layout_two_hours_ago)
        layout_two_hours_ago.setOnClickListener(this)
        img_two_hours_ago = findViewById(R.id.img_two_hours_ago)
        layout_three_hours_ago = findViewById(R.id.layout_three_hours_ago)
        layout_three_hours_ago.setOnClickListener(this)
        img_three_hours_ago = findViewById(R.id.img_three_hours_ago)
        layout_one_day_ago = findViewById(R.id.layout_one_day_ago)
        layout_one_day_ago.setOnClickListener(this)
        img_one_day_ago = findViewById(R.id.img_one_day_ago)

        // 通知対象Spinner
        val adapter: ArrayAdapter<String> =
            ArrayAdapter<String>(this, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Add order fixes the spinner positions: position 0 is s5195 and position 1 is s5196, and
        // both setVariables and returnResult tie position 1 to "participants".
        adapter.add(getString(R.string.s5195))
        adapter.add(getString(R.string.s5196))
        spi_notice_target = findViewById<View>(R.id.spi_notice_target) as Spinner
        spi_notice_target.setAdapter(adapter)
    }

    //--------------------------------------------------------------------------------------------------//
    // setIntent
    // Intent の変数設定処理
    //--------------------------------------------------------------------------------------------------//
    override fun setIntent() {
    }

    //--------------------------------------------------------------------------------------------------//
    // setVariables
    // 変数設定処理
    //--------------------------------------------------------------------------------------------------//
    override fun setVariables() {
        val intent: Intent = getIntent()
        // The caller must pass at least two strings; the !! throws if the extra is missing, and
        // indexing throws if the array is shorter.
        val keyParams: Array<String> = intent.getStringArrayExtra("ExtraKeyParams")!!
        var noticeType = 0
        // An empty first entry means row 0; otherwise it must parse as an int or toInt throws
        // NumberFormatException, e.g. "60" selects the one_hours_ago row.
        if (keyParams[0] != "") {
            noticeType = keyParams[0].toInt()
        }
        var spnNoticeTarget = 0
        // Only the exact text "participants" picks spinner position 1; any other string falls back
        // to position 0.
        if (keyParams[1] == "participants") {
            spnNoticeTarget = 1
        }
        setNoticeType(noticeType)
        spi_notice_target.setSelection(spnNoticeTarget)
    }

    //--------------------------------------------------------------------------------------------------//
    // getSrvInsertSqlite
    // サーバ通信からSqliteへデータを保存
    //--------------------------------------------------------------------------------------------------//
    override fun getSrvInsertSqlite() {
    }

    //--------------------------------------------------------------------------------------------------//
    // getSrvInsertSqliteAdditionalReading
    // サーバ通信からSqliteへデータを保存する処理中に追加読込処理
    //--------------------------------------------------------------------------------------------------//
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        // Returns 0, since this screen loads nothing from the server.
        return 0
    }

    //--------------------------------------------------------------------------------------------------//
    // contentsFromView
    // キーを押したときやアクティブにしたときにビューの変数を場合によってはpreferencesに保存する処理
    //--------------------------------------------------------------------------------------------------//
    override fun contentsFromView() {
    }

    //--------------------------------------------------------------------------------------------------//
    // OnClick
    //--------------------------------------------------------------------------------------------------//
    override fun onClick(v: View) {
        val id = v.id
        // Each row passes its fixed value to setNoticeType; clicks from other views fall through
        // to the empty else.
        when (id) {
            R.id.img_close -> returnResult()
            R.id.layout_none -> setNoticeType(0)
            R.id.layout_fifteen_minutes_ago -> setNoticeType(15)
            R.id.layout_thirty_minutes_ago -> setNoticeType(30)
            R.id.layout_one_hours_ago -> setNoticeType(60)
            R.id.layout_two_hours_ago -> setNoticeType(120)
            R.id.layout_three_hours_ago -> setNoticeType(180)
            R.id.layout_one_day_ago -> setNoticeType(1440)
            else -> {
            }
        }
    }

    //--------------------------------------------------------------------------------------------------//
    // onKeyDown
    //--------------------------------------------------------------------------------------------------//
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Other keys return false without calling super, so they are reported as not handled here.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false
        }
        // Back does not simply finish: it returns the current choice as RESULT_OK, the same as the
        // close image.
        returnResult()
        return true
    }

    //--------------------------------------------------------------------------------------------------//
    // returnResult
    //--------------------------------------------------------------------------------------------------//
    private fun returnResult() {
        // Spinner position 0 becomes "myself" and every other position "participants", matching
        // what setVariables accepts back.
        val noticeTarget: String = if (spi_notice_target.getSelectedItemPosition() == 0) {
            "myself"
        } else {
            "participants"
        }
        var line: String? = _noticeTypeText
        // The target is appended to the display line only when a reminder is set. For example,
        // value 30 at position 1 gives the thirty_minutes_ago label, a comma and the s5196 text,
        // while value 0 gives the none label alone.
        if (_noticeType != 0) {
            line += ", " + spi_notice_target.getSelectedItem()
                .toString(
                )
        }
        // ResultKey1 carries the display line, ResultKey2 the value as a decimal string, and
        // ResultKey3 the target keyword.
        val intent = Intent()
        intent.putExtra("ResultKey1", line)
        intent.putExtra("ResultKey2", _noticeType.toString())
        intent.putExtra("ResultKey3", noticeTarget)
        setResult(RESULT_OK, intent)
        finish()
    }

    //--------------------------------------------------------------------------------------------------//
    // setNoticeType
    //--------------------------------------------------------------------------------------------------//
    private fun setNoticeType(noticeType: Int) {
        // All seven check images are hidden first, so at most one is visible after the when below.
        img_none.visibility = View.INVISIBLE
        img_fifteen_minutes_ago.visibility = View.INVISIBLE
        img_thirty_minutes_ago.visibility = View.INVISIBLE
        img_one_hours_ago.visibility = View.INVISIBLE
        img_two_hours_ago.visibility = View.INVISIBLE
        img_three_hours_ago.visibility = View.INVISIBLE
        img_one_day_ago.visibility = View.INVISIBLE
        // Stored before matching, so an unknown value is still kept and returned, while no image
        // shows and _noticeTypeText keeps its previous text.
        _noticeType = noticeType
        when (noticeType) {
            0 -> {
                img_none.visibility = View.VISIBLE
                val txt: TextView = findViewById(R.id.txt_none)
                // The row's own label text is copied, so the returned line follows whatever the
                // layout displays.
                _noticeTypeText = txt.text.toString()
            }
            15 -> {
                img_fifteen_minutes_ago.visibility = View.VISIBLE
                val txt: TextView = findViewById(R.id.txt_fifteen_minutes_ago)
                _noticeTypeText = txt.text.toString()
            }
            30 -> {
                img_thirty_minutes_ago.visibility = View.VISIBLE
                val txt: TextView = findViewById(R.id.txt_thirty_minutes_ago)
                _noticeTypeText = txt.text.toString()
            }
            60 -> {
                img_one_hours_ago.visibility = View.VISIBLE
                val txt: TextView = findViewById(R.id.txt_one_hours_ago)
                _noticeTypeText = txt.text.toString()
            }
            120 -> {
                img_two_hours_ago.visibility = View.VISIBLE
                val txt: TextView = findViewById(R.id.txt_two_hours_ago)
                _noticeTypeText = txt.text.toString()
            }
            180 -> {
                img_three_hours_ago.visibility = View.VISIBLE
                val txt: TextView = findViewById(R.id.txt_three_hours_ago)
                _noticeTypeText = txt.text.toString()
            }
            1440 -> {
                img_one_day_ago.visibility = View.VISIBLE
                val txt: TextView = findViewById(R.id.txt_one_day_ago)
                _noticeTypeText = txt.text.toString()
            }
            else -> {
            }
        }
    }
}
