/*
 * Looks up share recipients (employees, facilities and sections) in the local SQLite database
 * through Ras_db and lists them in a RecyclerView. A tapped row becomes a chip in a ChipsView, and
 * the chips then serve as the current selection. loadTargetStakeholder fills targetStakeholderList
 * for the typed text, and the caller hands that list to ContactsAdapter.setData. Each row's click
 * listener then calls AddChip. The send-format, name and selection methods read the selection back
 * from the chips, encoding it as comma-joined type:id:comId text. The companion converters turn
 * stored id strings back into lists for setSelectedTargetStakeholderListToChips, and setChipsView
 * must run before any chip method, since each dereferences the chip view with !!.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.doodle.android.chips.ChipsView
import com.doodle.android.chips.model.Contact
import jp.bravavo.rgroup.android.googleplay.R

/**
 * Open so that a subclass can override loadTargetStakeholder and use the protected chip view, the
 * context and the list setter.
 */
open class TargetStakeholderManager {

    companion object {

        private const val CTLNAME = "TargetStakeholderManager"

        /**
         * These are the tag values for targetType. The queries emit 'rgId', 'facilityId' and
         * 'sectionId' as literals. getImageUrl and getDefaultImageId test only the first two tags
         * and send every other value, null included, to their last branch.
         */
        const val TYPE_RGID       = "rgId"
        const val TYPE_FACILITYID = "facilityId"
        const val TYPE_COMID      = "comId"
        const val TYPE_SECTIONID  = "sectionId"

        const val ViewItemCount = 6
        /**
         * Evaluates to 6 * 8 + 2 = 50.
         */
        const val ItemSize = ViewItemCount * 8 + 2

        /**
         * Delimiter1 separates the three parts of one encoded target in toTargetStakeholderFormat,
         * while the code that joins targets appends a literal comma.
         */
        const val Delimiter1 = ":"
        const val Delimiter2 = ","

        /** カンマ区切りのIDからSQLのORDER BYのCASE文(バインド変数)を作成して返す */
        private fun createOrderBySql(base: String): String {
            // Emits one WHEN per comma-separated piece, numbered from 0 in input order, then END;
            // the caller's format string supplies "CASE column". For "a, b, c" it returns " WHEN ?
            // THEN 0 WHEN ? THEN 1 WHEN ? THEN 2 END". It splits on the same comma as splitIds, so
            // its placeholder count matches the ids bound for it.
            val builder = StringBuilder()
            for (i in base.split(",".toRegex()).toTypedArray().indices) {
                builder.append(" WHEN ? THEN ").append(i)
            }

            builder.append(" END")

            return builder.toString()
        }

        /** カンマ区切りのIDを分割し、前後の空白を除いて返す */
        private fun splitIds(base: String): Array<String> {
            // Characters at or below a space are trimmed, so " 12 ,34" gives ["12","34"]. An empty
            // piece, such as the tail of "12,", stays as "" and still takes a placeholder.
            return base.split(",".toRegex()).map { it.trim { c -> c <= ' ' } }.toTypedArray()
        }

        /** 指定個数のバインド変数をカンマ区切りで返す */
        private fun createPlaceholders(count: Int): String {
            // A count of 3 gives "?,?,?". Both callers return early on an empty string, and
            // splitting any other string yields at least one piece, so the count is never 0.
            return List(count) { "?" }.joinToString(",")
        }

        /** カンマ区切りの各IDをシングルクォートで囲んで返す */
        private fun setFacilityCsvSingleQuotes(str: String): String {
            val result = StringBuilder()
            for (tmp in str.split(",".toRegex()).toTypedArray()) {
                result.append("'").append(tmp.trim { it <= ' ' }).append("',")
            }
            val len = result.length
            return result.substring(0, len - 1)
        }

        @JvmStatic
        fun convertRgIdsToTargetStakeholderList(con: Context?, rgIds: String): ArrayList<TargetStakeholder> {
            // Empty input returns an empty list without opening the database.
            val tsList = ArrayList<TargetStakeholder>()
            if (rgIds.isEmpty()) {
                return tsList
            }

            val ras_db = Ras_db(con)
            var db: SQLiteDatabase? = null
            var cursor: Cursor? = null
            try {
                val ids = splitIds(rgIds)
                val orderBy = createOrderBySql(rgIds)
                // For n ids the query holds 2n placeholders: n in the IN list, then n in the CASE.
                // Binding ids + ids fills both in that order, so rows come back in the order the
                // ids were given. An id with no empMaster row is left out, and a repeated id still
                // yields its row once. SQLite resolves the targetId alias in WHERE and ORDER BY to
                // em.rgId.
                val query = String.format(
                        "" +
                                " SELECT        'rgId'             AS targetType          " +
                                "              ,em.rgId           AS targetId            " +
                                "              ,em.comID          AS targetComId         " +
                                "              ,em.comName        AS comName             " +
                                "              ,em.empName        AS targetName          " +
                                "              ,em.profileImage   AS imageName           " +
                                "              ,em.empNameKana    AS nameKana            " +
                                "              ,em.isSameCom      AS isSameCom     " +
                                " FROM empMaster AS em" +
                                " WHERE targetId IN (%s) " +
                                " ORDER BY CASE targetId %s",
                        createPlaceholders(ids.size), orderBy)

                db = ras_db.readableDatabase
                cursor = db.rawQuery(query, ids + ids)
                while (cursor.moveToNext()) {
                    val targetType = cursor.getString(cursor.getColumnIndex("targetType"))
                    val targetId = cursor.getString(cursor.getColumnIndex("targetId"))
                    val targetComId = cursor.getString(cursor.getColumnIndex("targetComId"))
                    val imageName = cursor.getString(cursor.getColumnIndex("imageName"))
                    val targetName = cursor.getString(cursor.getColumnIndex("targetName"))

                    val target = TargetStakeholder()
                    target.targetType = targetType
                    target.targetComId = targetComId
                    target.targetId = targetId
                    target.imageName = imageName
                    target.targetName = targetName
                    tsList.add(target)
                }


            } catch (e: Exception) {
                // A failure is logged and not rethrown. Rows read before it stay in the list, so
                // the caller gets a shorter list rather than an exception.
                Logger.e(CTLNAME, "### エラー発生 convertRgIdsToTargetStakeholderFormat() ### e=$e")
            } finally {
                // Cursor, database and helper close in that order on every path; the cursor and
                // database are still null if the failure came before they were opened.
                cursor?.close()
                db?.close()
                ras_db.close()
            }

            return tsList
        }

        @JvmStatic
        fun convertFacilityIdToTargetStakeholderList(mContext: Context?, facilityIds: String): ArrayList<TargetStakeholder> {
            val tsList = ArrayList<TargetStakeholder>()
            if (facilityIds.isEmpty()) {
                return tsList
            }

            val ras_db = Ras_db(mContext)
            var db: SQLiteDatabase? = null
            var cur: Cursor? = null
            try {
                // Uses the same two-pass binding as convertRgIdsToTargetStakeholderList, against
                // facilityMaster.facilityID; every row is tagged 'facilityId'.
                val ids = splitIds(facilityIds)
                val orderBy = createOrderBySql(facilityIds)

                val query = String.format(" " +
                        " SELECT       'facilityId'    AS targetType        " +
                        "             ,[facilityID]    AS targetId          " +
                        "             ,[comID]         AS targetComId       " +
                        "             ,[comName]       AS comName           " +
                        "             ,[facilityName]  AS targetName        " +
                        "             ,[facilityImage] AS imageName     " +
                        " FROM facilityMaster " +
                        "   WHERE facilityID IN (%s) " +
                        " ORDER BY CASE facilityID %s " +
                        " ; ", createPlaceholders(ids.size), orderBy)

                db = ras_db.readableDatabase
                cur = db.rawQuery(query, ids + ids)
                while (cur.moveToNext()) {
                    val targetType = cur.getString(cur.getColumnIndex("targetType"))
                    val targetId = cur.getString(cur.getColumnIndex("targetId"))
                    val targetComId = cur.getString(cur.getColumnIndex("targetComId"))
                    val imageName = cur.getString(cur.getColumnIndex("imageName"))
                    val targetName = cur.getString(cur.getColumnIndex("targetName"))

                    val target = TargetStakeholder()
                    target.targetType = targetType
                    target.targetComId = targetComId
                    target.targetId = targetId
                    target.imageName = imageName
                    target.targetName = targetName
                    tsList.add(target)
                }

            } catch (e: Exception) {
                // Handled as in the rgId variant: logged, and the rows read so far are returned.
                Logger.e(CTLNAME, "### エラー発生 convertFacilityIdToTargetStakeholderFormat() ### e=$e")
            } finally {
                cur?.close()
                db?.close()
                ras_db.close()
            }

            return tsList
        }

        @JvmStatic
        fun convertTargetStakeholderListToTargetStakeholderFormat(tsList: ArrayList<TargetStakeholder>): String {
            // An empty list gives "". Otherwise each element is encoded and joined by commas, e.g.
            // "rgId:100:5,facilityId:7:5". The string template writes a null part as the text
            // "null".
            if (tsList.size == 0) return ""

            val sb = StringBuilder()
            tsList.forEach { t ->
                if (sb.isNotEmpty()) sb.append(",")
                sb.append(toTargetStakeholderFormat(t.targetType, t.targetId, t.targetComId))
            }
            return sb.toString()
        }

        private fun getTargetStakeholderServerSendFormat(chipList: List<ChipsView.Chip>?): String {
            // A null or empty chip list gives "". Otherwise each chip's contact is encoded in chip
            // order, in the same form convertTargetStakeholderListToTargetStakeholderFormat
            // produces.
            if (chipList == null || chipList.size == 0) {
                return ""
            }

            val sb = StringBuilder()
            chipList.forEach { chip ->
                val con = chip.contact
                if (sb.isNotEmpty()) sb.append(",")
                sb.append(toTargetStakeholderFormat(con.targetType, con.targetId, con.targetComId))
            }
            return sb.toString()
        }

        fun toTargetStakeholderFormat(targetType:String?, targetId:String?, targetComId:String?):String {
            // For ("sectionId", "S3", "12") the result is "sectionId:S3:12".
            return "$targetType$Delimiter1$targetId$Delimiter1$targetComId"
        }

        private fun getImageUrl(targetType: String?, targetComId: String?, fileName: String?): String? {
            // No file name means no URL, and every caller then falls back to getDefaultImageId.
            if (fileName == null || fileName.isEmpty()) {
                return null
            }

            // rgId takes the profile image path and facilityId the facility path; any other type,
            // including sectionId and null, takes the company path.
            val path = when (targetType) {
                TYPE_RGID       -> HttpConnect.ProfileImagePath
                TYPE_FACILITYID -> HttpConnect.FacilityImagePath
                else -> HttpConnect.ComImagePath
            }

            // The result is path/comId/fileName with the company id trimmed, and a null
            // targetComId throws here when a file name is present. Type "rgId", comId " 12 " and
            // file "a.png" give ProfileImagePath + "/12/a.png".
            return path + "/" + targetComId!!.trim { it <= ' ' } + "/" + fileName
        }

        private fun getDefaultImageId(targetType: String?): Int {
            // Branches the same way as getImageUrl, so the fallback image matches the kind of
            // target.
            return when (targetType) {
                TYPE_RGID       -> R.drawable.img_man01
                TYPE_FACILITYID -> R.drawable.img_noimage02
                else            -> R.drawable.img_noimage03_01
            }
        }
    }

    // 宛先リスト
    var targetStakeholderList = ArrayList<TargetStakeholder>()
        /**
         * Anyone can read it, but only this class or a subclass can replace it.
         * loadTargetStakeholder clears and refills this same instance.
         */
        protected set

    // 入力フィールド
    protected var _cv_contacts: ChipsView? = null
    /**
     * _cv_contacts stays null until setChipsView is called. _context is used for resources,
     * resource URIs and row inflation.
     */
    protected var _context: Context

    // コンストラクタ
    constructor(_context: Context) {
        this._context = _context
    }

    // 入力フィールドのChipsViewを設定する
    fun setChipsView(cv_contacts: ChipsView?) {
        // Must be called before any method that reads or adds chips.
        _cv_contacts = cv_contacts
    }

    // 入力文字列に一致する宛先候補の取得
    open fun loadTargetStakeholder(context: Context?, inputText: CharSequence) {
        // データの取得
        val args = arrayOf(LoginInfo.RgId,"%$inputText%","%$inputText%")

        val ras_db = Ras_db(context)
        var sqliteDb: SQLiteDatabase? = null
        var cursor: Cursor? = null
        try {

            // Merges the employees and sections not marked deleted; UNION also drops identical
            // rows. Each employee gets the logged-in user's recommendCount for it, and with no
            // recommendData row the LEFT JOIN leaves that count NULL. Sections get count 0 and
            // sortColumn sectionIDOrder, while employees get sortColumn 0. SQLite puts NULLs last
            // in a descending sort, so recommended employees come first by count, then count-0
            // rows by sortColumn, then unrecommended employees. The typed text is not escaped, so
            // % and _ act as LIKE wildcards.
            val sql = " SELECT " +
                    "                targetType       " +
                    "               ,targetId         " +
                    "               ,targetComId      " +
                    "               ,comName          " +
                    "               ,targetName       " +
                    "               ,imageName        " +
                    "               ,nameKana         " +
                    "               ,isSameCom      " +
                    " FROM ( " +
                    "       SELECT " +
                    "           'rgId'             AS targetType " +
                    "                  ,em.rgId           AS targetId " +
                    "                  ,em.comID          AS targetComId " +
                    "                  ,em.comName        AS comName " +
                    "                  ,em.empName        AS targetName " +
                    "                  ,em.profileImage   AS imageName " +
                    "                  ,em.empNameKana    AS nameKana " +
                    "                  ,rd.recommendCount AS recommendCount " +
                    "                  ,0                 AS sortColumn " +
                    "                  ,em.isSameCom      AS isSameCom " +
                    "               FROM empMaster AS em " +
                    "                              LEFT JOIN (SELECT targetId, recommendCount " +
                    "                                    FROM recommendData " +
                    "                                               WHERE rgId = ? " +
                    "                                                      AND deleted = '0' " +
                    "                                               ) AS rd ON rd.targetId = em.rgId " +
                    "       WHERE em.deleted = '0' " +
                    "                   " +
                    "                      UNION " +
                    "                      " +
                    "       SELECT " +
                    "           'sectionId'     AS targetType " +
                    "                 ,sectionId      AS targetId " +
                    "                 ,comId          AS targetComId " +
                    "                 ,comName        AS comName " +
                    "                 ,sectionName    AS targetName " +
                    "                 ,sectionImage   AS imageName " +
                    "                 ,''             AS nameKana " +
                    "                 ,0              AS recommendCount " +
                    "                 ,sectionIDOrder AS sortColumn " +
                    "                 ,'1'            AS isSameCom " +
                    "              FROM sectionMaster " +
                    "       WHERE deleted = '0' " +
                    " ) AS target " +
                    " WHERE targetName LIKE ? " +
                    "    OR nameKana   LIKE ? " +
                    " ORDER BY recommendCount DESC, sortColumn " +
                    " ; "

            // 読み込み用にDBを開く
            sqliteDb = ras_db.readableDatabase
            // Binds the user's RgId first, then the same %input% pattern for both LIKE clauses. If
            // the query throws here, the list has not been cleared yet and keeps its previous
            // results.
            cursor = sqliteDb.rawQuery(sql, args)

            // 結果を取得
            targetStakeholderList.clear()
            // Rows are appended in query order, and a failure part-way leaves the rows added so
            // far.
            while (cursor.moveToNext()) {
                val targetStakeholder = TargetStakeholder()
                targetStakeholder.targetType  = cursor.getString(cursor.getColumnIndex("targetType" ))
                targetStakeholder.targetId    = cursor.getString(cursor.getColumnIndex("targetId"   ))
                targetStakeholder.targetComId = cursor.getString(cursor.getColumnIndex("targetComId"))
                targetStakeholder.comName     = cursor.getString(cursor.getColumnIndex("comName"    ))
                targetStakeholder.targetName  = cursor.getString(cursor.getColumnIndex("targetName" ))
                targetStakeholder.imageName   = cursor.getString(cursor.getColumnIndex("imageName"  ))
                targetStakeholder.nameKana    = cursor.getString(cursor.getColumnIndex("nameKana"   ))

                // データを格納
                targetStakeholderList.add(targetStakeholder)
            }

        } catch (e: Exception) {
            // Only logged, so a caller can't tell a failure from an empty result.
            Logger.e(CTLNAME, "loadTargetStakeholder e=$e")
        } finally {
            cursor?.close()
            sqliteDb?.close()
            ras_db.close()
        }
    }

    // 選択された宛先をChipに設定する
    fun setSelectedTargetStakeholderListToChips(tsList: ArrayList<TargetStakeholder>?) {

        // Null or empty input leaves the chips unchanged.
        if (tsList == null || tsList.size == 0) {
            return
        }

        // Chipに追加する。
        tsList.forEach { t ->
            val name = t.targetName
            val imageName = t.imageName
            val targetType = t.targetType
            val targetId = t.targetId
            val targetComId = t.targetComId

            // AddChip resolves the image, ignores an empty name and skips a target already present
            // as a chip.
            AddChip(name, imageName, targetType, targetId, targetComId)
        }
    }

    // 選択された宛先から送信用のカンマ区切り文字列を作成して返す。
    fun targetStakeholderSendFormat(): String {

        // Throws if setChipsView never got a view. Otherwise the chips are encoded in display
        // order as comma-joined type:id:comId.
        val chipList = _cv_contacts!!.chips
        return getTargetStakeholderServerSendFormat(chipList)
    }

    // 選択された宛先のリストを取得して返す。
    fun selectedTargetStakeholderList(): ArrayList<TargetStakeholder> {

        val tsList = ArrayList<TargetStakeholder>()

        val chipList = _cv_contacts!!.chips

        if (chipList == null || chipList.size == 0) {
            return tsList
        }

        chipList.forEach { chip ->
            val con = chip.contact

            // The chip's empName becomes targetName. comName and nameKana are not assigned here.
            val t = TargetStakeholder()
            t.targetType   = con.targetType
            t.targetComId  = con.targetComId
            t.targetId     = con.targetId
            t.imageName    = con.imageName
            t.targetName   = con.empName
            tsList.add(t)
        }

        return tsList
    }

    // 選択された宛先の名前をカンマ区切りで取得する。
    fun targetStakeholderNames(): String {

        val sb = StringBuilder()
        _cv_contacts!!.chips.forEach { chip ->
            val con = chip.contact

            // Names are joined with ", ", unlike the plain comma in the send format; with no chips
            // the result is "".
            if (sb.isNotEmpty()) sb.append(", ")
            sb.append(con.empName)
        }
        return sb.toString()
    }

    // 選択された宛先をChipに設定し、レイアウトを設定する
    fun setSelectedTargetStakeholderListToChipsFirst(tsList: ArrayList<TargetStakeholder>?) {

        // nullチェック
        if (tsList == null || tsList.size == 0) {
            return
        }

        // Chipに追加する。
        tsList.forEach { t ->
            // 値を取得
            val name = t.targetName
            // Unlike AddChip, this method calls setChip with no duplicate check, and it calls
            // setSetting once after all entries.
            val imageName = t.imageName
            val targetType = t.targetType
            val targetId = t.targetId
            val targetComId = t.targetComId

            // UrlかDrawableにする。
            val url = getImageUrl(targetType, targetComId, imageName)
            // 画像がない場合、デフォルト画像を使用する。
            val uri = if (url == null)
                // With no image file, the type's default drawable is addressed as an
                // android.resource URI, so both branches give ChipsView a Uri.
                toUri(getDefaultImageId(targetType))
            else
                Uri.parse(url)

            // An entry with an empty name is skipped; a null name throws.
            if (name!!.isEmpty()) {
                // return@forEach skips only this entry: the loop goes on, and setSetting still
                // runs afterwards.
                return@forEach
            }

            // Chipに追加する。
            _cv_contacts!!.setChip(name, uri, Contact(targetType, targetId, targetComId, name, uri, imageName))
        }
        // レイアウトを設定する。
        _cv_contacts!!.setSetting()
    }

    // 宛先をChipsViewに追加する
    fun AddChip(empName: String?, imageName: String?, targetType: String?, targetId: String?, targetComId: String?) {
        // UrlかDrawableにする。
        val url = getImageUrl(targetType, targetComId, imageName)
        // 画像がない場合、デフォルト画像を使用する。
        val uri = if (url == null)
            toUri(getDefaultImageId(targetType))
        else
            Uri.parse(url)

        // A null name throws, and an empty one adds nothing. A row whose name TextView shows no
        // text reaches here as "" and is ignored.
        if (empName!!.isEmpty()) {
            return
        }

        // The Contact carries the type, the ids and the image name, so the selection and
        // send-format methods can read them back from the chip.
        val contact = Contact(targetType, targetId, targetComId, empName, uri, imageName)

        // A target is added only if no existing chip's contact compares equal, that is, compareTo
        // returns 0.
        for (arr in _cv_contacts!!.chips) {
            if (arr.contact.compareTo(contact) == 0) {
                return
            }
        }
        // Chipに追加する。
        _cv_contacts!!.addChip(empName, uri, contact)
    }

    // リソースIDをURIに変換する
    private fun toUri(resId: Int): Uri {
        val res = _context.resources
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + res.getResourcePackageName(resId) + '/'
                + res.getResourceTypeName(resId) + '/'
                + res.getResourceEntryName(resId))
    }

    // レイアウトを定義する。
    inner class TargetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // フィールドと設定
        val image: ImageView
        val emp_name: TextView
        val com_name: TextView
        /**
         * onBindViewHolder fills these fields and the click listener reads them, so a click uses
         * the values of the item bound last.
         */
        var targetType: String? = null
        var targetId: String? = null
        var targetComId: String? = null
        var imageName: String? = null

        // Init処理
        init {
            // 設定
            image = itemView.findViewById(R.id.img_select_profile)
            emp_name = itemView.findViewById(R.id.txt_select_emp_name)
            com_name = itemView.findViewById(R.id.txt_select_com_name)

            // The chip name comes from the displayed text, which holds targetName as bound. A null
            // targetName shows as empty text, and AddChip then ignores it.
            itemView.setOnClickListener { AddChip(emp_name.text.toString(), imageName, targetType, targetId, targetComId) }
        }
    }

    // 表示のレイアウト
    inner class ContactsAdapter : RecyclerView.Adapter<TargetViewHolder>() {

        // フィールドの設定
        private var filteredList: List<TargetStakeholder> = ArrayList()

        // 表示データを設定する
        fun setData(tsList: ArrayList<TargetStakeholder>?) {
            // The list is copied, so later changes to targetStakeholderList, such as the clear in
            // loadTargetStakeholder, reach the adapter only on the next setData. A null argument
            // throws.
            this.filteredList = ArrayList(tsList!!)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TargetViewHolder {
            // viewType is ignored, so every row gets the same layout: a square icon sized from 30
            // dp and text sizes taken from dimension resources.
            val v = LayoutInflater.from(_context).inflate(R.layout.select_stakeholder_list_item, parent, false)

            val img_select_profile = v.findViewById<ImageView>(R.id.img_select_profile)
            val iconDpSize = ConvertManager.convertDipToPixel(_context, 30f)
            img_select_profile.layoutParams = LinearLayout.LayoutParams(iconDpSize, iconDpSize)

            val txt_select_emp_name = v.findViewById<TextView>(R.id.txt_select_emp_name)
            // getDimension already returns pixels, so setting the size in COMPLEX_UNIT_PX keeps it
            // from being scaled a second time.
            txt_select_emp_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, _context.resources.getDimension(R.dimen.text_size_xs))

            val txt_select_com_name = v.findViewById<TextView>(R.id.txt_select_com_name)
            txt_select_com_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, _context.resources.getDimension(R.dimen.text_size_xxs))

            return TargetViewHolder(v)
        }

        override fun onBindViewHolder(holder: TargetViewHolder, position: Int) {

            if (filteredList.size == 0) return

            val targetStakeholder = filteredList[position]
            // 値を格納
            holder.targetType  = targetStakeholder.targetType
            holder.targetId    = targetStakeholder.targetId
            holder.targetComId = targetStakeholder.targetComId
            holder.imageName   = targetStakeholder.imageName

            val image = holder.image
            val url = getImageUrl(targetStakeholder.targetType, targetStakeholder.targetComId, holder.imageName)
            // With a URL, the URL is stored as the view's tag and the image is requested through
            // ImageManager. If that call throws, or there is no URL, the type's default drawable
            // is shown.
            if (url != null) {
                try {
                    // ラベルにURLを登録する
                    image.tag  = url
                    val imageManager = ImageManager()
                    imageManager.imageTasks(image, url)
                } catch ( e: Exception ) {
                    // デフォルト画像を表示する。
                    image.setImageDrawable(ResourcesCompat.getDrawable(_context.resources, getDefaultImageId(targetStakeholder.targetType), null))
                }
            } else {
                // デフォルト画像を表示する。
                image.setImageDrawable(ResourcesCompat.getDrawable(_context.resources, getDefaultImageId(targetStakeholder.targetType), null))
            }

            // 表示
            holder.emp_name.text = targetStakeholder.targetName
            holder.com_name.text = targetStakeholder.comName
        }

        override fun getItemCount(): Int {
            return filteredList.size
        }

        override fun getItemViewType(position: Int): Int {
            // RecyclerView pools holders per view type, so a holder is reused only between items
            // whose hash codes give the same value.
            return Math.abs(filteredList[position].hashCode())
        }

        fun filterItems(text: CharSequence?) {
        }
    }

    // 区切り線を描画する
    inner class DividerItemDecoration(mContext: Context) : RecyclerView.ItemDecoration() {

        // 区切り線のテーマ属性
        private val ATTRS = intArrayOf(android.R.attr.listDivider)

        // フィールドの設定
        private val mDivider: Drawable?

        // Initのブロック
        init {
            // Reads the theme's listDivider drawable once. The !! uses below throw if the theme
            // supplies none.
            mContext.obtainStyledAttributes(ATTRS).apply {
                mDivider = getDrawable(0)
                recycle()
            }
        }

        // 描画
        override fun onDraw(c: Canvas, parent: androidx.recyclerview.widget.RecyclerView, state: androidx.recyclerview.widget.RecyclerView.State) {
            // Called before the children are drawn, so the dividers sit beneath the item content.
            drawVertical(c, parent)
        }

        // 垂直の場合
        fun drawVertical(c: Canvas?, parent: androidx.recyclerview.widget.RecyclerView) {
            // Dividers span the parent's width inside its left and right padding.
            val left = parent.paddingLeft
            val right = parent.width - parent.paddingRight

            (0 until parent.childCount).forEach {
                val child = parent.getChildAt(it)
                val params = child.layoutParams
                        as androidx.recyclerview.widget.RecyclerView.LayoutParams
                // Each divider starts just below the child's bottom margin. For bottom 120,
                // bottomMargin 4 and a 2 px divider, it covers 124 to 126, inside the gap reserved
                // by getItemOffsets.
                val top = child.bottom + params.bottomMargin
                val bottom = top + mDivider!!.intrinsicHeight
                mDivider.setBounds(left, top, right, bottom)
                mDivider.draw(c!!)
            }
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: androidx.recyclerview.widget.RecyclerView, state: androidx.recyclerview.widget.RecyclerView.State) {
            // Reserves the divider's intrinsic height below every item, the same height
            // drawVertical uses, so each divider has room.
            outRect.set(0, 0, 0, mDivider!!.intrinsicHeight)
        }
    }
}
