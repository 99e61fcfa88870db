/*
 * Shows a single-choice list of schedule colors and returns the tapped one to the calling
 * Activity. onCreate sets the layout, then findViews builds the ScheduleColor items from
 * ScheduleColorManager and attaches SelectColorAdapter. setVariables reads that adapter to check
 * the caller's current color, so it must run after findViews. A tap in onItemClick puts the color
 * ID and color code into the result Intent and finishes with RESULT_OK.
 */
package jp.bravavo.rgroup.android.googleplay

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import android.content.Context

import androidx.core.content.res.ResourcesCompat

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ScheduleColorManager

class CtlScheduleColorSettings : CtlActivityBase(), ControllerInterface, AdapterView.OnItemClickListener {
    /* メンバ変数 */
    // ヘッダ
    private var txt_header_title: TextView? = null

    // 色選択状態エリア
    private var list_select_color: ListView? = null

    /**
     * スケジュール色設定画面
     *
     * @param savedInstanceState
     * 状態保存用のクラス
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 画面のレイアウト設定
        setContentView(R.layout.schedule_color_settings)

        // Set before findViews and setVariables, so later log lines tagged with CTLNAME name this
        // screen.
        CTLNAME = "CtlScheduleColorSettings"
        findViews()
        // 変数の設定
        setVariables()
        // getSrvInsertSqlite is empty in this class, so this call loads nothing.
        getSrvInsertSqlite();
    }

    override fun findViews() {
        // ヘッダーの「閉じる」ボタン
        super.setClickListenerCloseButton();

        txt_header_title = findViewById(R.id.txt_header_title)
        txt_header_title!!.setText(getString(R.string.s5187))

        // 色選択状態エリア
        list_select_color = findViewById(R.id.list_select_color)
        list_select_color!!.setOnItemClickListener(this)
        var mScheduleColorManager: ScheduleColorManager? = ScheduleColorManager()

        // Names are looked up by the same three-digit IDs that key
        // ScheduleColorManager.getBackColor(), such as "001".
        val colorName = mScheduleColorManager!!.GetColorName(getResources());
        var colorlist = ArrayList<ScheduleColor>();
        val sc = ScheduleColor();
        sc.colorId = "001";
        sc.color = ScheduleColorManager.getBackColor().get(sc.colorId);
        sc.name = colorName.get("001");
        // Entry "001" is added on its own so it is always the first row.
        colorlist.add(sc);

        // IDs from "008" up to the color-table size are then added, zero-padded by %03d; e.g. a
        // size of 12 adds "008" to "012". IDs "002" to "007" are not listed, and a size below 8
        // adds nothing more.
        for (i in 8..ScheduleColorManager.getBackColor().size.toInt()) {
            var strNum: String = String.format("%03d", i);
            var sc: ScheduleColor = ScheduleColor();
            sc.colorId = strNum;
            sc.color = ScheduleColorManager.getBackColor().get(strNum);
            sc.name = colorName.get(strNum);
            colorlist.add(sc);
        }

        val adapter = SelectColorAdapter(this, colorlist)
        list_select_color!!.setAdapter(adapter)
    }

    override fun contentsFromView() {}

    override fun getSrvInsertSqlite() {
        // Do nothing
    }

    override fun getSrvInsertSqliteAdditionalReading(): Int {
        return 0;
    }

    override fun setIntent() {
        // Do nothing
    }

    override fun setVariables() {
        // 呼び出し元の色（ExtraKeyParams[0]）を選択状態で表示
        val colorId = intent.getStringArrayExtra("ExtraKeyParams")?.get(0)
        // Index of the caller's color in the adapter list, or -1 when the extra is absent or the
        // ID is not listed, in which case no row is checked.
        val position = (list_select_color!!.adapter as SelectColorAdapter).colorList.indexOfFirst { it.colorId == colorId }
        if (position >= 0) {
            // Single-choice mode must be set before setItemChecked, which has no effect in
            // CHOICE_MODE_NONE; setSelection then scrolls the row into view.
            list_select_color!!.choiceMode = ListView.CHOICE_MODE_SINGLE
            list_select_color!!.setItemChecked(position, true)
            list_select_color!!.setSelection(position)
        }
    }

    // 色選択状態エリアで使用するアダプター
    inner class SelectColorAdapter(
        var mContext: Context,
        var colorList: ArrayList<ScheduleColor>
    ) : BaseAdapter() {
        var layoutInflater: LayoutInflater?

        init {
            // The inflater is fetched once from the context and reused for every row.
            layoutInflater = mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getCount(): Int {
            return colorList.size
        }

        override fun getItem(position: Int): Any {
            return colorList[position]
        }

        override fun getItemId(position: Int): Long {
            return colorList!![position].id
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // レイアウトインフレータからビューを生成
            var convertView = convertView
            // Recycled rows are reused and only missing ones are inflated; both then get their
            // swatch and name reset below. color must be a string Color.parseColor accepts, such
            // as "#RRGGBB", or parsing throws.
            if (convertView == null) {
                convertView = layoutInflater!!.inflate(
                    R.layout.schedule_color_settings_item,
                    parent, false
                )
            }

            // A drawable taken from the resources may share state with other instances of it, so it
            // is mutated before each row sets its own fill on it.
            val frameDr = ResourcesCompat.getDrawable(
                resources,
                R.drawable.frame_blue,
                null
            )?.mutate() as GradientDrawable?

            frameDr!!.setColor(Color.parseColor(colorList!![position].color))
            val img_border: View = convertView!!.findViewById(R.id.img_color)
            img_border.background = frameDr
            val txtName: TextView = convertView.findViewById(R.id.txt_color)
            txtName.text = colorList!![position].name

            return convertView
        }
    }

    /**
     * One list row: three-digit colorId, color code as a string for Color.parseColor, and display
     * name; id is what getItemId reports.
     */
    inner class ScheduleColor {
        var id: Long = 0

        var colorId: String? = null
        var color: String? = null
        var name: String? = null
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // クリックされたアイテムを取得します。
        val listView = parent as ListView
        // getItemAtPosition returns the adapter's ScheduleColor for that row, so the cast matches
        // this list's adapter.
        val item = listView.getItemAtPosition(position) as ScheduleColor
        // 指定した順で退避
        var colorId: String? = item.colorId
        var colorCode: String? = item.color

        // ResultKey1 carries the color ID and ResultKey2 the color code, so the receiving side
        // must read these same keys.
        val data = Intent()
        // 指定した順でIntentに格納する。
        data.putExtra("ResultKey1", colorId)
        data.putExtra("ResultKey2", colorCode)
        setResult(RESULT_OK, data)
        // finish() closes the screen right after the tap, so only one color is returned per visit.
        finish()
    }
}
