/*
 * Lets the user change the members a single shared file is shared with, and saves the change to
 * the server. It reuses the stakeholder picker from its base class and adds a close button and a
 * create button. It reads the group id and file id from the launching intent. Pressing create
 * sends one batched request that upserts the sharing with the chosen members and then reads the
 * sharing row back. On success the members and names from that row are returned with RESULT_OK,
 * while close and back return RESULT_CANCELED.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholder
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholderManager

class CtlSelectMembersList : CtlSelectStakeholdersList() {
    private lateinit var imb_close: ImageView
    private lateinit var txt_create: TextView
    /**
     * Group id and file id come from the second and third entries of ExtraKeyParams in
     * setVariables, and registMembers requires both with !!.
     */
    var _rgId: String? = null
    var _fileId: String? = null
    private var _chatGroupId: String? = null
    /**
     * Filled from columns 7 and 8 of the first row read back after saving; the names are what this
     * screen returns under RESULT_KEY_NAMES.
     */
    var _authorityRgIds: String? = null
    var _authorityEnpNames: String? = null

    override fun findViews() {
        super.findViews()
        imb_close = findViewById(R.id.img_close) // 閉じる
        imb_close.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_clear_black_24dp, null))
        // Because this class overrides onClick, the close button cancels here instead of returning
        // the selection as the base class does.
        imb_close.setOnClickListener(this)
        txt_create = findViewById(R.id.txt_create) // メンバ更新
        txt_create.visibility = View.VISIBLE
        txt_create.setOnClickListener(this)
    }

    override fun setVariables() {
        CTLNAME = "CtlSelectMembersList"
        val intent = getIntent()
        // ExtraKeyParams must hold at least three entries (hint text, group id, file id); a
        // missing array fails on !! and a shorter one throws on indexing.
        val keyParams = intent.getStringArrayExtra("ExtraKeyParams")!!;
        _viewText = keyParams[0]
        _rgId = keyParams[1]; _fileId = keyParams[2];
        cv_contacts.editText.hint = _viewText
        // Unlike the base class, the initial selection is cast as non-null, so the caller must
        // always supply EXTRA_KEY_VALUES.
        val keyValues = intent.getSerializableExtra(EXTRA_KEY_VALUES) as ArrayList<TargetStakeholder>

        targetManager.setSelectedTargetStakeholderListToChipsFirst(keyValues)
    }

    override fun setFieldValue () {
        targetManager = TargetStakeholderManager(getApplicationContext())
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.img_close -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            R.id.txt_create -> {
                registMembers()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back cancels like the close button, and the edited selection is discarded.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        return false
    }

    var sqlResult: String? = null
    var tsList: ArrayList<TargetStakeholder>? = null

    private fun registMembers() {
        // アイコン表示
        val ctlLoading = CtlLoading(this)
        ctlLoading.show()
        // The selection is formatted on the UI thread before the worker starts, so chip edits made
        // while saving do not change what is sent.
        val authority = targetManager.targetStakeholderSendFormat()
        val httpConnect = HttpConnect()
        val handler = Handler(Looper.getMainLooper())
        Thread(object : Runnable {
            override fun run() {
                val csvManager = CsvManager()
                // Cleared so that the main-thread check below sees only this call's response.
                sqlResult = null
                try {
                    // Eight-parameter upsert: group id, file id and the formatted selection fill
                    // the first, second and fourth slots, and the rest are sent empty.
                    var sql = csvManager.createCsvCustom(
                        """EXECUTE [dbo].[upsert_FileSharing] @1, @2, @3, @4, @5, @6, @7, @8 """,
                        _rgId!!, _fileId!!, ""
                        , authority, ""
                        , ""
                        , ""
                        , "")
                    arrayOf(
                        """ SELECT                      rgId                    ,comID                   ,fileID                  ,empName                 ,shareLevel              ,isDeletable             ,isEditable              ,authorityRgIds          ,authorityEmpNames       ,fileName                ,fileSize                ,mimeType                ,comment                 ,registDate              ,updateDate              ,deleted            FROM [dbo].[FileSharing_GetFileSharing](@1, @2, @3) """,
                        LoginInfo.RgId!!, _rgId!!, _fileId!!
                    ).also {
                        // Both statements go in one request, with the upsert first, so the read
                        // that follows returns the updated sharing.
                        sql += "\n" + csvManager.createCsv(it) + "\n"
                    }
                    sqlResult = httpConnect.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sql)
                    if (httpConnect.checkSqlResult(sqlResult) == HttpConnect.SrvSqlReturn.OK) {
                        // Only the first row is used, and its columns follow the SELECT order:
                        // index 0 is rgId, 3 is empName, 7 is authorityRgIds and 8 is
                        // authorityEmpNames.
                        httpConnect.httpResultSplit(sqlResult!!)[0]!!.also {
                            _authorityRgIds = it[7]
                            _authorityEnpNames = it[8]
                            // The stored group ids are turned back into stakeholder objects that
                            // are returned to the caller.
                            tsList = TargetStakeholderManager.convertRgIdsToTargetStakeholderList(getApplicationContext(), _authorityRgIds!!)
                        }
                    } else {
                        toastErr!!.show()
                        Log.e(CTLNAME, "#### registMembers() サーバ側でエラー発生 ##### sqlResult=$sqlResult")
                    }
                } catch (e: Exception) {
                    Log.e(CTLNAME, "#### registMembers() エラー発生 ##### e=$e")
                } finally {
                    // Runs whether the request succeeded, failed or threw, so the loading icon is
                    // closed in every case.
                    ctlLoading.close() // アイコン非表示
                }
                handler.post(object : Runnable {
                    override fun run() {
                        // The result is checked again on the main thread, and on any failure the
                        // screen stays open so the user can retry.
                        if (httpConnect.checkSqlResult(sqlResult) != HttpConnect.SrvSqlReturn.OK) return;
                        val intent = Intent();
                        intent.putExtra(RESULT_KEY_VALUES, tsList)
                        intent.putExtra(RESULT_KEY_NAMES, _authorityEnpNames)
                        setResult(Activity.RESULT_OK, intent) // 戻る始めの画面の onActivityResult を呼ぶ
                        finish();
                    }
                })
            }
        }).start()
    }

}
