/*
 * Lists timeline entries from the local TimeLine table in a ListView. It shows either every entry
 * or only the entries tied to one stakeholder, and each row is built by hand from the cursor
 * according to the row's pageName. createTimeLine is the entry point: it opens the database
 * helper, runs the query into _cursor, wraps the cursor in TimeLineAdapter and swaps the adapter
 * in, keeping the scroll position across the swap. Tap listeners are given the adapter and reach
 * back through its manager property to the intents, toasts and update methods here. The update
 * methods each show a loading dialog where needed and run a task on a new thread, passing it a
 * Handler on the main looper.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import java.util.Date

import jp.bravavo.rgroup.android.googleplay.CtlBulletinboardArticleList
import jp.bravavo.rgroup.android.googleplay.CtlLoading
import jp.bravavo.rgroup.android.googleplay.CtlMailDetails
import jp.bravavo.rgroup.android.googleplay.CtlNotifyToAllDetails
import jp.bravavo.rgroup.android.googleplay.CtlReadList
import jp.bravavo.rgroup.android.googleplay.CtlScheduleDetails
import jp.bravavo.rgroup.android.googleplay.CtlStakeholderDetails
import jp.bravavo.rgroup.android.googleplay.R

/**
 * _context must be an Activity, because init casts it. _stakeholderRgId picks the query: empty
 * means the whole timeline, anything else means one person's profile timeline. The ras_db passed
 * in is kept, but createTimeLine and most update methods replace it with a fresh Ras_db(_context).
 */
class TimeLineManager(internal val _context: Context,
                      private val _listView: ListView, ras_db: Ras_db,
                      internal val _rgId: String, internal val _comId: String, internal val _clientId: String, internal val _syncPassword: String, private val _empName: String,
                      internal val _stakeholderRgId: String) {

    /**
     * Set by timeLine or timeLineProfile. If the query throws, it keeps its previous value, which
     * is null on the first call.
     */
    private var _cursor: Cursor? = null

    /**
     * Inside this class and its inner adapter, this member takes precedence over the companion
     * constant of the same name, so the Log calls here are tagged "TimeLineManager".
     */
    internal val CTLNAME = "TimeLineManager"

    /**
     * This is the same object as _context. It is handed to the adapter, which reads its window
     * manager.
     */
    internal val _targetActivity: Activity
    /**
     * The detail-screen intents are built once in init with _context and shared by every row; each
     * one targets a single screen class.
     */
    internal val iScheduleDetails: Intent
    internal val iBulletinboardArticleList: Intent
    internal val iMailDetails: Intent
    internal val iStakeholderDetails: Intent
    internal val iNotifyToAll: Intent
    internal val iReadList: Intent
    /**
     * init sets this to the s5033 message, but deleteNotifyToAll replaces it with an s5037
     * message, so any later use shows that text.
     */
    internal var toastOk: Toast
    internal val toastErr: Toast
    internal val toastErrInternet: Toast

    /**
     * Replaced with a new Ras_db(_context) by createTimeLine, updateReadMail, updateAgreement and
     * updateReadNotifyToAll, but not by updateReadBulletinBoard.
     */
    internal var _ras_db: Ras_db

    /**
     * Index of the first visible row, captured before the adapter is swapped and restored
     * afterwards together with _prePositionY.
     */
    private var _prePositionItem = 0
    /**
     * Pixel top of the first visible row's view, negative when that row is partly scrolled off.
     * For example, row 12 with its top at -40 comes back as row 12 at -40.
     */
    private var _prePositionY = 0

    /**
     * The from and to arrays passed in are empty, so SimpleCursorAdapter binds no columns itself;
     * the overridden getView fills every view. cur is the cursor given at construction, and as an
     * inner class the adapter reads _rgId, _stakeholderRgId and _context from the manager.
     */
    inner class TimeLineAdapter(private val innerContext: Context, layout: Int, private val cur: Cursor?, from: Array<String>,
                                to: IntArray, activity: Activity) : SimpleCursorAdapter(innerContext, layout, cur, from, to, 0) {

        private val inflater: LayoutInflater
        private val frameWidth: Int

        // The listeners reach the manager's intents, toasts and update methods through this.
        internal val manager: TimeLineManager
            get() = this@TimeLineManager

        /**
         * Reuses convertView or inflates timeline_item with no parent. It moves the cursor to the
         * position and then sets text, visibility, tags and listeners per pageName. Because rows
         * are recycled, most branches set a view both ways rather than relying on its layout
         * default.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView

            if (view == null) {
                view = inflater.inflate(R.layout.timeline_item, null)
            }

            //データがある場合のみ行を組み立てる
            val count = cur!!.count
            if (count > 0) {
                cur.moveToPosition(position)
                var textValue: String


                // The views are looked up again on every binding; no holder is cached on the row.
                val img_profile = view!!.findViewById<ImageView>(R.id.img_profile)
                val txv_comname = view.findViewById<TextView>(R.id.txv_comname)
                val txv_empname = view.findViewById<TextView>(R.id.txv_empname)
                val txv_contenttype = view.findViewById<TextView>(R.id.txv_contenttype)
                val txv_elapsedtime = view.findViewById<TextView>(R.id.txv_elapsedtime)
                val txv_time = view.findViewById<TextView>(R.id.txv_time)
                val txv_title = view.findViewById<TextView>(R.id.txv_title)
                val txv_content = view.findViewById<TextView>(R.id.txv_content)
                val img_content1 = view.findViewById<ImageView>(R.id.img_content1)

                val txt_agreement = view.findViewById<TextView>(R.id.txt_agreement)
                val layout_read = view.findViewById<LinearLayout>(R.id.layout_read)
                val txt_read_count = view.findViewById<TextView>(R.id.txt_read_count)

                // Every branch below keys on this value. The handled pages are schedule,
                // scheduleNotice, bulletinBoard, mail, notifyToAll and sipLog.
                val pageName = cur.getString(cur.getColumnIndex("pageName"))

                // プロフィール画像をセット
                img_profile.setImageDrawable(ResourcesCompat.getDrawable(innerContext.getResources(), R.drawable.img_man01, null))
                val profileImage = cur.getString(cur.getColumnIndex("profileImage"))
                val comId = cur.getString(cur.getColumnIndex("comID"))
                // The path is ProfileImagePath/comID/profileImage, with comID stripped of leading
                // and trailing characters up to space. For example, comID " 12 " and "a.png" give
                // ProfileImagePath/12/a.png.
                val urlImageSrc = (HttpConnect.ProfileImagePath + "/"
                        + comId.trim { it <= ' ' } + "/" + profileImage)
                // A load is only requested for a non-empty file name. The view's tag is set to the
                // URL before handing it to ImageManager, and an exception while starting the load
                // restores the default avatar.
                if (profileImage != null && profileImage.length > 0) {
                    try {
                        img_profile.tag = urlImageSrc
                        val imageManager = ImageManager()
                        imageManager.imageTasks(img_profile, urlImageSrc)
                    } catch (ste: Exception) {
                        img_profile.setImageDrawable(ResourcesCompat.getDrawable(innerContext.getResources(), R.drawable.img_man01, null))
                    }

                } else {
                    img_profile.setImageDrawable(ResourcesCompat.getDrawable(innerContext.getResources(), R.drawable.img_man01, null))
                }

                // 所属名をセット
                textValue = cur.getString(cur.getColumnIndex("comName"))
                txv_comname.text = textValue

                // 発信者名をセット
                textValue = cur.getString(cur.getColumnIndex("empName"))
                txv_empname.text = textValue

                // コンテントタイプ名をセット
                var contentType = 0
                if (pageName == "schedule") {
                    contentType = R.string.s5054
                } else if (pageName == "bulletinBoard") {
                    contentType = R.string.s5026
                } else if (pageName == "mail") {
                    contentType = R.string.s5088
                } else if (pageName == "notifyToAll") {
                    contentType = R.string.s5114
                } else if (pageName == "sipLog") {
                    contentType = R.string.s5135
                } else if (pageName == "scheduleNotice") {
                    contentType = R.string.s5269
                }
                if (contentType == 0) {
                    txv_contenttype.text = ""
                } else {
                    txv_contenttype.setText(contentType)
                }

                // A new LayoutParams is built on each binding, so rules from an earlier layout do
                // not carry over. For ja, zh and ko, the elapsed time sits right of the type label
                // on its baseline with a 10px left margin. Every other language puts it below the
                // label, aligned left. The language comes from the first locale on API 24 and
                // later, and from the older locale field before that.
                val relativeLayoutParams
                        = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                val lang = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    innerContext.getResources().configuration.locales[0].language
                } else {
                    innerContext.getResources().configuration.locale.language
                }
                if (lang != "ja" && lang != "zh" && lang != "ko") {
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.txv_contenttype)
                    relativeLayoutParams.addRule(RelativeLayout.BELOW, R.id.txv_contenttype)
                } else {
                    relativeLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.txv_contenttype)
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, R.id.txv_contenttype)
                    relativeLayoutParams.setMargins(10, 0, 0, 0)
                }
                txv_elapsedtime.layoutParams = relativeLayoutParams
                // Elapsed time is computed from the registDate and returnTime columns of the
                // current row.
                textValue = TimeManager.getDiffTimeString(
                        innerContext,
                        cur.getString(cur.getColumnIndex("registDate")),
                        cur.getString(cur.getColumnIndex("returnTime")),
                        false)
                txv_elapsedtime.text = textValue
                // Elapsed time is computed for every row first, then hidden for scheduleNotice;
                // every other page shows it again, since a recycled row may still be GONE.
                if (pageName == "scheduleNotice") {
                    txv_elapsedtime.text = ""
                    txv_elapsedtime.visibility = View.GONE
                } else {
                    txv_elapsedtime.visibility = View.VISIBLE
                }

                // 1行目右側をセット（schedule:時間 mail:差出人）
                if (pageName == "schedule" || pageName == "scheduleNotice") {
                    textValue = (TimeManager.getDateTimeCountryFormat(
                            innerContext,
                            Date(cur.getString(cur.getColumnIndex("dateTimeStart")))) +
                            " ～ " + TimeManager.getDateTimeCountryFormat(
                            innerContext,
                            Date(cur.getString(cur.getColumnIndex("dateTimeEnd")))))
                    txv_time.setSingleLine(false)
                    txv_time.ellipsize = null
                    txv_time.text = textValue
                    txv_time.visibility = View.VISIBLE
                } else if (pageName == "mail") {
                    val title_sender = innerContext.getString(R.string.s5005)
                    textValue = title_sender + ":" + cur.getString(cur.getColumnIndex("generalName"))
                    txv_time.setSingleLine(true)
                    txv_time.ellipsize = TextUtils.TruncateAt.END
                    txv_time.text = textValue
                    txv_time.visibility = View.VISIBLE
                } else {
                    txv_time.text = ""
                    txv_time.visibility = View.GONE
                }

                // 件名欄をセット（発信の場合は相手の名前 > generalIdStr）
                if (pageName == "sipLog") {
                    val empName = cur.getString(cur.getColumnIndex("empName"))
                    val empAddress = cur.getString(cur.getColumnIndex("generalIdStr"))
                    textValue = "$empName  >  $empAddress"
                    txv_title.text = textValue
                    txv_title.visibility = View.VISIBLE
                } else {
                    textValue = cur.getString(cur.getColumnIndex("textTitle"))
                    if (textValue.length == 0) {
                        txv_title.text = ""
                        txv_title.visibility = View.GONE
                    } else {
                        txv_title.text = textValue
                        txv_title.visibility = View.VISIBLE

                    }
                }

                // 内容欄をセット（発信の場合の着信理由を含む）
                textValue = cur.getString(cur.getColumnIndex("generalContents"))
                val txv_seemore = view.findViewById<TextView>(R.id.txv_see_more)
                if (textValue.length == 0) {
                    txv_content.text = ""
                    txv_content.visibility = View.GONE
                    txv_seemore.visibility = View.GONE
                } else {
                    txv_content.visibility = View.VISIBLE


                    // For sipLog the content becomes the formatted registDate followed by the
                    // call-result text. A result outside the five listed values leaves only the
                    // date.
                    if (pageName == "sipLog") {
                        // フリーコールの場合
                        val logDate = TimeManager.getDateTimeCountryFormat(innerContext, Date(cur.getString(cur.getColumnIndex("registDate"))))

                        // 着信結果
                        val callState = cur.getString(cur.getColumnIndex("generalContents"))

                        var callStateString = ""
                        if (callState == "Cancel") {
                            // キャンセル
                            callStateString = innerContext.getString(R.string.s5148)
                        } else if (callState == "NoResponse") {
                            // 応答なし
                            callStateString = innerContext.getString(R.string.s5146)
                        } else if (callState == "Missed") {
                            // 不在
                            callStateString = innerContext.getString(R.string.s5145)
                        } else if (callState == "Reject") {
                            // 拒否
                            callStateString = innerContext.getString(R.string.s5149)
                        } else if (callState == "TalkingStop") {
                            // 通常終了
                            val txt_TalkingStop = innerContext.getString(R.string.s5147)
                            // For a normally ended call, the dateTimeStart column holds the value
                            // passed to getTimeStringFromSecond, and the result is shown in
                            // brackets after the s5147 text.
                            val time = TimeManager.getTimeStringFromSecond(cur.getString(cur.getColumnIndex("dateTimeStart")))
                            callStateString = "$txt_TalkingStop [$time]"
                        }

                        txv_content.text = "$logDate  $callStateString"
                        txv_seemore.visibility = View.GONE
                    } else {

                        // フリーコール以外の場合
                        if (pageName == "schedule" || pageName == "scheduleNotice") {
                            // スケジュールの場合は改行を変換
                            textValue = ConvertManager.changeLineBreak(textValue)
                        }

                        // Content is capped at 5 lines. The see-more label starts hidden and keeps
                        // the full text in its tag. The pre-draw listener is given the content
                        // view, the same limit of 5 and the see-more label, and the click listener
                        // is given both views.
                        val preDrawListener = SeeMorePreDrawListener(txv_content,
                                5, txv_seemore)
                        txv_content.viewTreeObserver.addOnPreDrawListener(preDrawListener)

                        txv_content.maxLines = 5
                        txv_seemore.text = _context.getString(R.string.s5289)
                        txv_seemore.visibility = View.GONE
                        txv_seemore.tag = textValue
                        txv_seemore.setOnClickListener(ContentExpandClickListener(txv_content, txv_seemore))

                        // URLなどを含む場合はタップ可能にする
                        TextViewManager.changeUrlLinkPossible(txv_content, textValue)
                    }
                }

                // 回覧・掲示板の添付画像をセット
                if (pageName == "notifyToAll" || pageName == "bulletinBoard") {
                    val allDay = cur.getString(cur.getColumnIndex("allDay"))
                    img_content1.setImageBitmap(null)
                    img_content1.visibility = View.GONE
                    if (allDay != null && allDay.length > 0) {
                        img_content1.visibility = View.VISIBLE
                        var filePath = ""
                        val fileName = FileManager.convertFileNameURLEncode(allDay)
                        if (pageName == "notifyToAll") {
                            filePath = (HttpConnect.NotifyToAllImagePath + "/"
                                    + cur.getString(cur.getColumnIndex("comID")).trim { it <= ' ' } + "/" + fileName)
                        } else {
                            filePath = (HttpConnect.BulletinboardImagePath + "/"
                                    + cur.getString(cur.getColumnIndex("comID")).trim { it <= ' ' } + "/" + fileName)
                        }
                        if (fileName.length > 0) {
                            try {
                                img_content1.tag = filePath
                                val imageManager = ImageManager()
                                imageManager.imageTasks(img_content1, filePath)
                            } catch (ste: Exception) {
                                Log.e(CTLNAME, "添付画像エラー", ste)
                            }

                        }
                        img_content1.setOnClickListener(EnlargeImageClickListener(this, filePath))
                    }
                } else {
                    img_content1.setImageBitmap(null)
                    img_content1.visibility = View.GONE
                }

                // The delete button is shown for the user's own notices whether read or not, and
                // hidden on every other row, so a recycled row never keeps another row's button.
                val img_delete = view.findViewById<ImageView>(R.id.img_delete)
                img_delete.visibility = View.GONE
                // The logged-in id is turned into a string and compared with the row's rgId
                // column.
                if (pageName == "notifyToAll" && LoginInfo.RgId.toString() == cur.getString(cur.getColumnIndex("rgId"))) {
                    //ユーザ自身の投稿の場合、ゴミ箱ボタンを表示する
                    img_delete.visibility = View.VISIBLE
                    // The delete tag is "rgId,generalIdStr", the same layout as the notice's
                    // content tag below.
                    img_delete.tag = cur.getString(cur.getColumnIndex("rgId")) + "," + cur.getString(cur.getColumnIndex("generalIdStr"))
                    img_delete.setOnClickListener(DeleteNotifyClickListener(this))
                }

                // Only schedule, scheduleNotice, bulletinBoard, mail, notifyToAll and sipLog set
                // this label.
                val txt_read = view.findViewById<TextView>(R.id.txt_read)
                if (pageName == "schedule" || pageName == "scheduleNotice") {
                    txt_read.visibility = View.GONE //表示ではなく消す
                } else if (pageName == "bulletinBoard" || pageName == "mail" || pageName == "notifyToAll") {
                    //読了済か未読か
                    txt_read.visibility = View.VISIBLE

                    // generalText is a comma list of reader ids. Wrapping both sides in commas
                    // matches whole entries only: "3,15,7" becomes ",3,15,7," and _rgId "5" looks
                    // for ",5,", which is absent even though "15" contains 5.
                    if (("," + cur.getString(cur.getColumnIndex("generalText")) + ",").contains("," + _rgId + ",")) {
                        //読了済
                        txt_read.setTextColor(ResourcesCompat.getColor(innerContext.getResources(), R.color.text_blue, null))
                        txt_read.setOnClickListener(null)
                    } else {
                        //未読
                        txt_read.setTextColor(ResourcesCompat.getColor(innerContext.getResources(), R.color.text_pale_blue, null))

                        if (pageName == "bulletinBoard") {
                            val myRgId = LoginInfo.RgId.toString()
                            if (myRgId == cur.getString(cur.getColumnIndex("rgId"))) {
                                //ユーザ自身の投稿の場合、未読はない
                                txt_read.visibility = View.GONE
                            } else {
                                //未読押下処理
                                txt_read.tag = (cur.getString(cur.getColumnIndex("generalIdStr")) + ","
                                        + cur.getString(cur.getColumnIndex("generalName")))
                                txt_read.setOnClickListener(ReadBulletinBoardClickListener(this))
                            }
                        } else if (pageName == "mail") {
                            val myRgId = LoginInfo.RgId.toString()
                            // For mail, ownership is checked against generalIdStr rather than
                            // rgId.
                            if (myRgId == cur.getString(cur.getColumnIndex("generalIdStr"))) {
                                //ユーザ自身の投稿の場合、未読はない
                                txt_read.visibility = View.GONE
                            } else {
                                //未読押下処理
                                txt_read.tag = cur.getString(cur.getColumnIndex("generalIdLong"))
                                txt_read.setOnClickListener(ReadMailClickListener(this))
                            }
                        } else if (pageName == "notifyToAll") {
                            val myRgId = LoginInfo.RgId.toString()
                            if (myRgId == cur.getString(cur.getColumnIndex("rgId"))) {
                                //ユーザ自身の投稿の場合、未読はない（ゴミ箱ボタンは上で表示済み）
                                txt_read.visibility = View.GONE
                            } else {
                                //未読押下処理
                                txt_read.tag = cur.getString(cur.getColumnIndex("generalIdStr"))
                                txt_read.setOnClickListener(ReadNotifyToAllClickListener(this))
                            }
                        }
                    }
                } else if (pageName == "sipLog") {
                    // フリーコールの場合（非表示）
                    txt_read.visibility = View.GONE
                }

                //スケジュールへの了解ステータスコントロール
                if (pageName == "schedule" || pageName == "scheduleNotice") {
                    if (cur.getString(cur.getColumnIndex("generalText")) != ""
                            && (_stakeholderRgId.length <= 0 || _stakeholderRgId == LoginInfo.RgId)) {
                        // Value "0" means not yet agreed and makes the label a tappable button;
                        // any other value shows the agreed text with a clear background. Both
                        // branches set text, colour, background and listener, as rows are recycled.
                        if (cur.getString(cur.getColumnIndex("generalText")) == "0") {
                            //未了解
                            txt_agreement.visibility = View.VISIBLE
                            txt_agreement.setText(R.string.timeline_agree)
                            txt_agreement.setTextColor(ResourcesCompat.getColor(innerContext.getResources(), R.color.white, null))
                            txt_agreement.setBackgroundResource(R.drawable.rg_button_rounded)
                            // The tag holds generalIdLong, which is what updateAgreement takes as
                            // data[0] and calls eventId.
                            txt_agreement.tag = cur.getString(cur.getColumnIndex("generalIdLong"))
                            txt_agreement.setOnClickListener(AgreementClickListener(this))
                        } else {
                            txt_agreement.visibility = View.VISIBLE
                            txt_agreement.setOnClickListener(null)
                            txt_agreement.setText(R.string.s5034)
                            txt_agreement.setTextColor(ResourcesCompat.getColor(innerContext.getResources(), R.color.text_pale_blue, null))
                            txt_agreement.setBackgroundColor(ResourcesCompat.getColor(innerContext.getResources(), android.R.color.transparent, null))
                        }
                    } else {
                        txt_agreement.visibility = View.GONE
                    }
                } else {
                    txt_agreement.visibility = View.GONE
                }

                //既読数表示
                if (pageName == "schedule" || pageName == "scheduleNotice" || pageName == "sipLog") {
                    layout_read.visibility = View.GONE
                } else {
                    layout_read.visibility = View.VISIBLE

                    textValue = cur.getString(cur.getColumnIndex("generalText"))

                    var readNumber = 0
                    if (textValue.length != 0) {
                        val text = textValue.split(",".toRegex()).toTypedArray()
                        readNumber = text.size
                    }
                    txt_read_count.text = "" + readNumber
                    // The tag is set per page in the same layout the unread label uses above, and
                    // a listener for that page is attached.
                    if (pageName == "bulletinBoard") {
                        val tag = cur.getString(cur.getColumnIndex("generalIdStr")) + "," + cur.getString(cur.getColumnIndex("generalName"))
                        layout_read.tag = tag
                        layout_read.setOnClickListener(BulletinboardArticleReadClickListener(this))
                    } else if (pageName == "mail") {
                        layout_read.tag = cur.getString(cur.getColumnIndex("generalIdLong"))
                        layout_read.setOnClickListener(MailDetailsClickListener(this))
                    } else if (pageName == "notifyToAll") {
                        layout_read.tag = cur.getString(cur.getColumnIndex("generalIdStr"))
                        layout_read.setOnClickListener(NotifyToAllDetailsClickListener(this))
                    }
                }


                // Row data for the shared tap listeners travels in the tapped view's tag. Schedule
                // tags are "rgId,generalIdLong,rgId", where the third part is the literal text
                // rgId. bulletinBoard uses "generalIdStr,generalName,textTitle", mail uses
                // generalIdLong, and notifyToAll uses "rgId,generalIdStr" on the content only.
                if (pageName == "schedule" || pageName == "scheduleNotice") {
                    //スケジュールの時、rgId,eventId,typeに置き換え。（詳細の分岐の為）
                    //0:rgId,1:eventId,2:type
                    textValue = (cur.getString(cur.getColumnIndex("rgId")) + ","
                            + cur.getString(cur.getColumnIndex("generalIdLong")) + "," + "rgId")
                    txv_time.tag = textValue
                    txv_time.setOnClickListener(scheduleClickListener)
                    txv_title.tag = textValue
                    txv_title.setOnClickListener(scheduleClickListener)
                    txv_content.tag = textValue
                    txv_content.setOnClickListener(scheduleClickListener)
                } else if (pageName == "bulletinBoard") {
                    //generalIdStr,generalName,textTitle
                    textValue = (cur.getString(cur.getColumnIndex("generalIdStr")) + ","
                            + cur.getString(cur.getColumnIndex("generalName")) + ","
                            + cur.getString(cur.getColumnIndex("textTitle")))
                    txv_title.tag = textValue
                    txv_title.setOnClickListener(bulletinboardClickListener)
                    txv_content.tag = textValue
                    txv_content.setOnClickListener(bulletinboardClickListener)
                } else if (pageName == "mail") {
                    textValue = cur.getString(cur.getColumnIndex("generalIdLong"))
                    txv_title.tag = textValue
                    txv_title.setOnClickListener(mailClickListener)
                    txv_content.tag = textValue
                    txv_content.setOnClickListener(mailClickListener)
                } else if (pageName == "notifyToAll") {
                    //rgId,generalIdStr
                    textValue = cur.getString(cur.getColumnIndex("rgId"))
                    textValue += "," + cur.getString(cur.getColumnIndex("generalIdStr"))
                    txv_content.tag = textValue
                    txv_content.setOnClickListener(notifyToAllClickListener)
                } else if (pageName == "sipLog") {
                    var sipURI: String
                    // For sipLog the other party's id is chosen: when the row's rgId equals this
                    // manager's _rgId, the user is the caller and generalIdLong is used; otherwise
                    // rgId is used.
                    if (_rgId == cur.getString(cur.getColumnIndex("rgId"))) {
                        sipURI = cur.getString(cur.getColumnIndex("generalIdLong"))
                    } else {
                        sipURI = cur.getString(cur.getColumnIndex("rgId"))
                    }
                    txv_title.tag = sipURI
                    txv_title.setOnClickListener(freeCallClickListener)
                    txv_content.tag = sipURI
                    txv_content.setOnClickListener(freeCallClickListener)
                }

            }
            return view!!
        }

        /**
         * One listener per page is created in init and shared by all rows; what differs per row is
         * the tag that getView sets on the tapped view.
         */
        private val scheduleClickListener: View.OnClickListener

        private val bulletinboardClickListener: View.OnClickListener

        private val mailClickListener: View.OnClickListener

        private val notifyToAllClickListener: View.OnClickListener

        private val freeCallClickListener: View.OnClickListener

        /**
         * SimpleCursorAdapter's constructor has already run when this block assigns the vals
         * declared above without initializers. The listeners are given this adapter.
         */
        init {
            inflater = innerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            val wm = activity.windowManager
            frameWidth = ConvertManager.convertDipToPixel(innerContext, DisplayManager.getDisplayWidthDip(wm, innerContext))

            scheduleClickListener = ScheduleClickListener(this)
            bulletinboardClickListener = BulletinboardClickListener(this)
            mailClickListener = MailClickListener(this)
            notifyToAllClickListener = NotifyToAllClickListener(this)
            freeCallClickListener = FreeCallClickListener(this)
        }

        /**
         * Replaces the manager's toastOk with the s5037 message built from con, then shows a
         * loading dialog. It hands the ids, the dialog, con and a main-looper Handler to
         * DeleteNotifyToAllRunnable on a new thread, and returns at once.
         */
        internal fun deleteNotifyToAll(con: Context, rgId: String, notifyId: String) {
            toastOk = Toast.makeText(con, con.getString(R.string.s5037), Toast.LENGTH_LONG)

            val _pdl = CtlLoading(con)
            _pdl.show()

            val _handler = Handler(Looper.getMainLooper())
            val deleteNotifyToAllTask = DeleteNotifyToAllRunnable(this, rgId, notifyId, _pdl, con, _handler)
            val thread = Thread(deleteNotifyToAllTask)
            thread.start()
        }
    }

    /**
     * Runs after the property initializers above it. It assigns the vals that were declared
     * without values.
     */
    init {
        // データベース
        _ras_db = ras_db

        // If _context is not an Activity, this cast throws ClassCastException during construction.
        _targetActivity = _context as Activity //アダプター生成時に引数として渡す

        iScheduleDetails = Intent(
                _context,
                CtlScheduleDetails::class.java)
        iBulletinboardArticleList = Intent(
                _context, CtlBulletinboardArticleList::class.java)
        iMailDetails = Intent(_context,
                CtlMailDetails::class.java)
        iStakeholderDetails = Intent(
                _context,
                CtlStakeholderDetails::class.java)
        iNotifyToAll = Intent(_context,
                CtlNotifyToAllDetails::class.java)
        iReadList = Intent(_context,
                CtlReadList::class.java)

        // These toasts are built once here and shown later; only toastOk can be replaced
        // afterwards.
        toastOk = Toast.makeText(_context, _context.getString(R.string.s5033), Toast.LENGTH_LONG)
        toastErr = Toast.makeText(_context, _context.getString(R.string.s5120), Toast.LENGTH_LONG)
        toastErrInternet = Toast.makeText(_context, _context.getString(R.string.s5014), Toast.LENGTH_LONG)
    }

    /**
     * The steps run in a fixed order: open a new Ras_db, query into _cursor, build the adapter,
     * read the scroll position, set the adapter, then restore the position. The position must be
     * read before the new adapter replaces the list's rows. An exception while setting the adapter
     * is only logged, and the old position is still applied.
     */
    fun createTimeLine() {
        _ras_db = Ras_db(_context)

        //メモ　ListViewにCursorAdapterで表示させる
        if (_stakeholderRgId.length == 0) {
            //タイムライン 一覧画面の時
            timeLine()
        } else {
            //タイムライン 一人ひとりのプロフィール画面の時
            timeLineProfile()
        }


        // Empty from and to arrays leave all binding to getView.
        val adapter = TimeLineAdapter(_context
                , R.layout.timeline_item, _cursor, emptyArray(), IntArray(0), _targetActivity)

        listViewPosition()
        try {
            _listView.adapter = adapter
        } catch (e: Exception) {
            Log.e(CTLNAME, "##### createTimeLine(); ##### e=$e")
        }

        setListViewPrePosition()

    }


    private fun timeLine() {
        // Takes no arguments and returns every row, newest registDate first. It selects 22
        // columns, including _id, which CursorAdapter requires. On failure it logs the error,
        // closes _ras_db and leaves _cursor as it was.
        val selectionArgs = arrayOfNulls<String>(0)

        try {
            _cursor = _ras_db.readableDatabase.rawQuery(
                    "SELECT " +
                            "    _id" +
                            "        ,pageName" +//種別(mail、scheduleなど…)
                            "    ,rgId" +//相手のID(発信元ＩＤ)
                            "      ,comID" +//所属ＩＤ（相手）
                            "     ,comName" +//所属名（相手）
                            "     ,empName" +//発信者名（相手もしくは自分）
                            "     ,profileImage" +//プロフィール画像ファイル名
                            "    ,generalIdLong" +
                            "     ,generalIdStr" +
                            "    ,generalName" +
                            "    ,dateTimeStart" +//開始日時
                            "     ,dateTimeEnd" +//終了日時
                            "    ,outingTime" +
                            "    ,returnTime" +
                            "    ,allDay" +
                            "    ,dayAfterDay" +
                            "    ,generalText" +
                            "    ,textTitle" +
                            "    ,generalContents" +
                            "       ,empNamesRead" +
                            "          ,registDate" +//登録日時
                            "            ,updateDate" +//更新日時
                            "          FROM TimeLine" +
                            "    ORDER BY registDate DESC " +
                            " ;"
                    ,
                    selectionArgs
            )

        } catch (e: Exception) {
            Log.e(CTLNAME, "##### エクセプション発生 getTimeLine() ##### e=$e")
            _ras_db.close()
        }
    }

    /**
     * The four placeholders are bound in order. Mail rows match on generalIdStr. Schedule rows
     * match on empNamesRead, or on the comma-wrapped generalName LIKE "%,id,%", so id 7 matches
     * "3,7,12" but not "17". bulletinBoard, notifyToAll and sipLog rows match on rgId.
     */
    private fun timeLineProfile() {
        val selectionArgs = arrayOfNulls<String>(4)
        selectionArgs[0] = _stakeholderRgId
        selectionArgs[1] = _stakeholderRgId
        selectionArgs[2] = "%,$_stakeholderRgId,%"
        selectionArgs[3] = _stakeholderRgId

        try {
            _cursor = _ras_db.readableDatabase.rawQuery(
                    "SELECT _id" +
                            "    ,pageName" +//種別(mail、scheduleなど…)
                            "    ,rgId" +//相手のID(発信元ＩＤ)
                            "      ,comID" +//所属ＩＤ（相手）
                            "     ,comName" +//所属名（相手）
                            "     ,empName" +//発信者名（相手もしくは自分）
                            "     ,profileImage" +//プロフィール画像ファイル名
                            "    ,generalIdLong" +
                            "     ,generalIdStr" +
                            "    ,generalName" +
                            "    ,dateTimeStart" +//開始日時
                            "     ,dateTimeEnd" +//終了日時
                            "    ,outingTime" +
                            "    ,returnTime" +
                            "    ,allDay" +
                            "    ,dayAfterDay" +
                            "    ,generalText" +
                            "    ,textTitle" +
                            "    ,generalContents" +
                            "    ,empNamesRead" +
                            "          ,registDate" +//登録日時
                            "            ,updateDate" +//更新日時
                            "          FROM TimeLine" +
                            "    WHERE (pageName = 'mail' AND generalIdStr = ?)" +
                            "     OR ((pageName = 'schedule' OR pageName = 'scheduleNotice') " +
                            "\t        AND (empNamesRead = ?" +
                            "  OR  (',' || generalName || ',') LIKE ( ? ) ))" +
                            "     OR ((   pageName = 'bulletinBoard'" +
                            "          OR pageName = 'notifyToAll'" +
                            "          OR pageName = 'sipLog'" +
                            "         ) AND rgId = ?)" +
                            " ORDER BY registDate DESC " +
                            ";"
                    ,
                    selectionArgs
            )

        } catch (e: Exception) {
            // On failure the error is only logged, and _cursor keeps its previous value.
            Log.e(CTLNAME,
                    "##### DBのエクセプション発生（タイムラインデータを取得する） ##### e=$e")
        }
    }

    /**
     * Only the first comma field is used; a param without commas is used whole. A new Ras_db is
     * opened, and UpdateReadMailTask runs on a new thread with a main-looper Handler and no
     * loading dialog.
     */
    internal fun updateReadMail(param: String) {
        val r = Regex(",")
        val data = param.split(r, 0).toTypedArray()
        val rgId = data[0]

        _ras_db = Ras_db(_context)

        val _handler = Handler(Looper.getMainLooper())
        val updateReadMail = UpdateReadMailTask(this, rgId, _handler)
        val thread = Thread(updateReadMail)
        thread.start()
    }

    /**
     * param must contain at least one comma, because data[1] is read. For example, "45,name" gives
     * id "45" and reader name "name". This method keeps the current _ras_db and starts the task
     * with a loading dialog.
     */
    internal fun updateReadBulletinBoard(param: String) {
        val r = Regex(",")
        val data = param.split(r, 0).toTypedArray()
        val rgId = data[0]
        val readUserName = data[1]

        val _handler = Handler(Looper.getMainLooper())
        val _pdl = CtlLoading(_context)
        _pdl.show()
        val updateReadBulletinBoardTask = UpdateReadBulletinBoardTask(this, rgId, readUserName, _pdl, _handler)
        val thread = Thread(updateReadBulletinBoardTask)
        thread.start()
    }

    /**
     * The first comma field is passed as the event id. The dialog is shown before the thread
     * starts and is handed to UpdateAgreementTask along with a main-looper Handler.
     */
    internal fun updateAgreement(param: String) {
        val r = Regex(",")
        val data = param.split(r, 0).toTypedArray()
        val eventId = data[0]

        _ras_db = Ras_db(_context)

        // ProgressBarを表示
        val _pdl = CtlLoading(_context)
        _pdl.show()

        val _handler = Handler(Looper.getMainLooper())
        val updateAgreementTask = UpdateAgreementTask(this, eventId, _pdl, _handler)
        val thread = Thread(updateAgreementTask)
        thread.start()
    }

    /**
     * Works the same way as updateAgreement, but passes the first field of a notice tag to
     * UpdateReadNotifyToAllTask.
     */
    internal fun updateReadNotifyToAll(param: String) {
        val r = Regex(",")
        val data = param.split(r, 0).toTypedArray()
        val eventId = data[0]

        _ras_db = Ras_db(_context)

        // ProgressBarを表示
        val _pdl = CtlLoading(_context)
        _pdl.show()

        val _handler = Handler(Looper.getMainLooper())
        val updateReadNotifyToAllTask = UpdateReadNotifyToAllTask(this, eventId, _pdl, _handler)
        val thread = Thread(updateReadNotifyToAllTask)
        thread.start()
    }


    private fun forwardProgressDialog(_pdl: ProgressDialog, prePosition: Int, postPosition: Int) {
        _pdl.incrementProgressBy(prePosition)
        _pdl.incrementSecondaryProgressBy(postPosition)
    }

    private fun closeProgressDialog100(pdl: ProgressDialog) {
        pdl.incrementProgressBy(100)
        pdl.incrementSecondaryProgressBy(100)
        pdl.dismiss()
    }


    /**
     * Child 0 is the view of the first visible row. When the list has no children, _prePositionY
     * keeps its previous value.
     */
    private fun listViewPosition() {
        _prePositionItem = _listView.firstVisiblePosition
        val itemView = _listView.getChildAt(0)
        if (itemView != null) {
            _prePositionY = itemView.top
        }
    }

    /**
     * Scrolls so the saved row sits at the saved pixel offset from the list's top.
     */
    private fun setListViewPrePosition() {
        _listView.setSelectionFromTop(_prePositionItem, _prePositionY)
    }

    companion object {
        const val CTLNAME = "TimeLineAdapter"

        /**
         * These page constants hold the same strings that getView compares as literals.
         */
        const val pageNameMail = "mail"
        const val pageNameSchedule = "schedule"
        const val pageNameBulletinBoard = "bulletinBoard"
        const val pageNameNotifyToAll = "notifyToAll"
        const val pageNameSipLog = "sipLog"
        const val pageNameScheduleNotice = "scheduleNotice"

        const val maxContentsLength = 200
    }
}
