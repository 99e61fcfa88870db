/*
 * Shows the shared-file list from a local SQLite table and keeps that table in step with the
 * server. On start the fragment first binds whatever rows are already cached. It then fetches the
 * first page of up to 10 rows on a background thread, replaces the whole table with them and
 * rebinds the list on the main thread. When scrolling nears the end, the list-reading manager
 * triggers additional reading, and getSrvInsertSqliteAdditionalReading fetches the next page,
 * keyed by the previous page's last registDate, into the same table. The current search word in
 * _searchWord goes with every request, and submitting or clearing a search restarts from the first
 * page.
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
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.cursoradapter.widget.SimpleCursorAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.Locale

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.FileManager
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.ListViewAddReadingManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager
import jp.bravavo.rgroup.android.googleplay.share.TimeManager

/**
 * Registers itself as the list's scroll listener, the swipe layout's refresh listener and the
 * reading manager's callbacks, so all three feed back into the fetch methods below.
 */
class CtlFileSharingList : CtlFragmentBase(), AbsListView.OnScrollListener, ControllerInterface, ListViewAddReadingManager.ListViewAddReadingManagerCallbacks, SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Both intents are built once in setIntent and reused; each row tap overwrites the details
	 * intent's "ExtraKeyParams" extra before launching it.
	 */
	private var iFileSharingDetails: Intent? = null
	private var iFileSharingCreate: Intent? = null
	private var search_view_file: SearchView? = null
	private var fab_file_create: FloatingActionButton? = null
	@kotlin.jvm.JvmField
	var swipe_refresh_file: SwipeRefreshLayout? = null
	var _searchWord = ""
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		_rootView = inflater.inflate(R.layout.file_sharing_list, container, false)
		return _rootView
	}
	
	/**
	 * Order matters: the intents must exist before findViews wires clicks that launch them, and
	 * showViewData binds the cached rows before getSrvInsertSqlite starts the slower network
	 * refresh.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		CTLNAME = "CtlFileSharingList"
		setIntent()
		findViews()
		setVariables()
		showViewData()
		getSrvInsertSqlite()
	}
	
	override fun setIntent() {
		iFileSharingDetails = Intent(_activity, CtlFileSharingDetails::class.java)
		iFileSharingCreate = Intent(_activity, CtlFileSharingCreate::class.java)
	}
	
	override fun findViews() {
		_listViewAddReadingManager.setCallbacks(this)
		// The footer is attached before any adapter is set in setCursorToView.
		_listViewAddReadingManager.setListViewFooter(_activity!!, listView)
		
		// ### スワイプ更新
		swipe_refresh_file = _activity!!.findViewById(R.id.swipe_refresh_file)
		swipe_refresh_file!!.setColorSchemeColors(Color.GRAY)
		swipe_refresh_file!!.setOnRefreshListener(this)
		
		// ### サーチビュー
		search_view_file = _activity!!.findViewById(R.id.search_view_file)
		search_view_file!!.setQueryHint(getString(R.string.s5031))
		search_view_file!!.setIconifiedByDefault(false)
		// Makes the inner search plate transparent so the default underline background of the
		// query field is hidden.
		search_view_file!!.findViewById<View>(R.id.search_plate).setBackgroundColor(ResourcesCompat.getColor(resources, R.color.transparent, null))
		search_view_file!!.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				search_view_file!!.onActionViewExpanded() // Searchviewを展開
			}
		})
		search_view_file!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
			override fun onQueryTextSubmit(query: String): Boolean {
				
				_searchWord = query
				// Caps the query sent to the server, e.g. a 150-character query is submitted as
				// its first 100 characters.
				if (_searchWord.length > 100) {
					_searchWord = _searchWord.substring(0, 100)
				}
				getSrvInsertSqlite()
				return false
			}
			
			override fun onQueryTextChange(newText: String): Boolean {
				// Only an emptied box triggers a reload; typing alone does not filter until the
				// query is submitted.
				if (newText.length == 0) {
					_searchWord = newText
					getSrvInsertSqlite()
				}
				return false
			}
		})
		
		// ### リストビュー
		listView!!.setOnScrollListener(this)
		listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
			override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
				// Moves the shared fragment cursor to the tapped row and reads its _id and rgId,
				// which travel to the details screen as a two-element array.
				cursor!!.moveToPosition(position)
				val _ID: String? = cursor!!.getString(cursor!!.getColumnIndexOrThrow("_id"))
				val fileSharingRgId: String? = cursor!!.getString(cursor!!.getColumnIndexOrThrow("rgId"))
				val params = arrayOf<String?>(_ID, fileSharingRgId)
				iFileSharingDetails!!.putExtra("ExtraKeyParams", params) //次画面へ送る値をセット
				// The FILESHARING_LIST request code is used for both details and create, so
				// results from either come back under the same id.
				_activity!!.startActivityForResult(iFileSharingDetails, CtlMain.RgFunction.FILESHARING_LIST.id) //次画面を呼び出し
			}
		}
		
		// ### FAB
		fab_file_create = _activity!!.findViewById(R.id.btn_file_sharing_create)
		fab_file_create!!.setOnClickListener { _activity!!.startActivityForResult(iFileSharingCreate, CtlMain.RgFunction.FILESHARING_LIST.id) } //次画面を呼び出し
		
	}
	
	override fun setVariables() {}
	override fun showViewData() {
		// Each call opens a fresh Ras_db, queries, rebinds the adapter and then closes the helper.
		ras_db = Ras_db(_activity)
		fileSharingList()
		setCursorToView()
		ras_db!!.close()
	}
	
	private fun fileSharingList() {
		try {
			/*
			 * DBからデータを所得しCursorに格納する。
			 */
			val rawQuery: String
			// fileID is aliased to _id because CursorAdapter needs a column of that name; rows
			// marked deleted are skipped and the newest registDate comes first.
			rawQuery = "SELECT                          fileID as _id                " +
					  ",rgId                        " + ",comID                       " + ",fileName                    " + ",empName                     " + ",fileSize                    " + ",mimeType                    " + ",registDate             FROM fileSharing             WHERE deleted = '0'          ORDER BY registDate DESC     ; "
			// If the query throws, the helper is closed and cursor keeps its previous value, so
			// setCursorToView rebinds the old rows.
			cursor = ras_db!!.readableDatabase.rawQuery(rawQuery, arrayOf<String>())
		} catch (e: Exception) {
			ras_db!!.close()
		}
	}
	
	private fun setCursorToView() {
		// From and to are empty because getView fills every field by hand instead of relying on
		// SimpleCursorAdapter's column mapping.
		listAdapter = SimpleCursorAdapterFileSharing(_activity!!, R.layout.file_sharing_list_item, cursor, arrayOf(), intArrayOf())
		// Restores the scroll position stored in the reading manager after the new adapter is set.
		_listViewAddReadingManager.setListViewPrePosition(listView!!)
	}
	
	override fun getSrvInsertSqlite() {
		// Bound to the main looper so the UI part at the end of the worker can be posted back from
		// the background thread.
		val handler = Handler(Looper.getMainLooper()) // 画面操作執筆イベントキュー
		val runnable = Runnable {
			val sqliteFunc: SQLiteManager
			sqliteFunc = SQLiteManager()
			val httpFunc: HttpConnect
			httpFunc = HttpConnect()
			try {
				/*
				 * #リクエストパラメータの準備
				 * @1 rgId
				 * @2 registDate
				 * @3 searchWord
				 */
				val sendParams: Array<String?>
				// The first page sends an empty registDate key, whereas additional reading sends
				// the last key it received.
				sendParams = sqliteFunc.makeArgumentArray(arrayOfNulls(3), LoginInfo.RgId, "", _searchWord)
				
				// ## 送信
				val sql: String
				// Column order fixes the index used below: rgId 0, comID 1, fileID 2, empName 3 …
				// comment 12, registDate 13, updateDate 14, deleted 15, so 16 values per row.
				sql = " SELECT TOP 10                     rgId                    " +
						  ",comID                   " + ",fileID                  " + ",empName                 " + ",shareLevel              " + ",isDeletable             " + ",isEditable              " + ",authorityRgIds          " + ",authorityEmpNames       " + ",fileName                " + ",fileSize                " + ",mimeType                " + ",comment                 " + ",registDate              " + ",updateDate              " + ",deleted            FROM [dbo].[FileSharing_GetFileSharingList](@1, @2, @3)  ORDER BY registDate DESC "
				val result: String?
				result = httpFunc.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sql, sendParams)
				if (httpFunc.checkSqlResult(result) === HttpConnect.SrvSqlReturn.OK) {
					
					// ### データだけを二次元配列にする。
					val data2dim = httpFunc.httpResultSplit(result!!)
					if (data2dim.size > 0) {
						// The last row's registDate (index 13) becomes the key for the next page;
						// with zero rows the old key is kept.
						_listViewAddReadingManager.addReadingkeyRegistDate = data2dim[data2dim.size - 1]?.get(13)
					}
					// Read later on the main thread to decide whether the footer should still
					// allow additional reading.
					_listViewAddReadingManager.readRecordCount = data2dim.size
					val ras_db: Ras_db
					// allDeleteInsertAllClear receives a DELETE that empties the table and an
					// INSERT whose _id is null so SQLite assigns it; the 16 placeholders take the
					// 16 server columns in the order listed above.
					ras_db = Ras_db(_activity)
					// 全削除しSQLiteへインサート
					sqliteFunc.allDeleteInsertAllClear(ras_db,
							result,
							" DELETE FROM fileSharing  ;",
							" INSERT INTO [fileSharing]            (_id                             " +
									  ",[rgId]                          " + ",[comID]                         " + ",[fileID]                        " + ",[empName]                       " + ",[shareLevel]                    " + ",[isDeletable]                   " + ",[isEditable]                    " + ",[authorityRgIds]                " + ",[authorityEmpNames]             " + ",[fileName]                      " + ",[fileSize]                      " + ",[mimeType]                      " + ",[comment]                       " + ",[registDate]                    " + ",[updateDate]                    " + ",[deleted]                       )      VALUES               (null              " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             );  ")
					ras_db.close() // #DBの接続を切る
				} else {
					toastErrInternet!!.show()
				}
			} catch (e: Exception) {
				Log.e(CTLNAME, "Runnable##### DBのエクセプション発生（サーバからファイル共有一覧取得） ##### e=$e")
			}
			// Posted whether the fetch succeeded or failed, so the swipe spinner always stops and
			// the list is rebound from SQLite.
			handler.post(
					Runnable {
						try {
							/**************************************************
							 * UIの構築
							 */
							// #スワイプリフレッシュの停止
							if (swipe_refresh_file!!.isRefreshing) {
								swipe_refresh_file!!.isRefreshing = false
							}
							// If the fetch failed before the count was stored, readRecordCount
							// still holds the value from the previous fetch.
							_listViewAddReadingManager.setListViewAddReadingPossible(_listViewAddReadingManager.readRecordCount, listView!!)
							_listViewAddReadingManager.clearListViewPosition()
							// Re-queries SQLite so the list shows what the worker just wrote.
							showViewData()
						} catch (e: Exception) {
							Log.e(CTLNAME, "handler.post ##### エクセプション発生(SQLiteからデータを取得してListViewにバインド)  ##### e=$e")
						}
					}
			)
		}
		// Every call starts a new thread, so a swipe and a search submitted close together run as
		// separate fetches.
		val thread = Thread(runnable)
		thread.start()
	}
	
	//### 追加読み込み：サーバから続きを取得してSQLiteへ登録し、取得件数を返す
	override fun getSrvInsertSqliteAdditionalReading(): Int {
		val sqliteFunc: SQLiteManager
		sqliteFunc = SQLiteManager()
		
		// Returns 0 without any network request when no registDate key has been stored.
		if (_listViewAddReadingManager.addReadingkeyRegistDate == null) {
			return 0
		}
		var result = 0
		try {
			val httpFunc: HttpConnect
			httpFunc = HttpConnect()
			
			/*******************************
			 * リクエストパラメータの準備
			 * @1 rgId
			 * @2 registDate
			 * @3 searchWord
			 */
			val sendParams: Array<String?>
			// Passes the registDate of the previous page's last row as @2, together with the same
			// search word as the first page.
			sendParams = sqliteFunc.makeArgumentArray(arrayOfNulls(3),
					LoginInfo.RgId,
					_listViewAddReadingManager.addReadingkeyRegistDate,
					_searchWord)
			
			// ## 送信
			val sql: String
			sql = " SELECT TOP 10                     rgId                    " +
					  ",comID                   " + ",fileID                  " + ",empName                 " + ",shareLevel              " + ",isDeletable             " + ",isEditable              " + ",authorityRgIds          " + ",authorityEmpNames       " + ",fileName                " + ",fileSize                " + ",mimeType                " + ",comment                 " + ",registDate              " + ",updateDate              " + ",deleted            FROM [dbo].[FileSharing_GetFileSharingList](@1, @2, @3)  ORDER BY registDate DESC "
			val httpResult: String?
			httpResult = httpFunc.http2data(LoginInfo.ComId, LoginInfo.ClientId, LoginInfo.SyncPassword, sql, sendParams)
			
			// ### チェック
			if (httpFunc.checkSqlResult(httpResult) === HttpConnect.SrvSqlReturn.OK) {
				
				// ### データだけを二次元配列にする。
				val data2dim = httpFunc.httpResultSplit(httpResult!!)
				
				// The key moves forward only when rows arrived; an empty page leaves it unchanged.
				if (data2dim.size > 0) {
					_listViewAddReadingManager.addReadingkeyRegistDate = data2dim[data2dim.size - 1]?.get(13)
				}
				// Returns the number of rows received; it stays 0 on a failed check or an
				// exception.
				result = data2dim.size
				val ras_db: Ras_db
				// The DELETE binds the same 16 values as the INSERT: the first three match rgId,
				// comID and fileID, and the other 13 appear only in "? IS NOT NULL" checks. An
				// incoming row therefore replaces a cached row with the same keys instead of
				// duplicating it, but if any of its fields is null the delete does not match.
				ras_db = Ras_db(_activity)
				sqliteFunc.allDeleteInsert(ras_db,
						httpResult,
						" DELETE FROM fileSharing  WHERE rgId         = ?    AND comID        = ?    AND fileID       = ?    AND ? IS NOT NULL       AND ? IS NOT NULL       AND ? IS NOT NULL       AND ? IS NOT NULL       AND ? IS NOT NULL       AND ? IS NOT NULL       AND ? IS NOT NULL       AND ? IS NOT NULL       AND ? IS NOT NULL       AND ? IS NOT NULL       AND ? IS NOT NULL       AND ? IS NOT NULL       AND ? IS NOT NULL     ; ",
						" INSERT INTO [fileSharing]            (_id                             " +
								  ",[rgId]                          " + ",[comID]                         " + ",[fileID]                        " + ",[empName]                       " + ",[shareLevel]                    " + ",[isDeletable]                   " + ",[isEditable]                    " + ",[authorityRgIds]                " + ",[authorityEmpNames]             " + ",[fileName]                      " + ",[fileSize]                      " + ",[mimeType]                      " + ",[comment]                       " + ",[registDate]                    " + ",[updateDate]                    " + ",[deleted]                       )      VALUES               (null              " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             " + ",?             );  ")
				ras_db.close() // #DBの接続を切る
			} else {
				toastErrInternet!!.show()
			}
		} catch (e: Exception) {
			Log.e(CTLNAME, "Runnable##### DBのエクセプション発生（サーバからファイル共有一覧取得） ##### e=$e")
		}
		return result
	}
	
	// ### スクロール
	override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
		// The manager decides from the visible range and the total item count whether the end is
		// near enough to load more.
		if (_listViewAddReadingManager.isAddlReadingPossible(firstVisibleItem, visibleItemCount, totalItemCount)) {
			_listViewAddReadingManager.additionalReading(listView!!)
		}
	}
	
	override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
	
	// ### perform SwipeRefresh
	override fun onRefresh() {
		// A swipe restarts from the first page with the current search word, discarding rows
		// loaded by additional reading.
		getSrvInsertSqlite()
	}
	
	fun reloadList() {
		// Rebinds from SQLite only, without a server request, and only while the fragment is
		// attached to an activity.
		if (!isDetached && activity != null) {
			_listViewAddReadingManager.clearListViewPosition()
			showViewData()
		}
	}
	
	override fun contentsFromView() {}
	
	/**
	 * リストビュー
	 */
	inner class SimpleCursorAdapterFileSharing(context: Context,
											   layout: Int,
											   c: Cursor?,
											   from: Array<String>?,
											   to: IntArray?) : SimpleCursorAdapter(context, layout, c, from, to, 0) {
		/**
		 * Assigned in the init block from the context's layout inflater service.
		 */
		private val inflater: LayoutInflater
		/**
		 * Overrides the adapter's own binding; a recycled convertView is reused and only inflated
		 * when null.
		 */
		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			
			// ### convertViewがnullなら新規にViewを生成。非nullなら再利用。
			var view = convertView
			if (view == null) {
				// #レイアウトファイルから新しくビューを生成、リストに追加
				view = inflater.inflate(R.layout.file_sharing_list_item, null)
			}
			var c = cursor //アダプタのカーソルを所得
			// With an empty cursor the inflated row is returned without any data filled in.
			if (c.getCount() > 0) {
				// 表示するデータを取得 カーソルをポジションに移動
				c.moveToPosition(position)
				var columnIndex: Int
				//ファイルのタイプイメージ
				columnIndex = c.getColumnIndex("fileName")
				val fileName = c.getString(columnIndex)
				//登録日
				columnIndex = c.getColumnIndex("registDate")
				val registDate = c.getString(columnIndex)
				//登録者名
				columnIndex = c.getColumnIndex("empName")
				val empName = c.getString(columnIndex)
				//会社ID
				columnIndex = c.getColumnIndex("comID")
				val comID = c.getString(columnIndex)
				//属性
				val extension = FileManager.getExtension(fileName)!!.lowercase(Locale.getDefault())
				
				//###ファイルタイプアイコンの表示
				val img_file_type = view!!.findViewById<View>(R.id.img_file_type) as ImageView
				// #サムネイルの表示
				val thumbnailUrl: String
				// Image extensions get a server thumbnail at the thumbnail path, then comID, then
				// the URL-encoded file name; every other extension gets a static icon from
				// FileManager.
				if (FileManager.ImageExtensionList.contains(extension)) {
					thumbnailUrl = HttpConnect.FileSharingThumbnailPath + "/" +
							comID +
							"/" +
							FileManager.convertFileNameURLEncode(fileName)
					// ### サムネイル画像を設定
					if (img_file_type.tag == null ||
							img_file_type.tag != thumbnailUrl) {
						// ### タグ（ファイル名：拡張子付）が変わった時、初期画像を設定
						img_file_type.setImageResource(R.drawable.filetype_default)
					}
					
					// ### サムネイル取得
					try {
						// The tag records which URL this view is waiting for, and the placeholder
						// above is reset only when the tag changes, so rebinding the same row does
						// not flash the default icon.
						img_file_type.tag = thumbnailUrl
						ImageManager().imageTasks(img_file_type, thumbnailUrl)
					} catch (e: Exception) {
						img_file_type.setImageResource(R.drawable.filetype_default)
					}
				} else {
					// ### ファイルタイプに対応した画像を設晶
					FileManager.setFileTypeImage(img_file_type, fileName)
				}
				
				//ファイル名
				val txt_file_name = view.findViewById<View>(R.id.txt_file_name) as TextView
				txt_file_name.text = FileManager.getDisplayFileName(fileName)
				//登録日
				val txt_file_data = view.findViewById<View>(R.id.txt_file_data) as TextView
				// registDate is parsed to a Calendar, formatted back to a string and passed to the
				// relative-time helper, then joined to empName with a full-width space.
				txt_file_data.text = TimeManager.getDiffTimeStringOneDay(con, TimeManager().date2string(TimeManager().stringToCalendar(registDate))) + "　" + empName
			}
			return view
		}
		
		/**
		 * Kept from the constructor for the time helper in getView.
		 */
		private val con: Context
		
		init {
			con = context
			inflater = con.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		}
	}
}
