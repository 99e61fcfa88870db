/*
 * Holds the server statement that records a login by running dbo.insert_loginLog with five
 * positional parameters.
 */
package jp.bravavo.rgroup.android.googleplay.model

/**
 *
 * ログイン履歴保存用モデル
 *
 */
interface MdlLoginLog :MdlBase{
    companion object {
        //ログイン履歴登録
        const val srvInsertLoginLog = "EXECUTE [dbo].[insert_loginLog] @1, @2, @3, @4, @5 "
    }
}
