/*
 * Screen for sharing one file: the user picks a file, which is copied into a private temp folder
 * and uploaded at once, then chooses recipients, an access level and a comment, and createFile
 * registers the share on the server. After that it rebuilds the local fileSharing table from the
 * server's reply. onCreate runs the setup steps in a fixed order, and the size label is always
 * rebuilt from _nowSize (usage reported by the server) and _limitSize (from local comMaster).
 * _serverFileName is the state shared by the upload, the remove button and createFile; null or
 * empty means no uploaded file. Network work runs on plain threads, and results are posted back
 * through a main-looper Handler.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.doodle.android.chips.ChipsView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.DetectableKeyboardEventLayout
import jp.bravavo.rgroup.android.googleplay.share.FileManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.PermissionManager
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.SystemManager
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholderManager

/**
 * Acts as its own click listener for the file-pick row and the two access-level rows; the close
 * button, the create text and the chip field get separate listeners in findViews.
 */
class CtlFileSharingCreate : CtlActivityBase(),ControllerInterface, View.OnClickListener {

    /**
     * Size as a string, taken from the provider's SIZE column or, when that is null, from the byte
     * length of the temp copy; it is sent to the server size check and to the upsert.
     */
    var _fileSize: String? = null
    var _fileName: String? = null
    private var _fileMimeType: String? = null
    /**
     * Name returned by the upload; it is null before any upload and "" once the remove button's
     * delete thread has run, and createFile rejects both.
     */
    var _serverFileName: String? = null
    /**
     * One request code is shared by both pickers, so onActivityResult treats ACTION_OPEN_DOCUMENT
     * and ACTION_GET_CONTENT results alike.
     */
    private val Request_File = 1//ファイル選択
    /**
     * Holds 0 or 1 from setFileType and is passed as the third upsert argument after the user id
     * and an empty string.
     */
    private var _fileLevel = 0
    /**
     * Both sizes start as a single space, so the label shows blanks until the local DB and the
     * server fill them in.
     */
    private var _limitSize = " "
    private var _nowSize = " "
    /**
     * Last text typed in the chip field, used as the filter for loadTargetStakeholder; it starts
     * empty, so the first load at startup uses "".
     */
    private var inputText : CharSequence = ""

    private lateinit var imb_add_to: ImageButton
    private lateinit var layout_file_regist: LinearLayout
    private lateinit var rv_contacts: androidx.recyclerview.widget.RecyclerView
    private lateinit var layout_file_read: LinearLayout
    private lateinit var layout_file_delete: LinearLayout
    private lateinit var img_file_read: ImageView
    private lateinit var img_file_delete: ImageView
    private lateinit var txt_size_all: TextView
    lateinit var layout_file_data: LinearLayout
    private lateinit var edit_comment: EditText
    lateinit var txt_file_name: TextView
    lateinit var txt_file_size: TextView
    private lateinit var imb_remove_file: ImageButton
	private lateinit var targetManager: TargetStakeholderManager
	var sqlResult : String? = null
	private lateinit var mAdapter: TargetStakeholderManager.ContactsAdapter
	private lateinit var cv_contacts: ChipsView
	/**
	 * Set in setVariables and used to size the contacts list at 50 dp per row; it stays 0 until
	 * then.
	 */
	private var _density = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.file_sharing_create)
		CTLNAME = "CtlFileSharingCreate"
		_activity = this
        // findViews must come before setVariables because setFileType touches img_file_read, and
        // setVariables must come before setTargetStakeholder, or _density is still 0 and the list
        // height becomes 0.
        findViews()
        setVariables()
        setTargetStakeholder()
        showViewData()
        getSrvInsertSqlite()
    }

	override fun findViews() {
		setClickListenerCloseButton()

		(_activity!!.findViewById<View>(R.id.txt_create) as TextView).setOnClickListener { createFile() }

		// The same context feeds TargetStakeholderManager and the list's layout manager.
		val ctx: Context? = _activity

		txt_size_all = _activity!!.findViewById<View>(R.id.txt_size_all) as TextView
		// In the label template, {0} is replaced by current usage and {1} by the limit;
		// showViewData and getSrvInsertSqlite rebuild it the same way.
		txt_size_all.text = getString(R.string.s5335).replace("{0}", _nowSize).replace("{1}", _limitSize)

		targetManager = TargetStakeholderManager(ctx!!)

		cv_contacts = _activity!!.findViewById(R.id.cv_contacts) as ChipsView
		cv_contacts.editText.isCursorVisible = true
		cv_contacts.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_m))
		cv_contacts.editText.hint = getString(R.string.s5167)
		// Keeps the hint visible only while no chips exist, and refilters the candidate list on
		// every keystroke.
		cv_contacts.setChipsListener(object: ChipsView.ChipsListener{
			override fun onChipAdded(chip: ChipsView.Chip) {
				cv_contacts.editText.hint = ""
			}

			override fun onChipDeleted(chip: ChipsView.Chip) {
				if (cv_contacts.chips.size == 0) {
					cv_contacts.editText.hint = getString(R.string.s5167)
				}
			}

			override fun onTextChanged(text: CharSequence) {
				// Typing only opens a hidden list and never closes it; closing is left to the add
				// button and the keyboard-hidden event.
				if (text.isNotEmpty()) {
					if (rv_contacts.visibility == View.GONE) {
						changeSelectListVisibility()
					}
				}

				inputText = text
				// Reloads candidates and resets the list height on each text change.
				setTargetStakeholder()
			}
		})

		targetManager.setChipsView(cv_contacts)

		rv_contacts = findViewById(R.id.rv_contacts) as androidx.recyclerview.widget.RecyclerView
		rv_contacts.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(ctx)
		rv_contacts.addItemDecoration(targetManager.DividerItemDecoration(_activity!!))
		mAdapter = targetManager.ContactsAdapter()
		rv_contacts.adapter = mAdapter

		imb_add_to = _activity!!.findViewById(R.id.imb_add_to) as ImageButton
		imb_add_to.setOnClickListener { changeSelectListVisibility() }
		layout_file_regist = _activity!!.findViewById(R.id.layout_file_regist) as LinearLayout
		layout_file_regist.setOnClickListener(this)
		layout_file_data = _activity!!.findViewById(R.id.layout_file_data) as LinearLayout
		txt_file_name = _activity!!.findViewById(R.id.txt_file_name) as TextView
		txt_file_size = _activity!!.findViewById(R.id.txt_file_size) as TextView
		imb_remove_file = _activity!!.findViewById(R.id.imb_remove_file) as ImageButton
		// Hides the file info at once, then deletes the uploaded file on the server in the
		// background; _serverFileName is set to "" after the call whether it returned or threw, so
		// createFile then shows the no-file toast.
		imb_remove_file.setOnClickListener(object:View.OnClickListener{
			override fun onClick(view: View?) {
				layout_file_data.visibility = View.GONE
				layout_file_regist.visibility = View.VISIBLE
				txt_file_name.text = ""
				txt_file_size.text = ""
				val thread = Thread(Runnable {
					try{
						HttpConnect().http2FileDelete(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, _serverFileName, LoginInfo.ComId, "filesharing")
					} catch ( e:Exception){
						Logger.e(CTLNAME, "#### サーバーファイル削除失敗 ##### e=" + e)
					}
					_serverFileName = ""
				})
				thread.start()
			}
		})

		// When the soft keyboard hides, an open contacts list is collapsed as well.
		val layout = findViewById(R.id.file_sharing_create_layout) as DetectableKeyboardEventLayout

		layout.setKeyboardListener(object: DetectableKeyboardEventLayout.KeyboardListener{
			override fun onKeyboardShown() {
			}

			override fun onKeyboardHidden() {
				if (rv_contacts.visibility == View.VISIBLE) {
					changeSelectListVisibility()
				}
			}

		})

		edit_comment = _activity!!.findViewById(R.id.edit_comment) as EditText

		//アクセス権付与
		layout_file_read = _activity!!.findViewById(R.id.layout_file_read) as LinearLayout
		layout_file_read.setOnClickListener(this)
		img_file_read = _activity!!.findViewById(R.id.img_file_read) as ImageView
		layout_file_delete = _activity!!.findViewById(R.id.layout_file_delete) as LinearLayout
		layout_file_delete.setOnClickListener(this)
		img_file_delete = _activity!!.findViewById(R.id.img_file_delete) as ImageView
	}

	/**
	 * Handles the storage request made in onClick; only single-permission results are acted on, a
	 * denial or empty result just returns, and a grant goes straight on to the picker.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		//ストレージの許可(手動)の結果
		if (permissions.size == 1) {
			// Permission Denied
			if (grantResults.size <= 0
				|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				return
			}
			selectFile()
		}
	}

	/**
	 * Toggles the contacts list and swaps the add button icon so it matches the list state.
	 */
	private fun changeSelectListVisibility(){
		if(rv_contacts.visibility == View.GONE) {
			rv_contacts.visibility = View.VISIBLE
			imb_add_to.setImageResource(R.drawable.ico_cmn10)
		}else{
			rv_contacts.visibility = View.GONE
			imb_add_to.setImageResource(R.drawable.ico_cmn03)
		}
	}

	private fun setTargetStakeholder() {
		targetManager.loadTargetStakeholder(_activity, inputText)
		val targetStakeholderList = targetManager.targetStakeholderList
		mAdapter.setData(targetStakeholderList)
		// The height is capped at six rows: with 10 matches at density 2.0 it is min(10, 6) = 6,
		// so 50 * 2.0 * 6 = 600 px, and with no matches the height is 0.
		val cnt = minOf(targetStakeholderList.size, 6)
		rv_contacts.layoutParams.height = (50 * _density * cnt).toInt()
	}

	override fun setVariables() {
		// Level 0 is preselected when the screen opens.
		setFileType(0)
		val dm = resources.displayMetrics
		_density = dm.density
	}

    /**
     * Reads the limit from the local comMaster row for the logged-in company; if no row matches,
     * _limitSize stays " " and the label is left unchanged.
     */
    private fun showViewData() {
        ras_db = Ras_db(_activity)
        cursor = company()
        if (cursor!!.moveToFirst()) {
            _limitSize = cursor!!.getString(cursor!!.getColumnIndex("fileSharingMegaSizeByEmp"))
            txt_size_all.text = getString(R.string.s5335).replace("{0}", _nowSize).replace("{1}", _limitSize)
        }

        ras_db!!.close()
    }

    /**
     * Of the many selected columns, only fileSharingMegaSizeByEmp is read by showViewData; the
     * company id is bound as the single parameter.
     */
    private fun company(): Cursor? {
        var cursor: Cursor? = null
        val args = arrayOf<String?>(LoginInfo.ComId)
        try {
            cursor = ras_db!!.readableDatabase.rawQuery(


				"SELECT " + "        comID AS _id" +
						"                    ,comName" +
						"                         ,comAbbreviation" +
						"                 ,representative" +
						"                  ,comManagerName" +
						"                  ,mailAddress" +
						"                     ,phoneNo" +
						"                         ,zipNo" +
						"                           ,comAddress" +
						"                      ,comAddress2" +
						"                     ,note" +
						"                            ,salaryCloseDate" +
						"                 ,salaryPayDay" +
						"                    ,demonstrate" +
						"                     ,shiftMinute" +
						"                     ,fileSharingMegaSizeByCom" +
						"        ,fileSharingMegaSizeByEmp" +
						"        ,IPAddressAllow" +
						"                  ,IPAddressAllowKind" +
						"              ,comImage" +
						"                        ,calendarDisplayWeekly" +
						"           ,registDate" +
						"                      ,updateDate" +
						"                      ,deleted" +
						"                   FROM comMaster   WHERE comID = ?   ; ", args)

        } catch (e: Exception) {
            // On an exception the method returns a null cursor.
            Log.e(CTLNAME, "##### DBのエクセプション発生 getCompany() ##### e=" + e)
        }

        return cursor
    }

    /**
     * Asks the server function for this user's current shared total, converts the bytes to MB with
     * ConvertByteToMbCeiling and keeps three decimals in _nowSize.
     */
    override fun getSrvInsertSqlite() {
        val handler = Handler(Looper.getMainLooper())

        val thread = Thread(Runnable {

            val connect = HttpConnect()
			val sqlCmd = " SELECT [dbo].[FileSharing_GetFileSharingFileSize](@1) "

			try {
				val sqlResult2 = connect.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sqlCmd, arrayOf(LoginInfo.RgId))

				if (connect.checkSqlResult(sqlResult2) == HttpConnect.SrvSqlReturn.OK) {
					val work = connect.httpResultSplit(sqlResult2!!)
					// The size is the first cell of the first row; a converted value of 1.5 is
					// stored as "1.500".
					val fileSize = work[0]!![0]!!.toLong()
					val mbFileSize = ConvertManager.ConvertByteToMbCeiling(fileSize)
					_nowSize = String.format("%1$.3f", mbFileSize)
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
            // The label is reposted even when the call failed, so it then shows the previous
            // _nowSize.
            handler.post {


                txt_size_all.text = getString(R.string.s5335).replace("{0}", _nowSize).replace("{1}", _limitSize)
            }
        })

        thread.start()
    }

    //ファイル選択
    override fun onClick(v: View) {
        when (v.id) {
            R.id.layout_file_regist -> {

                // Above Android 10 the document picker is opened with no storage permission check;
                // older versions need storage permission before ACTION_GET_CONTENT.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
                    // アクセス用Intent発行
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    intent.type = "*/*"
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    // If no app can handle the intent, nothing happens.
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivityForResult(intent, Request_File)
                    }
                } else{
                    // パーミッション
                    if(PermissionManager.checkStoragePermission(_activity)){
                        //ファイル選択
                        selectFile()
                    } else {
                        //ストレージの許可(手動)(シングル)を行う。
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Runtime requests exist only from API 23; the result arrives in
                            // onRequestPermissionsResult.
                            PermissionManager.checkTargetPermissionOne(_activity!!, "android.permission.WRITE_EXTERNAL_STORAGE", 1)
                        }
                    }
                }

            }

            //アクセス権付与
            R.id.layout_file_read -> {
                setFileType(0)
            }
            R.id.layout_file_delete -> {
                setFileType(1)
            }
        }
    }

    /**
     * Used on the older path, directly when permission is already held or after it is granted.
     */
    private fun selectFile() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, Request_File)
        }

    }

    // 選択のインテントの反応
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled, so a cancelled pick leaves the current file state untouched.
        if (requestCode == Request_File) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val fileuri = data!!.data //uri
                    //アップロード用の情報を取得
                    val proj = arrayOf(MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.MIME_TYPE)



                    try {
                        // If the query returns null, the three fields keep their previous values.
                        val c = _activity!!.contentResolver.query(fileuri!!, proj, null, null, null)
                        if (c != null) {
                            c.moveToFirst()
                            _fileSize = c.getString(c.getColumnIndex(proj[0]))
                            _fileName = c.getString(c.getColumnIndex(proj[1]))
                            _fileMimeType = c.getString(c.getColumnIndex(proj[2]))
                            c.close()
                        }
                        // An empty display name stops the flow before any upload.
                        if (_fileName!!.isEmpty()) {
                            return
                        }

                        // サーバにアップロード！
                        val loading = CtlLoading(this@CtlFileSharingCreate)
                        loading.show()

                        val ctx = this@CtlFileSharingCreate
                        val handler = Handler(Looper.getMainLooper())

                        val thread = Thread(Runnable {
                            val strpath: String

                            try {
                                // The picked content is copied into filesDir/rgrouptemp because
                                // the upload call takes a file path, not a URI.
                                val dir = ctx.filesDir
                                val tmpdir = File(dir.absolutePath, "rgrouptemp")
                                if (!tmpdir.exists()) {
                                    tmpdir.mkdir()
                                }
                                val outFile = File(tmpdir, _fileName!!)
                                // The canonical-path check rejects names that resolve outside the
                                // temp folder; for example "../x" ends up in filesDir itself,
                                // which raises the IOException that the catch below logs.
                                if (!outFile.canonicalPath.startsWith(tmpdir.canonicalPath + File.separator)) {
                                    throw IOException("invalid file name: " + _fileName)
                                }
                                strpath = outFile.absolutePath

                                val inputStream = ctx.contentResolver.openInputStream(fileuri)
                                val fos = FileOutputStream(strpath)
                                // Copies in 1 KB chunks until read returns -1.
                                val buf = ByteArray(1024)
                                var len: Int
                                while (inputStream!!.read(buf).also { len = it } != -1) {
                                    fos.write(buf, 0, len)
                                }
                                fos.flush()
                                fos.close()
                                inputStream.close()

                                val connect = HttpConnect()
                                // A null server name ends the thread, so the file row is never
                                // shown and _serverFileName keeps its old value.
                                val serverfilename = connect.httpUploadFile(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, strpath, "filesharing")
                                if (serverfilename == null) {
                                    return@Runnable
                                } else {
                                    _serverFileName = serverfilename
                                }

                                //ユーザから取得した一時ファイルを削除する
                                val delfile = File(strpath)

                                // A fallback for providers whose SIZE column was null: the byte
                                // length of the local copy is used instead.
                                if (_fileSize == null) {
                                    val tmpLength = delfile.length()
                                    _fileSize = tmpLength.toString()
                                }
                                delfile.delete()

                            } catch (e: Exception) {
                                Logger.e(CTLNAME, "#### 共有ファイルアップロード失敗 ##### e=" + e)
                                return@Runnable
                            } finally {
                                // The loading dialog is closed on every path, including the early
                                // returns.
                                loading.close()
                            }

                            // Reached only after a successful upload; it swaps the pick row for
                            // the file row.
                            handler.post {
                                txt_file_name.text = _fileName
                                txt_file_size.text = FileManager.getFileSizeShow(_fileSize!!.toLong())
                                layout_file_data.visibility = View.VISIBLE
                                layout_file_regist.visibility = View.GONE
                            }

                        })
                        thread.start()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Level 0 marks the read row and 1 marks the delete row; any other value hides both marks but
     * is still stored.
     */
    private fun setFileType(level: Int) {
        img_file_read.visibility = View.INVISIBLE
        img_file_delete.visibility = View.INVISIBLE
        _fileLevel = level
        when (level) {
            0 -> img_file_read.visibility = View.VISIBLE
            1 -> img_file_delete.visibility = View.VISIBLE
        }
    }


    private fun createFile() {

        // The toasts are created on the main thread before the worker starts, so the worker and
        // the posted callback can show them later.
        toast = Toast.makeText(_activity, getString(R.string.s5333), Toast.LENGTH_LONG)
        toastNull = Toast.makeText(_activity, getString(R.string.s5337), Toast.LENGTH_LONG)
        toastErrLimit = Toast.makeText(_activity, getString(R.string.s5334), Toast.LENGTH_LONG)
        toastErr = Toast.makeText(_activity, getString(R.string.s5332), Toast.LENGTH_LONG)

        //ファイルとコメントも対象
        if (_serverFileName == null || _serverFileName!!.isEmpty()) {
            toastNull!!.show()
            return
        }


        val comment = edit_comment.text.toString()

        // The 500-character limit is checked before and after htmlEncode, since encoding can
        // lengthen the text; a comment under 500 characters can still fail after encoding.
        if (comment.length > 500) {
            toastErr!!.show()
            return
        } else {
            //ここからコンバージョンして
            val comment2 = ConvertManager.htmlEncode(comment)
            if (comment2!!.length > 500) {
                toastErr!!.show()
                return
            }
        }
		//自分を権限リストに追加する
		var memberRgid = targetManager.targetStakeholderSendFormat()
		val seclectMember = "rgId:" + LoginInfo.RgId + ":" + LoginInfo.ComId
		if (memberRgid.isNotEmpty() && ("," + memberRgid + ",").contains(",$seclectMember,").not()) {
			memberRgid += "," + seclectMember
		}

		val loading = CtlLoading(this@CtlFileSharingCreate)
		loading.show()
		// The values are copied before the thread starts, so later UI changes cannot alter the
		// request.
		val _fileLevel_tmp = _fileLevel.toString()
		val _serverFileName_tmp = _serverFileName!!
		val _fileSize_tmp = _fileSize
		val filemime_tmp = _fileMimeType ?: "application/octet-stream"
		val comment_tmp = ConvertManager.htmlEncode(comment)

        val handler = Handler(Looper.getMainLooper())

        val thread = Thread(Runnable {

            val connect = HttpConnect()
            val csvManager = CsvManager()
			val sqliteManager = SQLiteManager()

            // The posted callback at the end decides on closing from sqlResult, so it is reset
            // here and set to null again on the limit path to keep the screen open.
            sqlResult = null

            try {
				val sqlCmd = "SELECT [dbo].[Mail_CheckFileSharingFileSize](@1, @2) "

				// Sends the user id and the file size to the server-side size check.
				sqlResult = connect.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sqlCmd, arrayOf(LoginInfo.RgId, _fileSize_tmp.toString()))

				if (connect.checkSqlResult(sqlResult) != HttpConnect.SrvSqlReturn.OK) {
					Log.e(CTLNAME, "####  共有ファイル合計サイズチェック　エラー発生 ##### sqlResult=$sqlResult")
					return@Runnable
				}

				val work = connect.httpResultSplit(sqlResult!!)
				// A first cell of 1 from the size check means the limit would be exceeded: the
				// limit error is shown and the screen stays open, nothing is saved.
				if (work[0]!![0]!!.toInt() == 1) {
					sqlResult = null
					handler.post { toastErrLimit!!.show() }
                    return@Runnable
                }

				sqlResult = null
				// The upsert takes eight arguments in order: user id, an empty string, access
				// level, member list, server file name, size, MIME type (octet-stream when
				// unknown) and encoded comment.
				val sqlCmd2 = "EXECUTE [dbo].[upsert_FileSharing] @1, @2, @3, @4, @5, @6, @7, @8 "
				val sqlCmd2ret =csvManager.createCsvCustom(sqlCmd2, LoginInfo.RgId!!, "", _fileLevel_tmp, memberRgid, _serverFileName_tmp, _fileSize_tmp!!, filemime_tmp, comment_tmp!! )

				// Fetches the ten newest shared files so the local table can be refilled in the
				// same round trip.
				val sqlCmd3 = " SELECT TOP 10 "+
						"                    rgId" +
						"                    ,comID" +
						"                   ,fileID" +
						"                  ,empName" +
						"                 ,shareLevel" +
						"              ,isDeletable" +
						"             ,isEditable" +
						"              ,authorityRgIds" +
						"          ,authorityEmpNames" +
						"       ,fileName" +
						"                ,fileSize" +
						"                ,mimeType" +
						"                ,comment" +
						"                 ,registDate" +
						"              ,updateDate" +
						"              ,deleted" +
						"           FROM [dbo].[FileSharing_GetFileSharingList](@1, @2, @3)  ORDER BY registDate DESC "

				val sqlCmd3ret =  csvManager.createCsv(sqlCmd3,LoginInfo.RgId!!, "", "")

				// Both commands go in one request, separated by newlines.
				val sqlcmdFlow: String = sqlCmd2ret + "\n" + sqlCmd3ret + "\n"
				sqlResult = connect.http2datas(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sqlcmdFlow)

				if (connect.checkSqlResult(sqlResult) == HttpConnect.SrvSqlReturn.OK) {

					// The local fileSharing table is emptied and refilled from the batch reply.
					val rasDB = Ras_db(_activity)

					//既存データを全件削除してから登録し直す
					val delete = " DELETE FROM fileSharing  ;"
					val insert = " INSERT INTO [fileSharing]            (_id                             ,[rgId]                          ,[comID]                         ,[fileID]                        ,[empName]                       ,[shareLevel]                    ,[isDeletable]                   ,[isEditable]                    ,[authorityRgIds]                ,[authorityEmpNames]             ,[fileName]                      ,[fileSize]                      ,[mimeType]                      ,[comment]                       ,[registDate]                    ,[updateDate]                    ,[deleted]                       )      VALUES               (null              ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             ,?             );  "
					sqliteManager.allDeleteInsertAllClear(rasDB, sqlResult, delete,insert)
					}else{
					toastErr!!.show()
					Log.e(CTLNAME, "#### createFile() サーバ側でエラー発生 ##### sqlResult=$sqlResult")
					return@Runnable
				}
            } catch (e: Exception) {
                // On an exception sqlResult keeps its last value, and the posted check decides
                // from that.
                Log.e(CTLNAME, "#### createFile() エラー発生 ##### e=$e")
            } finally {
                loading.close()
            }

            //UIを変更するため
            handler.post {
                if (connect.checkSqlResult(sqlResult) == HttpConnect.SrvSqlReturn.OK) {
					SystemManager.disableSoftKeyboard(_activity!!)
					toast!!.show()
					//一つ前画面に戻る
					setResult(Activity.RESULT_OK)
					finish()
                }
            }
        })
        thread.start()

    }

    /**
     * Returns 0; this screen has no extra reads.
     */
    override fun getSrvInsertSqliteAdditionalReading(): Int { return 0 }

    /**
     * No view contents are gathered here; createFile reads the comment field directly.
     */
    override fun contentsFromView() {
    }

    /**
     * Nothing is read from the starting Intent.
     */
    override fun setIntent() {
    }
}
