/*
 * Shows one customer record from the local customerMaster SQLite table, either read-only
 * (reference mode) or editable, and saves edits through the server. onCreate hides the form, reads
 * the mode and customer id from the intent, and sets each view for that mode. It then fetches the
 * industry list on a worker thread. Back on the main thread it binds the spinner adapter, loads
 * the customer row into the views and reveals the form. Owner and authority pickers hand back
 * stakeholder lists, which are held in _ownerEmps and _authorities until CreateCustomer sends them
 * in its server upsert.
 */
package jp.bravavo.rgroup.android.googleplay

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.util.Linkify
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.core.util.Pair

import java.io.Serializable

import jp.bravavo.rgroup.android.googleplay.CtlMain.RgFunction
import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.CsvManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.SystemManager
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholder
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholderManager

/*********************************************************
 * 得意先詳細
 **********************************************************/
class CtlCustomerDetails : CtlActivityBase(), View.OnClickListener, ControllerInterface {
	/**
	 * The first element of ExtraKeyParams is compared with EDIT_MODE only, so REF_MODE or any
	 * other value opens the screen read-only.
	 */
	companion object {
		const val EDIT_MODE = "1"
		const val REF_MODE = "2"
	}

	/**
	 * Taken from ExtraKeyParams[1] and used as the key both for the SQLite lookup and for the
	 * server upsert and read-back; an empty string leaves _isUpdate false.
	 */
	var _customerId: String? = null
	//部品
	private lateinit var txt_header_title: TextView
	/**
	 * Header button whose label changeView sets to register or edit by mode; setCursorToView hides
	 * it when the logged-in user is neither an owner nor the registrant of the record.
	 */
	private lateinit var txt_create: TextView

	private lateinit var edit_customer_name: EditText //得意先・施設名
	private lateinit var layout_customer_name_kana: LinearLayout
	private lateinit var edit_customer_name_kana: EditText //得意先・施設名（カナ）
	private lateinit var edit_customer_emp_name: EditText //得意先・担当者名
	private lateinit var layout_customer_emp_name_kana: LinearLayout
	private lateinit var edit_customer_emp_name_kana: EditText //得意先・担当者名（カナ）
	private lateinit var edit_customer_section: EditText //得意先・所属
	private lateinit var edit_customer_position: EditText //得意先・役職
	private lateinit var txt_customer_group: TextView //得意先・グループ
	/**
	 * Shown only in edit mode, while txt_customer_group shows the industry name as plain text in
	 * reference mode.
	 */
	lateinit var spi_customer_group: Spinner
	/**
	 * Stays null until the worker thread in getSrvInsertSqlite posts back; setCursorToView and
	 * CreateCustomer dereference it, so both must run after that post.
	 */
	private var _industrySpinnerAdapter: KeyValuePairAdapter? = null
	/**
	 * Each entry is (industryID, industryName) in the server's industryOrder. It is filled on the
	 * worker thread and only handed to the adapter afterwards on the main thread.
	 */
	val _industryList: ArrayList<Pair<String?, String?>> = ArrayList()
	private lateinit var edit_zip_code: EditText //郵便番号
	private lateinit var edit_address1: EditText //住所（市区町村まで）
	private lateinit var edit_address2: EditText //住所（番地・ビル名など）
	private lateinit var edit_phone_no: EditText //電話番号
	private lateinit var edit_phone_no_mobile: EditText //携帯番号
	private lateinit var edit_fax: EditText //FAX番号
	private lateinit var edit_mail_address: EditText //メールアドレス
	private lateinit var edit_url: EditText //URL
	private lateinit var edit_number_of_emp: EditText //従業員数
	private lateinit var edit_note: EditText //備考

	private lateinit var txt_owner_emp: TextView //担当従業員
	/**
	 * Replaced from the row's ownerRgIds when the record loads, or from the picker result for
	 * request code 2. It is passed to that picker as its starting selection and serialized into
	 * the upsert.
	 */
	private var _ownerEmps = ArrayList<TargetStakeholder>()
	private lateinit var txt_authority: TextView //権限
	/**
	 * Same life cycle as _ownerEmps, but loaded from authorityRgIds and updated by request code 3.
	 */
	private var _authorities = ArrayList<TargetStakeholder>()
	private lateinit var txt_register_emp: TextView //登録従業員

	//Intent
	private lateinit var iCustomerDetails: Intent
	/**
	 * Built once in setIntent. The extras are overwritten on every click, so each launch carries
	 * the current list.
	 */
	private lateinit var iCtlSelectOwnerEmpList: Intent
	private lateinit var iCtlSelectAuthorityList: Intent

	//引継ぎデータ
	private var _isEditMode = false //True=編集 / False=参照
	private var _isUpdate = false //True=編集 / False=新規

	/*******************************
	 * 画面ロード時
	 *******************************/
	public override fun onCreate(savedInstanceState: Bundle?) {
		// Order matters below: setVariables calls changeView, which touches the views, so
		// findViews must run first; getSrvInsertSqlite must come last because its callback binds
		// data into those views.
		super.onCreate(savedInstanceState)
		setContentView(R.layout.customer_details)
		CTLNAME = "CtlCustomerDetails"
		_activity = this
		//データ取得まで非表示
		val inputView: View = findViewById<View>(R.id.layout_customer_details)
		// The form stays hidden until the main-thread callback in getSrvInsertSqlite has bound the
		// data. If that callback throws before reaching its last step, the form stays invisible.
		inputView.visibility = View.INVISIBLE
		//Intent取得
		setIntent()
		//コンポーネントの取得とイベントセット
		findViews()
		//変数チェック、設定
		setVariables()
		//サーバーから業種リストを取得して表示
		getSrvInsertSqlite()
	}

	/*************************************************************************
	 * 変数チェック、設定
	 *************************************************************************/
	override fun setVariables() {
		//引継ぎデータの有無チェック
		val intent = getIntent()
		intent.getStringExtra("ExtraKeyType")
		// The !! throws unless ExtraKeyParams is present, and indexing needs at least two
		// elements; for example, ["2", ""] gives reference mode with _isUpdate false.
		val paramData: Array<String> = intent.getStringArrayExtra("ExtraKeyParams")!!
		_isEditMode = paramData[0] == EDIT_MODE
		_customerId = paramData[1]
		_isUpdate = _customerId!!.isNotEmpty()

		//画面モードによる処理
		changeView()
	}

	override fun getSrvInsertSqliteAdditionalReading(): Int {
		return 0
	}

	/***********************************************************************************************
	 * サーバーからデータ取得、SQLiteに挿入
	 ***********************************************************************************************/
	override fun getSrvInsertSqlite() {
		//Handler
		val handler = Handler()
		// 処理開始（別スレッドで作業）
		val thread = Thread(Runnable {
			// Runs on a worker thread. The Handler created above was made on the onCreate thread,
			// so its post below returns to the UI thread.
			val sqLiteManager = SQLiteManager()
			val connect = HttpConnect()
			try {
				//▼業種
				val sqlResult = connect.http2data(
					LoginInfo.ComId,
					LoginInfo.ClientId,
					LoginInfo.SyncPassword,
					("SELECT "
							+ "[comID] "
							+ ",[industryID] "
							+ ",[industryOrder] "
							+ ",[industryName] "
							+ ",[registDate] "
							+ ",[updateDate] "
							+ ",[deleted] "
							+ "FROM [dbo].[Industry_GetIndustryList](@1) "
							+ " ORDER BY [industryOrder] "),
					arrayOf(LoginInfo.ComId)
				)
				// Only an OK result adds industries. On any other result, or on an exception, the
				// list stays empty and the spinner binds with no items.
				if (connect.checkSqlResult(sqlResult) === HttpConnect.SrvSqlReturn.OK) {
					// Split rows follow the SELECT column order (0 comID, 1 industryID, 2
					// industryOrder, 3 industryName), hence the indexes 1 and 3 below.
					val rowsIndustry = connect.httpResultSplit(sqlResult!!)
					for (i in rowsIndustry.indices) {
						_industryList.add(
							Pair(
								rowsIndustry[i]?.get(1),
								rowsIndustry[i]?.get(3)
							)
						)
					}
				} else {
					toastErrInternet!!.show()
				}
			} catch (e: Exception) {
				// The exception is only logged; the post below still runs, so the screen binds
				// with whatever industries were added before the failure.
				Log.e(CTLNAME, "##### エクセプション発生 getSrvInsertSqlite() ##### e=$e")
			}
			// メインスレッドで描画処理を実施
			handler.post(Runnable {
				try {
					//▼業種
					_industrySpinnerAdapter = KeyValuePairAdapter(
						_activity,
						android.R.layout.simple_spinner_item,
						_industryList
					)


					// The spinner must have this adapter before showViewData, because
					// setCursorToView searches the adapter's items to choose the selected
					// industry.
					with(_industrySpinnerAdapter) {
						this!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
						spi_customer_group!!.adapter = this
					}
					//コンポーネントへのデータのセット
					showViewData()
					//表示
					val inputView: View = findViewById<View>(R.id.layout_customer_details)
					// Reached only when binding succeeds; this reveals the form that onCreate hid.
					inputView.visibility = View.VISIBLE
				} catch (e: Exception) {
					Log.e(CTLNAME, "##### エクセプション発生(SQLiteからデータを取得してListViewにバインド)  ##### e=$e")
				}
			})
		})
		thread.start()
	}

	/**
	 * Called on first load and again when the edit-mode instance returns (request code 1). It
	 * opens Ras_db, stores the row cursor in the inherited cursor field, binds it, then closes the
	 * database.
	 */
	private fun showViewData() {
		//SQLite準備
		ras_db = Ras_db(this)
		//明細取得
		cursor = details()
		//コンポーネントへのデータのセット
		setCursorToView()
		//SQLite切断
		ras_db!!.close()
	}

	/**
	 * 明細取得処理
	 */
	private fun details(): Cursor? {
		// Returns null when the query throws. When no undeleted row matches, the cursor is
		// non-null but empty, and setCursorToView treats both cases alike.
		var cursor: Cursor? = null
		val keys = arrayOf(
			LoginInfo.ComId,
			_customerId
		)
		try {
			// Bound in order to comID and customerID. Rows whose deleted flag is not '0' are
			// excluded.
			cursor = ras_db!!.readableDatabase.rawQuery(
				("SELECT "
						+ "       customerName "
						+ "		       ,customerNameKana "
						+ "                 ,customerEmpName "
						+ "                 ,customerEmpNameKana "
						+ "                 ,sectionName "
						+ "                 ,positionName "
						+ "                 ,industryKindID "
						+ "                 ,industryName "
						+ "                 ,zipCode "
						+ "                 ,address1 "
						+ "                 ,address2 "
						+ "                 ,phoneNo "
						+ "                 ,phoneNoMobile "
						+ "                 ,faxNo "
						+ "                 ,mailAddress "
						+ "                 ,url "
						+ "                 ,employeeCount "
						+ "                 ,note "
						+ "                 ,mobileAllow "
						+ "                 ,ownerRgIds "
						+ "                 ,ownerNames "
						+ "                 ,authorityRgIds "
						+ "                 ,authorityNames "
						+ "                 ,registRgId "
						+ "                 ,registName "
						+ "  FROM customerMaster "
						+ "     WHERE comID      = ? "
						+ "       AND customerID = ? "
						+ "       AND deleted    = '0' "
						+ "   ; "),
				keys
			)
		} catch (e: Exception) {
			Log.e(CTLNAME, "##### DBのエクセプション発生（customerIDをキーとして名刺を取得する） ##### e=$e")
		}
		return cursor
	}

	/***********************************************************************************************
	 * コンポーネントへのデータのセット
	 ***********************************************************************************************/
	private fun setCursorToView() {
		// On a null or empty cursor the fields stay blank, txt_create keeps its visibility, and
		// the stakeholder lists are not loaded.
		if (cursor == null || !cursor!!.moveToFirst()) return

		// Columns are looked up by name, so each name read here must appear in the select list of
		// details.
		val customerName =
			cursor!!.getString(cursor!!.getColumnIndex("customerName"))
		val customerNameKana = cursor!!.getString(cursor!!.getColumnIndex("customerNameKana"))
		val customerEmpName = cursor!!.getString(cursor!!.getColumnIndex("customerEmpName"))
		val customerEmpNameKana = cursor!!.getString(cursor!!.getColumnIndex("customerEmpNameKana"))
		val sectionName = cursor!!.getString(cursor!!.getColumnIndex("sectionName"))
		val positionName = cursor!!.getString(cursor!!.getColumnIndex("positionName"))
		val industryKindID = cursor!!.getString(cursor!!.getColumnIndex("industryKindID"))
		val industryName = cursor!!.getString(cursor!!.getColumnIndex("industryName"))
		val zipCode = cursor!!.getString(cursor!!.getColumnIndex("zipCode"))
		val address1 = cursor!!.getString(cursor!!.getColumnIndex("address1"))
		val address2 = cursor!!.getString(cursor!!.getColumnIndex("address2"))
		val phoneNo = cursor!!.getString(cursor!!.getColumnIndex("phoneNo"))
		val phoneNoMobile = cursor!!.getString(cursor!!.getColumnIndex("phoneNoMobile"))
		val faxNo = cursor!!.getString(cursor!!.getColumnIndex("faxNo"))
		val mailAddress = cursor!!.getString(cursor!!.getColumnIndex("mailAddress"))
		val url = cursor!!.getString(cursor!!.getColumnIndex("url"))
		val employeeCount = cursor!!.getString(cursor!!.getColumnIndex("employeeCount"))
		val note = cursor!!.getString(cursor!!.getColumnIndex("note"))
		val ownerRgIds = cursor!!.getString(cursor!!.getColumnIndex("ownerRgIds"))
		val ownerNames = cursor!!.getString(cursor!!.getColumnIndex("ownerNames"))
		val authorityRgIds = cursor!!.getString(cursor!!.getColumnIndex("authorityRgIds"))
		val authorityNames = cursor!!.getString(cursor!!.getColumnIndex("authorityNames"))
		val registRgId = cursor!!.getString(cursor!!.getColumnIndex("registRgId"))
		// Below, ownerRgIds is wrapped in commas so that only whole ids match. With ownerRgIds
		// "12,34" and RgId "3", ",12,34," does not contain ",3,". The button is hidden only when
		// that test fails and registRgId also differs from RgId.
		val registName = cursor!!.getString(cursor!!.getColumnIndex("registName"))

		//ボタン
		if (! ("," + ownerRgIds + ",").contains("," + LoginInfo.RgId + ",") && registRgId != LoginInfo.RgId
		) {
			//担当でも登録者でもなかったら、非表示
			txt_create.visibility = View.INVISIBLE
		}

		//変数
		_ownerEmps =
			TargetStakeholderManager.convertRgIdsToTargetStakeholderList(applicationContext, ownerRgIds)!!
		// Both lists are rebuilt from comma-separated id strings; the !! throws if the converter
		// returns null.
		_authorities =
			TargetStakeholderManager.convertRgIdsToTargetStakeholderList(applicationContext, authorityRgIds)!!

		//コンポーネント
		edit_customer_name.setText(customerName)
		edit_customer_name_kana.setText(customerNameKana)
		edit_customer_emp_name.setText(customerEmpName)
		edit_customer_emp_name_kana.setText(customerEmpNameKana)
		edit_customer_section.setText(sectionName)
		edit_customer_position.setText(positionName)
		txt_customer_group.setText(industryName)

		// スピナー（該当なしは先頭の業種）
		var selection = 0
		// Selects the first adapter item whose first value (industryID) equals the row's
		// industryKindID. With items [(A, x), (B, y)] and industryKindID B, the selection is 1;
		// with no match it stays 0, the first industry.
		for (i in 0 until _industrySpinnerAdapter!!.getCount()) {
			val data = _industrySpinnerAdapter!!.getItem(i)
			if (data!!.first == industryKindID) {
				selection = i
				break
			}
		}
		spi_customer_group.setSelection(selection)

		edit_zip_code.setText(zipCode)
		edit_address1.setText(address1)
		edit_address2.setText(address2)
		edit_phone_no.setText(phoneNo)
		edit_phone_no_mobile.setText(phoneNoMobile)
		edit_fax.setText(faxNo)
		edit_mail_address.setText(mailAddress)
		edit_url.setText(url)
		edit_number_of_emp.setText(employeeCount)
		edit_note.setText(note)
		txt_owner_emp.setText(ownerNames)
		// Routed through setAuthorityText so that an empty name string shows the placeholder text
		// instead of nothing.
		setAuthorityText(authorityNames)
		txt_register_emp.setText(registName)

		// Reference mode only. Linkify scans the text already in each view, so these calls must
		// follow the setText calls above.
		if (!_isEditMode) {
			Linkify.addLinks(edit_phone_no, Linkify.PHONE_NUMBERS)
			Linkify.addLinks(edit_phone_no_mobile, Linkify.PHONE_NUMBERS)
			Linkify.addLinks(edit_mail_address, Linkify.EMAIL_ADDRESSES)
			Linkify.addLinks(edit_url, Linkify.WEB_URLS)
			Linkify.addLinks(
				edit_note,
				Linkify.ALL
			)
		}
	}

	/*************************************************************************
	 * 画面モードによる処理
	 *************************************************************************/
	private fun changeView() {
		if (_isEditMode) {
			// In edit mode the button saves (register); in reference mode it reopens this screen
			// for editing.
			txt_create.setText(getString(R.string.s5069)) //[登録]
		} else {
			txt_create.setText(getString(R.string.s5200)) //[編集]
		}
		// With touch focus off in reference mode, the fields cannot be focused by touch and so
		// cannot be typed into.
		edit_customer_name_kana.isFocusableInTouchMode = _isEditMode
		edit_customer_emp_name_kana.isFocusableInTouchMode = _isEditMode
		edit_customer_name.isFocusableInTouchMode = _isEditMode
		edit_customer_emp_name.isFocusableInTouchMode = _isEditMode
		edit_customer_section.isFocusableInTouchMode = _isEditMode
		edit_customer_position.isFocusableInTouchMode = _isEditMode
		if (_isEditMode) {
			txt_customer_group.visibility = View.GONE
			spi_customer_group.visibility = View.VISIBLE
		} else {
			txt_customer_group.visibility = View.VISIBLE
			spi_customer_group.visibility = View.GONE
		}
		edit_zip_code.isFocusableInTouchMode = _isEditMode
		edit_address1.isFocusableInTouchMode = _isEditMode
		edit_address2.isFocusableInTouchMode = _isEditMode
		edit_phone_no.isFocusableInTouchMode = _isEditMode
		edit_phone_no_mobile.isFocusableInTouchMode = _isEditMode
		edit_fax.isFocusableInTouchMode = _isEditMode
		edit_mail_address.isFocusableInTouchMode = _isEditMode
		edit_url.isFocusableInTouchMode = _isEditMode
		edit_number_of_emp.isFocusableInTouchMode = _isEditMode
		edit_note.isFocusableInTouchMode = _isEditMode
		// A disabled TextView does not deliver clicks, so the owner and authority pickers open
		// only in edit mode.
		txt_owner_emp.isEnabled = _isEditMode
		txt_authority.isEnabled = _isEditMode

		val color: Int
		val resources: Resources = resources
		var id: Int
		// Editable text uses the general color, and read-only text is grayed.
		id = if (_isEditMode) {
			// 編集
			R.color.text_general
		} else {
			// 非編集（参照）
			R.color.text_gray
		}
		color = ResourcesCompat.getColor(resources, id, null)
		var inputType: Int
		// Applied only to the name, section, position and address fields below; the other fields
		// keep the input types from the layout.
		if (_isEditMode) {
			inputType = InputType.TYPE_CLASS_TEXT
		} else {
			inputType = (InputType.TYPE_CLASS_TEXT
					or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
					or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
		}
		edit_customer_name_kana.setTextColor(color)
		edit_customer_emp_name_kana.setTextColor(color)
		edit_customer_name.setTextColor(color)
		edit_customer_emp_name.setTextColor(color)
		edit_customer_section.setTextColor(color)
		edit_customer_position.setTextColor(color)
		edit_zip_code.setTextColor(color)
		edit_address1.setTextColor(color)
		edit_address2.setTextColor(color)
		edit_phone_no.setTextColor(color)
		edit_phone_no_mobile.setTextColor(color)
		edit_fax.setTextColor(color)
		edit_mail_address.setTextColor(color)
		edit_url.setTextColor(color)
		edit_number_of_emp.setTextColor(color)
		edit_note.setTextColor(color)
		txt_owner_emp.setTextColor(color)
		txt_authority.setTextColor(color)


		edit_customer_name_kana.setInputType(inputType)
		edit_customer_emp_name_kana.setInputType(inputType)
		edit_customer_name.setInputType(inputType)
		edit_customer_emp_name.setInputType(inputType)
		edit_customer_section.setInputType(inputType)
		edit_customer_position.setInputType(inputType)
		edit_address1.setInputType(inputType)
		edit_address2.setInputType(inputType)
	}

	override fun contentsFromView() //特に必要なし
	{
	}

	/*******************************************************
	 * 得意先新規作成
	 *******************************************************/
	private fun CreateCustomer() {
		//コンポーネントからデータ取得
		val customerName: String =
			edit_customer_name.getText().toString().trim { it <= ' ' }
		// Each value is trimmed of leading and trailing characters up to ' ', which removes spaces
		// and control characters.
		val customerNameKana: String = edit_customer_name_kana.getText().toString().trim { it <= ' ' }
		val customerEmpName: String =
			edit_customer_emp_name.getText().toString().trim { it <= ' ' }
		val customerEmpNameKana: String = edit_customer_emp_name_kana.getText().toString().trim { it <= ' ' }
		val customerSection: String =
			edit_customer_section.getText().toString().trim { it <= ' ' }
		val customerPosition: String =
			edit_customer_position.getText().toString().trim { it <= ' ' }

		// The position is negative when nothing is selected, for example when the industry fetch
		// failed and the spinner is empty. The method then returns before any network work.
		val position = spi_customer_group.getSelectedItemPosition()
		if (position < 0) {
			toastErrInternet!!.show()
			return
		}
		val data = _industrySpinnerAdapter!!.getItem(position)

		val customerGroupId: String? = data!!.first

		val zipCode: String = edit_zip_code.getText().toString().trim { it <= ' ' }
		val address1: String = edit_address1.getText().toString().trim { it <= ' ' }
		val address2: String = edit_address2.getText().toString().trim { it <= ' ' }
		val phoneNo: String = edit_phone_no.getText().toString().trim { it <= ' ' }
		val phoneNoMobile: String = edit_phone_no_mobile.getText().toString().trim { it <= ' ' }
		val fax: String = edit_fax.getText().toString().trim { it <= ' ' }
		val mailAddress: String = edit_mail_address.getText().toString().trim { it <= ' ' }
		val url: String = edit_url.getText().toString().trim { it <= ' ' }
		val numberOfEmp: String =
			edit_number_of_emp.getText().toString().trim { it <= ' ' }
		val note: String = edit_note.getText().toString().trim { it <= ' ' }
		// The selected stakeholder lists are turned into strings, which are sent as upsert
		// parameters and checked for size below.
		val ownerEmp = TargetStakeholderManager.convertTargetStakeholderListToTargetStakeholderFormat(
			_ownerEmps
		)
		val authority =
			TargetStakeholderManager.convertTargetStakeholderListToTargetStakeholderFormat(
				_authorities
			)

		//担当者の数チェック
		if (ownerEmp != null) {
			// More than 30 comma-separated owners stops the save; message s5254 has {0} replaced
			// by s5217. For example, 31 ids abort the save, while 30 proceed. A null ownerEmp
			// skips this check.
			val ownerEmps =
				ownerEmp.split(",").toTypedArray()
			if (ownerEmps.size > 30) {
				Toast.makeText(
					this,
					getString(R.string.s5254).replace("{0}", getString(R.string.s5217)),
					Toast.LENGTH_LONG
				).show()
				return
			}
		}

		//権限数超過時のメッセージ
		val toast: Toast =
			Toast.makeText(
				this,
				getString(R.string.s5254).replace("{0}", getString(R.string.s5271)),
				Toast.LENGTH_LONG
			)

		// プログレス表示（動作完了まで処理をロックする）
		val ctlLoading = CtlLoading(this)
		// Shown before the thread starts and closed in the finally block below, so every exit path
		// from the try, including the early returns, closes it.
		ctlLoading.show()

		// Bound to the main looper, so the closing steps posted below run on the UI thread.
		val handler = Handler(Looper.getMainLooper())

		// 処理開始（別スレッドで作業）
		val thread = Thread(Runnable {
			val connect = HttpConnect()
			val csvManager = CsvManager()
			val sqLiteManager = SQLiteManager()
			// Nothing is sent for the upsert until the server has approved the authority count.
			try {
				//▼アップサート
				val strBuf = StringBuilder()

				// 権限数チェック
				val sqlResult = connect.http2data(
					LoginInfo.ComId,
					LoginInfo.ClientId,
					LoginInfo.SyncPassword,

					"SELECT "
							+ "[dbo].[Customer_CheckAuthorityCount](@1); ",
					arrayOf<String?>(authority)
				)
				// A non-OK result is only logged. The loading view closes through finally, and the
				// screen stays open without a message.
				if (connect.checkSqlResult(sqlResult) != HttpConnect.SrvSqlReturn.OK) {
					Log.e(
						CTLNAME,
						"#### SQLエラー発生 ##### sqlResult=$sqlResult"
					)
					return@Runnable
				}

				val rowsCustomer = connect.httpResultSplit(sqlResult!!)
				// A first column of 1 in the first row means the authority list is over the
				// server's limit; the prepared message is shown and nothing is saved.
				if (rowsCustomer[0]!![0]!!.toInt() == 1) {
					toast.show()

					return@Runnable
				}
				// The upsert and a read-back SELECT are joined into one newline-separated batch.
				// The upsert takes 23 parameters in the order listed, with the literal "1" in the
				// 20th position.
				strBuf.append(
					csvManager.createCsvCustom(
						"EXECUTE [dbo].[upsert_customerMaster] "
								+ "@1,"
								+ "@2,"
								+ "@3,"
								+ "@4,"
								+ "@5,"
								+ "@6,"
								+ "@7,"
								+ "@8,"
								+ "@9,"
								+ "@10,"
								+ "@11,"
								+ "@12,"
								+ "@13,"
								+ "@14,"
								+ "@15,"
								+ "@16,"
								+ "@17,"
								+ "@18,"
								+ "@19,"
								+ "@20,"
								+ "@21,"
								+ "@22,"
								+ "@23 ",
						LoginInfo.ComId!!,
						_customerId!!,
						customerName,
						customerNameKana,
						customerEmpName,
						customerEmpNameKana,
						customerSection,
						customerPosition,
						customerGroupId!!,
						zipCode,
						address1,
						address2,
						phoneNo,
						phoneNoMobile,
						fax,
						mailAddress,
						url,
						numberOfEmp,
						note,
						"1",
						ownerEmp,
						authority,
						LoginInfo.RgId!!
					)
				).append("\n")
				//▼更新後の情報を取得
				strBuf.append(
					csvManager.createCsv(
						"SELECT "
							+ "        "
							+ " [comID] "
							+ ",[customerID] "
							+ ",[authorityRgIds] "
							+ ",[authorityNames] "
							+ ",[customerName] "
							+ ",[customerNameKana] "
							+ ",[customerEmpName] "
							+ ",[customerEmpNameKana] "
							+ ",[sectionName] "
							+ ",[positionName] "
							+ ",[industryKindID] "
							+ ",[industryName] "
							+ ",[zipCode] "
							+ ",[address1] "
							+ ",[address2] "
							+ ",[phoneNo] "
							+ ",[phoneNoMobile] "
							+ ",[faxNo] "
							+ ",[mailAddress] "
							+ ",[url] "
							+ ",[employeeCount] "
							+ ",[note] "
							+ ",[mobileAllow] "
							+ ",[ownerRgIds] "
							+ ",[ownerNames] "
							+ ",[registRgId] "
							+ ",[registName] "
							+ ",[registDate] "
							+ ",[updateDate] "
							+ ",[deleted] "
							+ "FROM [dbo].[Customer_GetCustomerMasterDetails](@1, @2) ",
						LoginInfo.ComId!!,
						_customerId!!
					)
				).append("\n")
				// Both statements go in a single request. The SELECT returns the row as the server
				// stored it, so the local copy can be replaced with exactly that row.
				val sqlResult2 = connect.http2datas(
					LoginInfo.ComId,
					LoginInfo.ClientId,
					LoginInfo.SyncPassword,
					strBuf.toString()
				)
				if (connect.checkSqlResult(sqlResult2) === HttpConnect.SrvSqlReturn.OK) {

					//SQLite準備
					val ras_db = Ras_db(_activity)
					// The read-back columns follow the numbered placeholders in both templates.
					// The DELETE carries all 30 placeholders but filters only on comID and
					// customerID; each of the remaining 28 only tests that the value in its
					// position is not null.
					sqLiteManager.allDeleteInsert(
						ras_db,
						sqlResult2,
						"DELETE FROM customerMaster "
								+ "  WHERE comID = ? "
								+ "        AND customerID = ? "
								+ "   AND ? IS NOT NULL "     // 3 authorityRgIds
								+ "   AND ? IS NOT NULL "     // 4 authorityNames
								+ "   AND ? IS NOT NULL "     // 5 customerName
								+ "   AND ? IS NOT NULL "     // 6 customerNameKana
								+ "   AND ? IS NOT NULL "     // 7 customerEmpName
								+ "   AND ? IS NOT NULL "     // 8 customerEmpNameKana
								+ "   AND ? IS NOT NULL "     // 9  sectionName
								+ "   AND ? IS NOT NULL "     // 10 positionName
								+ "   AND ? IS NOT NULL "     // 11 industryKindID
								+ "   AND ? IS NOT NULL "     // 12 industryName
								+ "   AND ? IS NOT NULL "     // 13 zipCode
								+ "   AND ? IS NOT NULL "     // 14 address1
								+ "   AND ? IS NOT NULL "     // 15 address2
								+ "   AND ? IS NOT NULL "     // 16 phoneNo
								+ "   AND ? IS NOT NULL "     // 17 phoneNoMobile
								+ "   AND ? IS NOT NULL "     // 18 faxNo
								+ "   AND ? IS NOT NULL "     // 19 mailAddress
								+ "   AND ? IS NOT NULL "     // 20 url
								+ "   AND ? IS NOT NULL "     // 21 employeeCount
								+ "   AND ? IS NOT NULL "     // 22 note
								+ "   AND ? IS NOT NULL "     // 23 mobileAllow
								+ "   AND ? IS NOT NULL "     // 24 ownerRgIds
								+ "   AND ? IS NOT NULL "     // 25 ownerNames
								+ "   AND ? IS NOT NULL "     // 26 registRgId,
								+ "   AND ? IS NOT NULL "     // 27 registName,
								+ "   AND ? IS NOT NULL "     // 28 registDate,
								+ "   AND ? IS NOT NULL "     // 29 updateDate,
								+ "   AND ? IS NOT NULL "     // 30 deleted,
								+ "; ",
						("INSERT INTO customerMaster "
								+ "   ( "
								+ " _id "
								+ ",comID "
								+ ",customerID "
								+ ",authorityRgIds "
								+ ",authorityNames "
								+ ",customerName "
								+ ",customerNameKana "
								+ ",customerEmpName "
								+ ",customerEmpNameKana "
								+ ",sectionName "
								+ ",positionName "
								+ ",industryKindID "
								+ ",industryName "
								+ ",zipCode "
								+ ",address1 "
								+ ",address2 "
								+ ",phoneNo "
								+ ",phoneNoMobile "
								+ ",faxNo "
								+ ",mailAddress "
								+ ",url "
								+ ",employeeCount "
								+ ",note "
								+ ",mobileAllow "
								+ ",ownerRgIds "
								+ ",ownerNames "
								+ ",registRgId "
								+ ",registName "
								+ ",registDate "
								+ ",updateDate "
								+ ",deleted "
								+ ")"
								+ "     VALUES "
								+ "  (  " + "null " //_id
								+ "," + "?" //1 comID
								+ "," + "?" //2 customerID
								+ "," + "?" //3 authorityRgIds
								+ "," + "?" //4 authorityNames
								+ "," + "?" //5 customerName
								+ "," + "?" //6 customerNameKana
								+ "," + "?" //7 customerEmpName
								+ "," + "?" //8 customerEmpNameKana
								+ "," + "?" //9 sectionName
								+ "," + "?" //10 positionName
								+ "," + "?" //11 industryKindID
								+ "," + "?" //12 industryName
								+ "," + "?" //13 zipCode
								+ "," + "?" //14 address1
								+ "," + "?" //15 address2
								+ "," + "?" //16 phoneNo
								+ "," + "?" //17 phoneNoMobile
								+ "," + "?" //18 faxNo
								+ "," + "?" //19 mailAddress
								+ "," + "?" //20 url
								+ "," + "?" //21 employeeCount
								+ "," + "?" //22 note
								+ "," + "?" //23 mobileAllow
								+ "," + "?" //24 ownerRgIds
								+ "," + "?" //25 ownerNames
								+ "," + "?" //26 registRgId,
								+ "," + "?" //27 registName,
								+ "," + "?" //28 registDate,
								+ "," + "?" //29 updateDate,
								+ "," + "?" //30 deleted
								+ ");"
								+ "     "
								)
					)
					ras_db.close()
				} else {
					// A failed batch shows the generic error and returns, so the screen stays open
					// in edit mode.
					toastErr!!.show()
					return@Runnable
				}



			}
			catch (e: Exception) {
				// Any exception, including from the !! checks on the login values or the group id,
				// is logged and reported, and the screen stays open.
				Log.e(CTLNAME, "#### エクセプション発生 CreateCustomer()　##### e=$e")
				toastErr!!.show()

				return@Runnable
			}
			finally {
				// Runs before the post below. Only a save that completes the try without returning
				// reaches that post.
				ctlLoading.close()
			}

			// メインスレッドで描画処理を実施
			handler.post(Runnable {
				//表示
				SystemManager.disableSoftKeyboard(_activity!!) //キーボードを隠す
				toastSend!!.show()
				// RESULT_OK tells the caller the save finished. When the caller is the
				// reference-mode instance (request code 1), it reloads from SQLite whatever the
				// result.
				setResult(RESULT_OK)
				//呼び元画面に戻る
				finish()
			})
		})

		thread.start()
	}

	/*************************************************************************
	 * 部品クリック時
	 *************************************************************************/
	override fun onClick(v: View) {
		when (v.id) {
			// In reference mode this starts a fresh instance of this class in edit mode with the
			// same id; the current instance stays beneath it and reloads on return.
			R.id.txt_create ->  // [編集]→編集、[登録]ボタン押下→保存
				if (_isEditMode) {
					// 保存
					CreateCustomer()
				} else {
					// 編集モードで開き直す
					val paramData = arrayOf(
						EDIT_MODE,
						_customerId
					)
					iCustomerDetails.putExtra(
						"ExtraKeyType",
						RgFunction.CUSTOMER_DETAILS.getText()
					)
					iCustomerDetails.putExtra("ExtraKeyParams", paramData)
					// Request code 1 ties the return to the reload branch in onActivityResult.
					_activity!!.startActivityForResult(iCustomerDetails, 1)
				}
			// The picker gets the current owners as its starting selection and s5273 as its
			// parameter; its answer comes back under request code 2.
			R.id.txt_owner_emp -> {
				iCtlSelectOwnerEmpList.putExtra(
					"ExtraKeyType",
					RgFunction.CUSTOMER_DETAILS.getText()
				)
				iCtlSelectOwnerEmpList.putExtra(
					"ExtraKeyParams",
					arrayOf(getString(R.string.s5273))
				) //[担当従業員]
				iCtlSelectOwnerEmpList.putExtra(
					"ExtraKeyValues",
					_ownerEmps as Serializable
				)
				startActivityForResult(iCtlSelectOwnerEmpList, 2)
			}
			// Same as the owner picker, but with the authorities list, s5274 and request code 3.
			R.id.txt_authority -> {
				iCtlSelectAuthorityList.putExtra(
					"ExtraKeyType",
					RgFunction.CUSTOMER_DETAILS.getText()
				)
				iCtlSelectAuthorityList.putExtra(
					"ExtraKeyParams",
					arrayOf(getString(R.string.s5274))
				) //[権限]
				iCtlSelectAuthorityList.putExtra(
					"ExtraKeyValues",
					_authorities as Serializable
				)
				startActivityForResult(iCtlSelectAuthorityList, 3)
			}
		}
	}

	/*****************************************************************************
	 * コンポーネントの取得とイベントセット
	 *****************************************************************************/
	override fun findViews() {
		//閉じるボタン
		super.setClickListenerCloseButton()

		//ヘッダーのタイトル
		txt_header_title = findViewById<View>(R.id.txt_header_title) as TextView
		txt_header_title.text = getString(R.string.s5086) //[得意先詳細] ヘッダーの表記

		//登録ボタン
		txt_create = findViewById<View>(R.id.txt_create) as TextView
		// Always made visible here; setCursorToView may hide it again once the row's owners and
		// registrant are known.
		txt_create.visibility = View.VISIBLE
		txt_create.setOnClickListener(this)

		edit_customer_name = findViewById<View>(R.id.edit_customer_name) as EditText

		layout_customer_name_kana =
			findViewById<View>(R.id.layout_customer_name_kana) as LinearLayout

		edit_customer_name_kana =
			findViewById<View>(R.id.edit_customer_name_kana) as EditText

		edit_customer_emp_name = findViewById<View>(R.id.edit_customer_emp_name) as EditText

		layout_customer_emp_name_kana =
			findViewById<View>(R.id.layout_customer_emp_name_kana) as LinearLayout

		edit_customer_emp_name_kana =
			findViewById<View>(R.id.edit_customer_emp_name_kana) as EditText
		edit_customer_section = findViewById<View>(R.id.edit_customer_section) as EditText
		edit_customer_position = findViewById<View>(R.id.edit_customer_position) as EditText
		txt_customer_group = findViewById<View>(R.id.txt_customer_group) as TextView
		spi_customer_group = findViewById<View>(R.id.spi_customer_group) as Spinner
		edit_zip_code = findViewById<View>(R.id.edit_zip_code) as EditText
		edit_address1 = findViewById<View>(R.id.edit_address1) as EditText
		edit_address2 = findViewById<View>(R.id.edit_address2) as EditText
		edit_phone_no = findViewById<View>(R.id.edit_phone_no) as EditText
		edit_phone_no_mobile = findViewById<View>(R.id.edit_phone_no_mobile) as EditText
		edit_fax = findViewById<View>(R.id.edit_fax) as EditText
		edit_mail_address = findViewById<View>(R.id.edit_mail_address) as EditText
		edit_url = findViewById<View>(R.id.edit_url) as EditText
		edit_number_of_emp = findViewById<View>(R.id.edit_number_of_emp) as EditText
		edit_note = findViewById<View>(R.id.edit_note) as EditText


		txt_owner_emp = findViewById<View>(R.id.txt_owner_emp) as TextView
		txt_owner_emp.setOnClickListener(this)
		txt_authority = findViewById<View>(R.id.txt_authority) as TextView
		txt_authority.setOnClickListener(this)
		txt_register_emp = findViewById<View>(R.id.txt_register_emp) as TextView

		// 言語による変更
		if (!SystemManager.isJapanese()) {
			// The kana rows are hidden entirely when the system language is not Japanese.
			layout_customer_name_kana!!.setVisibility(View.GONE)
			layout_customer_emp_name_kana!!.setVisibility(View.GONE)
		}
	}

	/*********************************************************************
	 * Intentセット
	 *********************************************************************/
	override fun setIntent() {
		//Intent
		iCustomerDetails = Intent(applicationContext, CtlCustomerDetails::class.java)
		// These intents are reused for every click; only their extras change between launches.
		iCtlSelectOwnerEmpList = Intent(applicationContext, CtlSelectOwnerEmpList::class.java)
		iCtlSelectAuthorityList = Intent(applicationContext, CtlSelectAuthorityList::class.java)
	}

	/***************************************************************************************
	 * 戻り
	 ***************************************************************************************/
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		when (requestCode) {
			// The edit-mode instance rewrites the local customerMaster row when it saves, so
			// rereading SQLite shows the changes; cancelling simply rereads the same row.
			1 -> {
				showViewData()
			}
			// Only RESULT_OK replaces the owners. The list and label come from the ResultValues
			// and ResultNames extras, and the !! on data throws if no intent is returned.
			2 -> if (resultCode == RESULT_OK) {
				_ownerEmps =
					data!!.getSerializableExtra("ResultValues") as ArrayList<TargetStakeholder>
				val names = data.getStringExtra("ResultNames")
				txt_owner_emp.setText(names)
			}
			// Like request 2, but it updates the authorities and shows the names through
			// setAuthorityText.
			3 -> if (resultCode == RESULT_OK) {
				_authorities =
					data!!.getSerializableExtra("ResultValues") as ArrayList<TargetStakeholder>
				val names = data.getStringExtra("ResultNames")
				setAuthorityText(names!!)
			}
		}
	}

	// 権限の表記
	private fun setAuthorityText(authorityNames: String) {
		// An empty string shows the s5167 text in place of names.
		if (authorityNames.length > 0) txt_authority.setText(authorityNames) else txt_authority.setText(
			getString(R.string.s5167)
		)
	}

	/********************************************************************************************
	 * 業種スピナーのKeyValuePairAdapterクラス
	 ********************************************************************************************/
	inner class KeyValuePairAdapter(
		context: Context?,
		resourceId: Int,
		list: ArrayList<Pair<String?, String?>>?
	) :
		ArrayAdapter<Pair<String?, String?>?>(context!!, resourceId, list!!) {
		// ドロップダウンの部分も値を表示
		override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
			// Shows the industry name (second) in the open list instead of the text ArrayAdapter
			// would otherwise build from the Pair.
			val view: TextView = super.getDropDownView(position, convertView, parent) as TextView
			val data = getItem(position)
			view.text = data!!.second
			return view
		}

		/**
		 * Shows the selected industry's name at the text_size_s dimension, which is applied in
		 * pixels.
		 */
		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			val view: TextView = super.getView(position, convertView, parent) as TextView
			view.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				resources.getDimension(R.dimen.text_size_s)
			)
			val data = getItem(position)
			view.text = data!!.second
			return view
		}
	}
}
