/*
 * Checks whether the runtime permissions a feature needs are granted, then either starts the
 * feature or asks for them. checkPermission reads the grant state of storage, camera, SIP and
 * audio. For the given request code it either calls ImageManager.getCameraOrGallery or hands the
 * missing permission to checkTargetPermissionOne, or the missing pair to checkTargetPermissionTwo.
 * Those two ask the framework whether a rationale should be shown: if not, they request the
 * permissions; if so, they show UnavailableDialog.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.core.app.ActivityCompat

import jp.bravavo.rgroup.android.googleplay.R

/**
 * パーミッションの確認とリクエストダイアログの表示を行うクラス。
 */
object PermissionManager {
    /**
     * Request codes pick the feature in checkPermission and are also passed to requestPermissions,
     * so the activity's result callback can tell which feature asked.
     */
    const val REQUEST_CODE_CAMERA = 0
    const val REQUEST_CODE_GALLERY = 1
    const val REQUEST_CODE_SIP_AND_AUDIO = 2

    /**
     *  カメラ・ストレージ・SIP/録音のパーミッション確認
     */
    @JvmStatic
    fun checkPermission(activity: Activity, requestCode: Int) {
        // Two-slot scratch array, filled in place by makePermissionArray only when both
        // permissions of a pair are missing.
        val permissionArray = arrayOfNulls<String>(2)
        val statusWesPerm = requestPermissionStatus(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val statusMcmPerm = requestPermissionStatus(activity, Manifest.permission.CAMERA)
        val statusMSipPerm = requestPermissionStatus(activity, Manifest.permission.USE_SIP)
        val statusMRecPerm = requestPermissionStatus(activity, Manifest.permission.RECORD_AUDIO)

        // Each branch checks only the permissions its own feature needs, and any other code does
        // nothing. For example, a camera request with storage granted and camera denied requests
        // CAMERA alone.
        when (requestCode) {
            REQUEST_CODE_CAMERA -> if (statusWesPerm && statusMcmPerm) {
                ImageManager.getCameraOrGallery(REQUEST_CODE_CAMERA)
            } else if (statusWesPerm && !statusMcmPerm) {
                checkTargetPermissionOne(activity, Manifest.permission.CAMERA, REQUEST_CODE_CAMERA)
            } else if (!statusWesPerm && statusMcmPerm) {
                checkTargetPermissionOne(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_CAMERA)
            } else if(!statusWesPerm && !statusMcmPerm) {
                // Both missing: isFirstLogin is false here, so a pair that needs a rationale still
                // shows the unavailable dialog.
                checkTargetPermissionTwo(activity, makePermissionArray(permissionArray, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), REQUEST_CODE_CAMERA, false)
            }

            REQUEST_CODE_GALLERY -> if (statusWesPerm) {
                ImageManager.getCameraOrGallery(REQUEST_CODE_GALLERY)
            } else if (!statusWesPerm) {
                // 必要なパーミッションが許可されていない場合、パーミッションダイアログを表示させる。
                checkTargetPermissionOne(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_GALLERY)
            }
            // When USE_SIP and RECORD_AUDIO are both granted, nothing happens for this code,
            // because no feature is started; checkCallPermission tests the same pair.
            REQUEST_CODE_SIP_AND_AUDIO -> if(!statusMSipPerm || !statusMRecPerm){
                if(statusMSipPerm && !statusMRecPerm){
                    checkTargetPermissionOne(activity, Manifest.permission.RECORD_AUDIO, REQUEST_CODE_SIP_AND_AUDIO)
                }else if(!statusMSipPerm && statusMRecPerm){
                    checkTargetPermissionOne(activity, Manifest.permission.USE_SIP, REQUEST_CODE_SIP_AND_AUDIO)
                }else if(!statusMSipPerm && !statusMRecPerm){
                    checkTargetPermissionTwo(activity, makePermissionArray(permissionArray, Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO), REQUEST_CODE_SIP_AND_AUDIO, false)
                }
            }

        }

    }

    /**
     *  指定したパーミッションの説明表示が不要な場合はパーミッションダイアログを表示し、
     *  そうでない場合は利用不可ダイアログを表示する
     */
    @JvmStatic
    fun checkTargetPermissionOne(activity: Activity, targetPermissionString: String?, requestCode: Int) {
        // The rationale check is false before the first request and also after the user chose not
        // to be asked again, so both cases lead to a request (the system may then deny it without
        // a dialog). True means an earlier denial, which leads to the unavailable dialog instead.
        if (!requestPermissionDialog(activity, targetPermissionString)) {
            permissionDialogDisplay(activity, arrayOf(targetPermissionString), requestCode)
        } else {
            UnavailableDialog(activity)
        }
    }

    /*
     * 1.指定した2つのパーミッションのいずれも説明表示が不要な場合は、パーミッションダイアログを表示する
     * 2.そうでない場合は利用不可ダイアログを表示する
     * 3.尚isFirstLoginの場合は、利用不可ダイアログを表示しない
     * */
    @JvmStatic
    fun checkTargetPermissionTwo(activity: Activity, permissionArray: Array<String?>, requestCode: Int, isFirstLogin: Boolean) {

        // The array needs at least two entries, and only the first two are read.
        val firtPermission = permissionArray[0]
        val secondPermission = permissionArray[1]

        // The || short-circuits, so the second permission is not checked when the first already
        // needs a rationale. A rationale on either one blocks the request for both.
        if(requestPermissionDialog(activity, firtPermission) || requestPermissionDialog(activity, secondPermission)) {
            if(isFirstLogin) {
                return
            }

            UnavailableDialog(activity)
        }else {
            permissionDialogDisplay(activity, permissionArray, requestCode)
        }
    }

    /**
     * 利用不可能メッセージ表示
     * ボタン押下時には端末設定のアプリケーション設定にあるパーミッション画面を表示させるメソッドへ遷移する。
     */
    fun UnavailableDialog(activity: Activity) {

        // Opens the system app-details screen for this package through a "package" URI, where the
        // user can grant permissions by hand.
        val positiveListener = DialogInterface.OnClickListener { dialog, which ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", activity.packageName, null)
            intent.data = uri
            activity.startActivity(intent)
        }

        // Does nothing; the dialog closes by itself when the button is pressed.
        val negativeListener = DialogInterface.OnClickListener { dialog, which -> }

        val msg = activity.getString(R.string.s5318)
        val alertDialog = AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(activity.getString(R.string.s5003), positiveListener)
                .setNegativeButton(activity.getString(R.string.s5023), negativeListener)
                .create()
        alertDialog.show()
    }

    /*
     * Call Service Permissions
     * 
     * Params:context
     * Return: true:許可、　false:不許可
     * 
     * */
    @JvmStatic
    fun checkCallPermission(context: Context?):Boolean{

        val statusUseSip = requestPermissionStatus(context, Manifest.permission.USE_SIP)
        val statusRecAudio = requestPermissionStatus(context, Manifest.permission.RECORD_AUDIO)

        // True only when both are granted, the same condition under which checkPermission does
        // nothing for REQUEST_CODE_SIP_AND_AUDIO.
        return statusUseSip && statusRecAudio
    }

    /*
     * External Storage
     *
     * Params:context
     * Return: true:許可、　false:不許可
     * */
    @JvmStatic
    fun checkStoragePermission(context: Context?):Boolean{
        return requestPermissionStatus(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }


    /**
     * 指定したパーミッションのステータスが許可されているかを判定するメソッド
     */
    /*
     * Params:context 呼び出し元, targetPermission　対象パーミッション
     * Return: targetPermissionで指定したパーミッションが許可の場合はTRUE, 不許可の場合はFALSEを返す
     * */
    fun requestPermissionStatus(context: Context?, targetPermission: String?): Boolean {
        // The !! operators throw NullPointerException when context or targetPermission is null,
        // before any check runs.
        return if (ActivityCompat.checkSelfPermission(context!!, targetPermission!!) == PackageManager.PERMISSION_GRANTED) {
            true
        } else {
            false
        }
    }

    /**
     * 指定したパーミッションのパーミッションダイアログ表示可否判定のためのメソッド
     */
    /*
     * Params:activity 呼び出し元, targetPermission　対象パーミッション
     * Return: ダイアログ表示対象のパーミッションのパーミッションダイアログ表示が可能な場合はTRUE, 　 不許可の場合はFALSEを返す
     * 
     * */
    fun requestPermissionDialog(activity: Activity?, targetPermission: String?): Boolean {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity!!, targetPermission!!)
    }

    /**
     * 指定したパーミッションのパーミッションダイアログ表示を行うメソッド
     */
    /*
     * Params:activity 呼び出し元, taregetPermissionArray 対象パーミッション配列, requestCode リクエストコード
     * Return: なし
     * 
     * */
    fun permissionDialogDisplay(activity: Activity?, taregetPermissionArray: Array<String?>?, requestCode: Int) {
        // Returns at once; the grant result arrives later in the activity's
        // onRequestPermissionsResult with this requestCode.
        ActivityCompat.requestPermissions(activity!!, taregetPermissionArray!!, requestCode)
    }
    
    /**
     * Writes the two permissions into slots 0 and 1 of the caller's array and returns that same
     * array, so it needs at least two slots and their old contents are overwritten.
     */
    @JvmStatic
    fun makePermissionArray(permissionArray: Array<String?>, permission1: String?, permission2: String?): Array<String?> {
        permissionArray[0] = permission1
        permissionArray[1] = permission2
        return permissionArray
    }
}
