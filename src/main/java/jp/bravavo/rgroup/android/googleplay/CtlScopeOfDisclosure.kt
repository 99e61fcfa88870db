/*
 * Shows the people and companies an item is disclosed to, where the item is named by the first
 * value of the ExtraKeyParams intent extra. onCreate reads that id into _id, binds the views and
 * shows the list, which starts out empty. It then starts a worker thread that queries the server
 * with _id and rebuilds _stakeholders from the result rows. The worker then posts back to the main
 * thread so showViewData rebinds the list. Each row shows a profile or company image (with a
 * fallback drawable), a name and a company name.
 */
package jp.bravavo.rgroup.android.googleplay

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo

class CtlScopeOfDisclosure : CtlActivityBase(), ControllerInterface {

    private lateinit var txt_header_title: TextView     // ヘッダーのテキスト
    private lateinit var list: ListView
    private lateinit var empty: ProgressBar
    private lateinit var txt_title_name: TextView
    private lateinit var btn_add_stakeholder: FloatingActionButton

    /**
     * The worker thread replaces this list; the main thread reads it only in showViewData, which
     * runs after the worker's post. It starts empty so the first bind has something to show.
     */
    var _stakeholders = ArrayList<ScopeOfDisclosureStakeholder>()
    private var _checkList: BooleanArray? = null
    /**
     * Set in setVariables. It must be set before getSrvInsertSqlite starts, because the worker
     * thread reads it as the query parameter.
     */
    lateinit var _id:String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rg_scope_of_disclosure)
        CTLNAME = "CtlScopeOfDisclosure"

        // Must be set before findViews, which dereferences _activity with !!.
        _activity = this@CtlScopeOfDisclosure

        // インテントにより画面項目や適用する変数（スレッド間でパラメータ受渡の場合はグローバル変数）を設定
        setIntent()

        findViews()  // 画面項目関連の処理

        setVariables()  // 画面の変数に初期値を設定

        // This first call binds an empty list and hides the progress bar at once, before any
        // server data arrives.
        showViewData()  // 取得したデータを画面に反映させる

        // Returns at once; the rows appear later through the handler post in getSrvInsertSqlite.
        getSrvInsertSqlite()

    }

    override fun setIntent() {
    }

    override fun findViews() {

        super.setClickListenerCloseButton()

        txt_header_title = findViewById(R.id.txt_header_title)
        txt_header_title.text = getString(R.string.s5228)

        list = findViewById(android.R.id.list)
        empty = findViewById(android.R.id.empty)
        txt_title_name = findViewById(R.id.txt_title_name)

        btn_add_stakeholder = _activity!!.findViewById(R.id.btn_add_stakeholder)
        btn_add_stakeholder.tag = "add"
    }

    override fun setVariables() {
        // ＜重要＞WEBサービス先から返ってきたデータをセットするスレッドが存在するため、WEBサービスのパラメータはグローバル変数を参照すること！
        // 使用パラメータのセット
        getIntent().getStringExtra("ExtraKeyType")
        // Throws if the extra is missing (!!) or if the array is empty (index 0).
        val par_params = intent.getStringArrayExtra("ExtraKeyParams")!!
        _id = par_params[0]

    }

    override fun contentsFromView() {
    }

    override fun getSrvInsertSqlite() {

        // Bound to the main looper, so anything posted to it runs on the UI thread, where the
        // ListView may be touched.
        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {

            try {

                // サーバから情報を取得
                val cnSrv: HttpConnect = HttpConnect()
                // パラメータセット（グローバル変数を参照）
                val params = arrayOf<String?>(
                        _id
                )

                // The query takes _id as its single parameter. It returns six columns per row, in
                // the order the loop below reads them by index 0 to 5.
                val objSrv = cnSrv.http2data(
                        LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword,
                        "SELECT                           [targetType]            ,[targetComId]           ,[targetId]              ,[comName]               ,[targetName]            ,[fileName]          FROM [dbo].[BulletinBoard_GetAuthorityList](@1) ",
                        params
                )

                // On any result other than OK, _stakeholders keeps its previous contents.
                if (cnSrv.checkSqlResult(objSrv) == HttpConnect.SrvSqlReturn.OK) {

                    // ＜WEBサービス成功の場合＞
                    // 配列にWEBサービスの結果をセット
                    val aryMainSrv = cnSrv.httpResultSplit(objSrv!!)

                    // A new list replaces the old one, so fetching again does not append
                    // duplicates.
                    _stakeholders = ArrayList()
                    for (idx in aryMainSrv.indices) {
                        var item: ScopeOfDisclosureStakeholder = ScopeOfDisclosureStakeholder()
                        var dataSet = aryMainSrv[idx]!!
                        item.targetType = dataSet[0]
                        item.targetComId = dataSet[1]
                        item.targetId = dataSet[2]
                        item.comName = dataSet[3]
                        item.targetName = dataSet[4]
                        item.fileName = dataSet[5]
                        _stakeholders.add(item)
                    }
                } else {

                    // ＜WEBサービス失敗の場合＞
                    toastErrInternet!!.show()
                }

            } catch (e: Exception) {
                Log.e(CTLNAME,"##### エクセプション発生（サーバからデータ取得） ##### e=$e")
            }

            // Posted whether the fetch succeeded, failed or threw. The list is then rebound with
            // whatever _stakeholders holds at that moment.
            handler.post(Runnable {
                try {
                    // データを画面に反映・表示
                    showViewData()
                } catch (e: Exception) {
                    Log.e(CTLNAME,"##### エクセプション発生（データを画面に反映） ##### e=$e")
                }
            })
        }).start()
    }

    /**
     * Always 0, because this screen does no incremental loading.
     */
    override fun getSrvInsertSqliteAdditionalReading():Int {
        // 追加読み込みの場合の戻り値を返す
        return 0
    }

    fun showViewData() {

        // A new adapter is built on each call over the current _stakeholders, so rebinding picks
        // up a replaced list.
        var adapter: StakeholderAdapter = StakeholderAdapter(_activity!!, 0, _stakeholders)

        list.adapter = adapter
        // 空表示を非表示にする
        empty.visibility = View.GONE
    }

    /**
     * Passes 0 as the resource id because getView inflates select_stakeholder_list_item itself.
     */
    inner class StakeholderAdapter(innerContext: Context, id: Int, stakeholders: ArrayList<ScopeOfDisclosureStakeholder>) : ArrayAdapter<ScopeOfDisclosureStakeholder?>(innerContext, id, stakeholders) {
        private val layoutInflater: LayoutInflater

        init {
            layoutInflater = innerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // Recycled rows are reused; inflation happens only when there is no view to recycle.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.select_stakeholder_list_item, parent, false)
            }
            var item:ScopeOfDisclosureStakeholder = getItem(position) as ScopeOfDisclosureStakeholder
            var imgEmp = convertView!!.findViewById(R.id.img_select_profile) as ImageView

            // 基準パスと画像のファイル拡張子を設定
            var imagePath:String
            var noImage:Drawable?

            // 画像がないときの画像を設定する
            // 画像のパスを生成
            if (item.targetType == "rgId") {
                imagePath = HttpConnect.ProfileImagePath
                noImage = ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null)
            } else {
                imagePath = HttpConnect.ComImagePath
                noImage = ResourcesCompat.getDrawable(resources, R.drawable.img_noimage03_01, null)
            }
            // The fallback is set first so a recycled row does not keep showing the previous row's
            // image while the new one loads.
            imgEmp.setImageDrawable(noImage)
            // For example, targetComId "12" and fileName "a.png" on an rgId row give
            // ProfileImagePath + "/12/a.png".
            imagePath += "/" + item.targetComId + "/" + item.fileName

            var filename = item.fileName
            // Only a non-null, non-empty file name starts an asynchronous load. In every other
            // case the fallback stays.
            if (filename != null) {
                if (filename!!.length > 0) {
                    try {
                        // The tag holds the requested path and is set before the load starts.
                        imgEmp.tag = imagePath
                        // 画像の非同期処理（画像処理非同期クラスの呼び出し）
                        ImageManager().imageTasks(imgEmp, imagePath)
                    } catch (e: Exception) {
                        // 画像がないときの画像を表示
                        imgEmp.setImageDrawable(noImage)
                    }
                } else {
                    // 画像がないときの画像を表示
                    imgEmp.setImageDrawable(noImage)
                }
            } else {
                // 画像がないときの画像を表示
                imgEmp.setImageDrawable(noImage)
            }

            // 名前の表示
            var title = item.targetName
            // Company rows show a fixed string resource instead of targetName.
            if (item.targetType == "comId") {
                title = getString(R.string.s5167)
            }
            // 表示させるテキストを設定する
            var txt = convertView!!.findViewById(R.id.txt_select_emp_name) as TextView
            txt.text = title
            // 表示させるテキストを設定する
            var txt_com = convertView!!.findViewById(R.id.txt_select_com_name) as TextView
            txt_com.text = item.comName

            return convertView
        }
    }

    /**
     * Holds one result row. The server columns map one to one onto these fields.
     */
    inner class ScopeOfDisclosureStakeholder{

        // 対象タイプ（アカウント:rgId、会社:comId）
        var targetType: String? = null
        // 会社コード
        var targetComId: String? = null
        // targetTypeが会社の場合は会社コード、個人の場合は会員番号
        var targetId: String? = null
        // 会社名
        var comName: String? = null
        // 名前
        var targetName: String? = null
        // 画像ファイル名
        var fileName: String? = null

    }
}
