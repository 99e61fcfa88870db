/*
 * Shows who has read a bulletin board article, a mail or a notice to all, one row per reader, with
 * unread readers dimmed. onCreate takes a function type and parameters from the intent, then
 * getSrvInsertSqlite starts a worker thread that picks a server query for that type and sends it
 * with the login credentials. The returned rows become Stakeholder objects in _stakeholders, and
 * showRead is then posted to the main thread to bind them to the ListView and hide the progress
 * bar. The header menu lets the user switch _readType, which runs the same fetch again.
 */
package jp.bravavo.rgroup.android.googleplay

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat

import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Logger
import jp.bravavo.rgroup.android.googleplay.share.SQLiteManager

// --------------------------------------------------------------------------------- //
// Title   ：CtlReadList
// Function：Read List
// --------------------------------------------------------------------------------- //

class CtlReadList : CtlActivityBase(), ControllerInterface {

    // (Definition of local class) -------------------------------------------- //

    // Stakeholder
    inner class Stakeholder {
        /**
         * One reader row, filled from result columns 1 to 5 in getSrvInsertSqlite; looked equal to
         * "0" marks the reader as unread.
         */
        var comId: String? = null
        var comName: String? = null
        var empName: String? = null
        var imageName: String? = null
        var looked: String? = null
    }

    // (Internal variables) ---------------------------------------------------- //

    // List view and its loading indicator
    private lateinit var empty: ProgressBar
    /**
     * The list and its progress bar must be bound by findViews before showRead runs, or the
     * lateinit access throws.
     */
    private lateinit var list: ListView

    // Stakeholders
    private var _stakeholders = ArrayList<Stakeholder>()

    // Read display format
    var _readType = ReadTypeSimplicity   // 0:list 1:Simplicity


    // onCreate (super class) ------------------------------------------------- //

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.rg_read_list)

        // CTLNAME is the log tag used by getSrvInsertSqlite, and _activity is the context for the
        // menu dialog.
        CTLNAME = "CtlReadList"
        _activity = this


        // Get the views
        findViews()

        // Get the instance variables
        setVariables()

        // Get the previous ctl's values from the intent
        val intent = intent
        // setIntent is empty, so the extras are read here. They must be set before
        // getSrvInsertSqlite runs, because the fetch branches on _funcType and reads _params.
        _funcType = intent.getStringExtra(ReadListExtraKeyFuncType)
        _params = intent.getStringArrayExtra(ReadListExtraKeyParams)


        // (Acquire the readers from the server) ---------------------------------------- //

        getSrvInsertSqlite()
    }


    // (Invoker of Stakeholders in server-synchronous-processing) ------------- //

    override fun getSrvInsertSqliteAdditionalReading() : Int {
        // Always returns 0.
        return 0
    }


    // (Display) -------------------------------------------------------------- //

    // Stakeholders
    private fun showRead() {

        // Configure the list views
        val adapter = object : ArrayAdapter<Stakeholder>(this, 0, _stakeholders) {

            // The inflater is looked up once per adapter instead of once per row.
            private val layoutInflater: LayoutInflater
            init {
                layoutInflater = context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) as LayoutInflater
            }

            // Android recycles row views, so every field is reset on each call rather than only
            // when the view is new.
            override fun getView(position: Int, convertView1: View?, parent: ViewGroup): View {
                var convertView: View? = convertView1
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.select_stakeholder_list_item, parent, false)
                }

                val item = getItem(position)

                // Dim the entries not yet read
                val layout = convertView!!.findViewById<LinearLayout>(R.id.layout_select_stakeholder_list)
                // Any value other than "0", including null, gives full opacity.
                if (item!!.looked == "0") {
                    layout.alpha = 0.5f
                } else {
                    layout.alpha = 1.0f
                }

                // Profile image
                val img_select_profile = convertView.findViewById<ImageView>(R.id.img_select_profile)
                // The default image is set first, so a recycled view does not keep the previous
                // row's picture while the new image loads or if it fails.
                img_select_profile.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null))

                // The path is ProfileImagePath/comId/imageName. For example, comId "C1" and
                // imageName "a.png" give ProfileImagePath + "/C1/a.png". It is built even when
                // imageName is null, but it is used only in the non-empty branch.
                val sImageUrl = HttpConnect.ProfileImagePath + "/" + item.comId + "/" + item.imageName
                if (item.imageName != null && item.imageName!!.isNotEmpty()) {
                    // There is an image
                    try {
                        // Set the profile URL to the ImageView
                        img_select_profile.tag = sImageUrl
                        // Load the image from the URL
                        ImageManager().imageTasks(img_select_profile, sImageUrl)
                    } catch (ex: Exception) {
                        img_select_profile.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null))
                    }
                } else {
                    img_select_profile.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.img_man01, null))
                }

                // Employee's name
                val txt_select_emp_name = convertView.findViewById<TextView>(R.id.txt_select_emp_name)
                txt_select_emp_name.text = item.empName

                // Company's name
                val txt_select_com_name = convertView.findViewById<TextView>(R.id.txt_select_com_name)
                txt_select_com_name.text = item.comName

                return convertView
            }
        }
        // A new adapter is made on every call because getSrvInsertSqlite replaces _stakeholders
        // with a new list, and an older adapter would still hold the old one.
        list.adapter = adapter

        // Hide the progress bar
        empty.visibility = View.GONE
    }


    // (Get the variables from the view) -------------------------------------------- //

    override fun contentsFromView() {
    }

    // (Get the intent extras) -------------------------------------------- //

    // Variables from the previous activity
    var _funcType: String? = null
    /**
     * For bulletin board and mail, only indexes 0 and 1 are used. For a notice to all, the whole
     * array is sent as the query arguments.
     */
    var _params: Array<String>? = null
    override fun setIntent() {
    }


    // (Get the instance variables) ------------------------------------------- //

    override fun setVariables() {
    }

    // Get the views
    private lateinit var img_header_menu: ImageView
    override fun findViews() {

        super.setClickListenerCloseButton()
        
        // Menu button
        img_header_menu = findViewById(R.id.img_header_menu)
        img_header_menu.visibility = View.VISIBLE
        // Opens a single-choice dialog with two read formats. Choosing one sets _readType and
        // reloads the readers.
        img_header_menu.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Read format
                val items = arrayOf<CharSequence>(getString(R.string.s5172), getString(R.string.s5008))

                // Preselects item 0 when _readType is ReadTypeSimplicity and item 1 for any other
                // value.
                var i = 0
                if (_readType != ReadTypeSimplicity) {
                    i = 1
                }

                // Create a new object for dialog builder class
                val builder = AlertDialog.Builder(_activity!!)

                // Dialog title
                builder.create()
                builder.setTitle( getString(R.string.s5125) )      // Read format

                // Set the item selected dialog
                builder.setSingleChoiceItems(items, i, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {

                        // Item 0 maps to ReadTypeSimplicity ("1"), and item 1 maps to "0", which
                        // equals ReadTypeList.
                        _readType = if (i == 0) { ReadTypeSimplicity } else { "0" }

                        // Acquire the readers from the server
                        getSrvInsertSqlite()

                        // Close the dialog
                        di.dismiss()
                    }
                })


                // Display the alert dialog
                builder.show()

            }
        })


        // The progress bar stays visible until showRead sets it to GONE.
        list = findViewById(android.R.id.list)
        empty = findViewById(android.R.id.empty)
    }


    // (Acquire the readers from the server) ---------- //

    override fun getSrvInsertSqlite() {

        // Variable necessary for Thread
        val handler = Handler(Looper.getMainLooper())
        // The server call runs off the main thread. Every path that finishes the fetch posts
        // showRead back through the main-looper handler, so views are only changed on the main
        // thread.
        val th = Thread( Runnable {

            try {

                val sLogInfo: Array<String?>

                // Instance
                val sql = SQLiteManager()
                val sh = HttpConnect()

                val sql1: String   // SQL-statement
                // Only these three function types load readers; any other value shows the empty
                // list and hides the progress bar.
                if (_funcType == CtlMain.RgFunction.BULLETINBOARD_ARTICLE.text) {

                    // A three-slot array is passed together with the two intent parameters and
                    // _readType, matching placeholders @1, @2 and @3. If _params is null, null
                    // values are passed. If _params has fewer than two entries, the get throws and
                    // the catch below handles it.
                    sLogInfo = sql.makeArgumentArray(arrayOfNulls<String>(3), _params?.get(0), _params?.get(1), _readType)

                    // SQL-statement
                    sql1 = " SELECT                        [rgId]                ,[comId]               ,[empName]             ,[comName]             ,[profileImage]        ,[looked]         FROM [dbo].[BulletinBoard_GetReadersList](@1, @2, @3)   ORDER BY sortColumn; "

                } else if (_funcType == CtlMain.RgFunction.MAIL_DETAILS.text) {

                    // Same argument layout as the bulletin board case. This query has no ORDER BY,
                    // so rows keep the order the server returns.
                    sLogInfo = sql.makeArgumentArray(arrayOfNulls<String>(3), _params?.get(0), _params?.get(1), _readType)

                    // SQL-statement
                    sql1 = " SELECT                       [rgId]                ,[comId]               ,[empName]             ,[comName]             ,[profileImage]        ,[looked]         FROM [dbo].[Mail_GetReadersList](@1, @2, @3); "

                } else if (_funcType == CtlMain.RgFunction.NOTIFY_TO_ALL_DETAILS.text) {

                    // This query has one placeholder and does not use _readType, so switching the
                    // read format does not change its rows.
                    sql1 = " SELECT                       [rgId]                ,[comId]               ,[empName]             ,[comName]             ,[profileImage]        ,[looked]         FROM [dbo].[NotifyToAll_GetReadersList](@1) "

                    // Throws if _params is null. The catch below then logs the error, and the
                    // current list is still shown.
                    sLogInfo = arrayOf(*_params!!)

                } else {
                    // Others
                    handler.post { showRead() }
                    // Returns early, so the final post is skipped and showRead has been posted
                    // here instead.
                    return@Runnable
                }


                // HTTP access
                val sHttpResult = sh.http2data(LoginInfo.ComId,
                                LoginInfo.ClientId, LoginInfo.SyncPassword,
                                sql1,
                                sLogInfo)

                // Compares enum ordinals. Only the OK result parses rows; any other result shows
                // the connection error toast.
                val iSrvReturn = sh.checkSqlResult(sHttpResult).ordinal
                if (iSrvReturn == HttpConnect.SrvSqlReturn.OK.ordinal) {
                    // Split the returned rows
                    val sResultRows = sh.httpResultSplit(sHttpResult!!)

                    // Variables for reading
                    _stakeholders = ArrayList<Stakeholder>()

                    for( i in 0 until sResultRows.size) {
                        val stakeholder = Stakeholder()
                        stakeholder.comId = sResultRows[i][1]       // comId
                        stakeholder.empName = sResultRows[i][2]     // empName
                        stakeholder.comName = sResultRows[i][3]     // comName
                        stakeholder.imageName = sResultRows[i][4]   // profileImage
                        stakeholder.looked = sResultRows[i][5]      // looked

                        _stakeholders.add(stakeholder)      // Add to ArrayList
                    }

                } else {

                    // Generate Toast
                    toastErrInternet!!.show()      // Failure

                }

            } catch (e: java.lang.Exception) {
                val s = e.toString()
                // The exception text is logged, and control falls through to the post below.
                Log.e(CTLNAME, "Runnable##### DB\u306e\u30a8\u30af\u30bb\u30d7\u30b7\u30e7\u30f3\u767a\u751f\uff08\u30b5\u30fc\u30d0\u304b\u3089\u63b2\u793a\u677f\u66f8\u304d\u8fbc\u307f\u53d6\u5f97\uff09 ##### e=$s")
            }



            // Runs after success, server failure or exception alike. On failure it shows whatever
            // _stakeholders already holds: the previous result, or the initial empty list.
            handler.post( Runnable {

                try {

                    showRead()

                } catch (ex: Exception) {
                    Logger.e(CTLNAME, "getSrvInsertSqlite() handler.post e=" + ex.toString())
                }
            })
        })
        th.start()

    }

    companion object {

        /**
         * Intent extra keys that the starting activity must use for the function type and the
         * parameter array.
         */
        const val ReadListExtraKeyFuncType = "ReadListExtraKeyFuncType"
        const val ReadListExtraKeyParams = "ReadListExtraKeyParams"

        // Read display format
        const val ReadTypeList = "0"               // List
        /**
         * _readType starts as ReadTypeSimplicity and is sent as the third argument of the bulletin
         * board and mail queries.
         */
        const val ReadTypeSimplicity = "1"         // Simplicity

    }

}
