/*
 * Shows a settings screen with a header holding the logged-in user's picture and name, above a
 * two-row list whose second row logs out. onActivityCreated sets the controller name, builds the
 * details Intent, binds the views and then fills the list. findViews must run before setList,
 * because setList dereferences the bound views with !!. setIntent must run before the header is
 * tapped, because the click handler uses that Intent. Tapping the header opens the stakeholder
 * details screen for the user's own id and waits for a result.
 */
package jp.bravavo.rgroup.android.googleplay

import android.content.Intent
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SimpleAdapter
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.VersionManager

class CtlSetting : CtlFragmentBase(), View.OnClickListener, ControllerInterface {
    // 変数
    private var iStakeholderDetails: Intent? = null
    private var layout_login_emp: LinearLayout? = null
    private var img_login_emp: ImageView? = null
    private var txt_login_emp_name: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _rootView = inflater.inflate(R.layout.setting_list, container, false)
        return _rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        CTLNAME = "CtlSetting"    // コントローラー名
        setIntent()            // 次画面遷移用のIntentを設定
        setVariables()        // 各種ローカル変数にデータをセット
        findViews()            // 画面レイアウトをフィールドと紐づける

        setList()
    }

    private fun setList(){
        // 初期データ用画像
        img_login_emp!!.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null))
        // The URL is built even when ProfileImage is null, but it is used only in the else branch,
        // where the name is non-empty; for example it is path + "/" + ComId + "/" + ProfileImage.
        val strImageUrl = HttpConnect.ProfileImagePath + "/" + LoginInfo.ComId + "/" + LoginInfo.ProfileImage
        if (LoginInfo.ProfileImage == null || LoginInfo.ProfileImage!!.length <= 0) {
            img_login_emp!!.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null))
        } else {
            try {
                img_login_emp!!.tag = strImageUrl
                ImageManager().imageTasks(img_login_emp!!, strImageUrl)
            } catch (e: Exception) {
                // If starting the load throws, the placeholder is restored instead of letting the
                // exception leave setList.
                img_login_emp!!.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null))
            }
        }
        txt_login_emp_name!!.text = LoginInfo.EmpName

        //==============================
        //// リスト表示用コンテンツ設定
        //==============================
        val items = arrayOf(this.getString(R.string.s5159), this.getString(R.string.s5098))
        // Values line up with items by index: row 0 shows the version name as its sub-text and row
        // 1 has an empty sub-text.
        val values = arrayOf(VersionManager.getVersionName(_activity!!), "")
        val il = ArrayList<Map<String, String>>()
        for (i in items.indices) {
            val item = HashMap<String, String>()
            item["main"] = items[i]
            item["sub"] = values[i]
            il.add(item)
        }

        // アダプターの作成
        val adapter = SimpleAdapter(
            _activity,
            il,
            R.layout.setting_list_item,
            arrayOf("main", "sub"),
            intArrayOf(R.id.setting_title, R.id.setting_value)
        )

        // リストビューに反映
        val lv = listView
        lv.adapter = adapter
        // アイテムをクリックしたときの処理
        lv.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>, view: View, position: Int, id: Long ->
                when (position) {
                    // Position 1 is the second row and logs out through the host activity, so this
                    // fragment must be hosted by a CtlMain; taps on position 0 do nothing.
                    1 -> {
                        (_activity as CtlMain).Logout()
                    }
                }
            }
    }

    /**
     * コントローラーがもつビューをレイアウトと紐づける
     */
    override fun findViews() {
        layout_login_emp = _activity!!.findViewById<View>(R.id.layout_login_emp) as LinearLayout

        layout_login_emp!!.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                // The single Intent from setIntent is reused, and these putExtra calls overwrite
                // the same keys on every tap.
                iStakeholderDetails!!.putExtra("ExtraKeyType", CtlMain.RgFunction.SETTING.getText())
                // The params extra is an array holding only the logged-in user's RgId.
                iStakeholderDetails!!.putExtra("ExtraKeyParams", arrayOf(LoginInfo.RgId))
                // The SETTING id is used as the request code, so the result for this launch can be
                // told apart in the activity.
                _activity!!.startActivityForResult(iStakeholderDetails, CtlMain.RgFunction.SETTING.getId())
            }
        })
        img_login_emp = _activity!!.findViewById<View>(R.id.img_login_emp) as ImageView
        txt_login_emp_name = _activity!!.findViewById<View>(R.id.txt_login_emp_name) as TextView
    }

    /**
     * コントローラーから別のアクティビティに遷移させる場合のIntentを設定する
     */
    override fun setIntent() {
        // The Intent is created here once and only filled with extras when the header is clicked.
        iStakeholderDetails = Intent(_activity, CtlStakeholderDetails::class.java)
    }

    /**
     * 次のアクティビティに渡すデータを取得する
     */
    override fun contentsFromView() {}

    /**
     * 各種変数をセットする
     */
    override fun setVariables() {}

    /**
     * サーバーデータをSQLiteに保存する
     */
    override fun getSrvInsertSqlite() {}

    /**
     * サーバーから追加データを読み込む
     */
    override fun getSrvInsertSqliteAdditionalReading(): Int {
        // Returns 0 because this screen reads no additional server data.
        return 0
    }

    /**
     * ビューの動作を定義する
     */
    override fun onClick(v: View) {
    }
}
