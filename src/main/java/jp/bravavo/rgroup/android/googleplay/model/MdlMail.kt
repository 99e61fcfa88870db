/*
 * Holds, as compile-time string constants, the flag values and SQL text for mail records. Some
 * statements work on a local mail table and others on server-side [dbo] functions and procedures.
 * Nothing is run here: callers bind the placeholders and execute the text. The constants share one
 * column vocabulary. srvGetMailList and srvGetMail return the same 23 columns, in the same order,
 * that insertMail binds after its null _id. getMailList and getMailDetails then read a subset of
 * those columns back. srvGetMailDraft adds mailSending after attachedFileDeleted, so its column
 * order no longer lines up with insertMail.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 * Declares nothing beyond what MdlBase brings; everything lives in the companion, so callers use
 * the strings as MdlMail.getMailList, MdlMail.Receive and so on, with no instance. The kind
 * constants are strings, not numbers, because they are compared against the text stored in
 * sendRecivedKind. Likewise the flag values "1" and "0" match the same form the local queries use
 * in deleted = '0'. The kind pairs run 1/2 for live mail and 3/4 for deleted mail, receive before
 * send in each pair.
 */
interface MdlMail : MdlBase {

    companion object {
        // 添付ファイルを削除する
        const val DeleteFileFlag: String = "1"

        // 添付ファイルを削除しない
        const val NotDeleteFileFlag: String = "0"

        // 受信メールの場合の sendRecivedKind値
        const val Receive: String = "1"

        // 送信メールの場合の sendRecivedKind値
        const val Send: String = "2"

        // 受信メールを削除した場合の sendRecivedKind値
        const val TrashReceive: String = "3"

        // 送信メールを削除した場合の sendRecivedKind値
        const val TrashSend: String = "4"

        // メールの件名ありフラグ
        const val useTitleFlag: String = "1"

        // メール一覧画面で画面情報をローカルDBから取得する時のSQL
        const val getMailList: String =
                "SELECT                       mailID as _id             " +
                        ",mailSkewerID             " +
                        ",sendRecivedKind          " +
                        ",empNameFrom              " +
                        ",rgIdTo                   " +
                        ",empNameTo                " +
                        ",title                    " +
                        ",useTitle                 " +
                        ",contents                 " +
                        ",unread                   " +
                        ",sendDate                 " +
                        ",intervalTime             " +
                        ",attachedFileId           " +
                        ",attachedFileDeleted      " +
                        ",rgIdFrom                 " +
                        ",registDate             " +
                        "FROM mail                 " +
                        "WHERE rgId = ?              " +
                        "AND (sendRecivedKind = ? OR sendRecivedKind = ?)    " +
                        "AND deleted = '0'       " +
                        "ORDER BY sendDate DESC    " +
                        "; "


        // メール一覧画面で画面情報をセリサーバーから取得する時のSQL
        const val srvGetMailList: String =
                "SELECT TOP 10                        rgId                          " +
                        ",mailID                       " +
                        ",mailSkewerID                 " +
                        ",sendRecivedKind              " +
                        ",rgIdFrom                     " +
                        ",comIdFrom                    " +
                        ",empNameFrom                  " +
                        ",profileImageFrom             " +
                        ",rgIdTo                       " +
                        ",empNameTo                    " +
                        ",title                        " +
                        ",useTitle                     " +
                        ",contents                     " +
                        ",unread                       " +
                        ",sendDate                     " +
                        ",intervalTime                 " +
                        ",attachedFileId               " +
                        ",imageAttachCount             " +
                        ",readCount                    " +
                        ",attachedFileDeleted          " +
                        ",registDate                   " +
                        ",updateDate                   " +
                        ",deleted                " +
                        "FROM [dbo].[Mail_GetMailList](@1, @2, @3, @4, @5)  " +
                        "ORDER BY sortColumn ; "



        // メール詳細画面で画面情報をローカルDBから取得する
        const val getMailDetails: String =
                "SELECT     rgIdFrom as _id          " +
                        ",comIdFrom                " +
                        ",empNameFrom              " +
                        ",profileImageFrom         " +
                        ",rgIdTo                   " +
                        ",empNameTo                " +
                        ",title                    " +
                        ",useTitle                 " +
                        ",contents                 " +
                        ",sendDate                 " +
                        ",intervalTime             " +
                        ",attachedFileId           " +
                        ",imageAttachCount         " +
                        ",readCount                " +
                        ",attachedFileDeleted    " +
                        "FROM mail                 " +
                        "WHERE rgId = ?              " +
                        "AND mailID = ?            " +
                        "AND deleted = '0'       " +
                        "ORDER BY sendDate DESC    " +
                        "LIMIT 1;  "



        // 一覧画面で使用する場合の検索条件
        const val srvGetMail: String =
                "SELECT         rgId                         " +
                        ",mailID                       " +
                        ",mailSkewerID                 " +
                        ",sendRecivedKind              " +
                        ",rgIdFrom                     " +
                        ",comIdFrom                    " +
                        ",empNameFrom                  " +
                        ",profileImageFrom             " +
                        ",rgIdTo                       " +
                        ",empNameTo                    " +
                        ",title                        " +
                        ",useTitle                     " +
                        ",contents                     " +
                        ",unread                       " +
                        ",sendDate                     " +
                        ",intervalTime                 " +
                        ",attachedFileId               " +
                        ",imageAttachCount             " +
                        ",readCount                    " +
                        ",attachedFileDeleted          " +
                        ",registDate                   " +
                        ",updateDate                   " +
                        ",deleted                "      + "FROM [dbo].[Mail_GetMail](@1, @2) "




        // 詳細画面から使用する場合の検索条件
        const val srvGetMailDraft: String =
                "SELECT         rgId                         " +
                        ",mailID                       " +
                        ",mailSkewerID                 " +
                        ",sendRecivedKind              " +
                        ",rgIdFrom                     " +
                        ",comIdFrom                    " +
                        ",empNameFrom                  " +
                        ",profileImageFrom             " +
                        ",rgIdTo                       " +
                        ",empNameTo                    " +
                        ",title                        " +
                        ",useTitle                     " +
                        ",contents                     " +
                        ",unread                       " +
                        ",sendDate                     " +
                        ",intervalTime                 " +
                        ",attachedFileId               " +
                        ",imageAttachCount             " +
                        ",readCount                    " +
                        ",attachedFileDeleted          " +
                        ",mailSending                  " +
                        ",registDate                   " +
                        ",updateDate                   " +
                        ",deleted                "      + "FROM [dbo].[Mail_GetMail](@1, @2) "




        // 指定データをセリサーバー側に登録する
        const val srvUpsertMail: String =
                "EXECUTE [dbo].[upsert_mail] @1, @2, @3, @4, @5, @6, @7, @8 "


        // 下書きメールをセリサーバー側に登録する
        const val srvUpsertMailDraft: String =
                "EXECUTE [dbo].[upsert_mail_draft] @1, @2, @3, @4, @5, @6, @7, @8 "


        // 指定データをセリサーバー側に削除する
        // メール一覧、詳細画面
        const val srvDeleteMail: String =
                "EXECUTE [dbo].[delete_mail] @1, @2 "

        // 下書きメール一覧、詳細画面
        const val srvDeleteMailDraft: String =
                "EXECUTE [dbo].[delete_mail_draft] @1, @2 "

        // 指定データのステータス（未読 ⇒ 既読）を変更する
        // キー：rgID,mailID
        const val srvUpdateMailRead: String =
                "EXECUTE [dbo].[update_mail_Read] @1, @2 "

        // 指定データの送受信区分を変更する
        // メール一覧画面
        // キー：rgId,mailID,sendRecivedKind
        const val srvUpdateMailSendRecivedKind: String =
                "EXECUTE [dbo].[update_mail_SendRecivedKind] @1, @2, @3 "

        // 新着件数の取得
        const val srvGetMailNewArrivalsCount: String =
                " SELECT [dbo].[Mail_GetNewArrivalCount](@1); "

        // 指定データの「TO」欄を取得する
        const val srvGetMailToList: String =
                " SELECT                       [rgId]                " +
                        ",[comId]               " +
                        ",[empName]             " +
                        ",[comName]             " +
                        ",[profileImage]        " +
                        ",[looked]         " +
                        "FROM [dbo].[Mail_GetMailToList](@1, @2); "

        // 指定データの「READERS」欄を取得する
        const val srvGetMailReadersList: String =
                " SELECT                       [rgId]                " +
                        ",[comId]               " +
                        ",[empName]             " +
                        ",[comName]             " +
                        ",[profileImage]        " +
                        ",[looked]         " +
                        "FROM [dbo].[Mail_GetReadersList](@1, @2, @3); "

        // mailのデータを削除する
        // 0:rgId, 1:mailID
        const val deleteMail: String = "DELETE FROM mail         " +
                "WHERE rgId         = ?    " +
                "AND mailID       = ?    " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL       " +
                "AND ? IS NOT NULL     " +
                "; "

        // mailのデータを削除する
        // 0:rgId, 1:mailID
        const val deleteMailDetail: String = "DELETE FROM mail  " +
                "WHERE rgId               = ?    " +
                "AND mailID             = ?  " +
                "; "

        // mailのデータを削除する
        // 0,1:送受信区分
        const val deleteAllMail: String = "DELETE FROM mail  " +
                "WHERE sendRecivedKind = ?     " +
                "OR sendRecivedKind = ? ;"

        // mailのデータを登録する
        const val insertMail: String = "INSERT INTO mail    " +
                "(_id                      " +
                ",rgId                     " +
                ",mailID                   " +
                ",mailSkewerID             " +
                ",sendRecivedKind          " +
                ",rgIdFrom                 " +
                ",comIdFrom                " +
                ",empNameFrom              " +
                ",profileImageFrom         " +
                ",rgIdTo                   " +
                ",empNameTo                " +
                ",title                    " +
                ",useTitle                 " +
                ",contents                 " +
                ",unread                   " +
                ",sendDate                 " +
                ",intervalTime             " +
                ",attachedFileID           " +
                ",imageAttachCount         " +
                ",readCount                " +
                ",attachedFileDeleted      " +
                ",registDate               " +
                ",updateDate               " +
                ",deleted                  " +
                ")        VALUES     " +
                "(null        " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?         " +
                ",?       " +
                ");        "

    }
}
