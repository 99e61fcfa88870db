/*
 * Serves as a base activity that sets up shared state for its subclasses. onCreate stores the
 * activity in _activity, loads local ids through LoginInfo, keeps the soft keyboard hidden and
 * builds reusable toasts. Permission results are routed by request code: codes 0 and 1 go to
 * ImageManager when granted, and code 2 goes to SipPhoneCallManager. The date and time fields are
 * read once, when the instance is created.
 */
package jp.bravavo.rgroup.android.googleplay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import java.util.Calendar

import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.Ras_db
import jp.bravavo.rgroup.android.googleplay.share.SipPhoneCallManager

/**
 * 共通処理を持つActivityのスーパークラス
 */
@SuppressLint("Registered")
open class CtlActivityBase : FragmentActivity(){
    @JvmField protected var ras_db: Ras_db? = null
    @JvmField protected var cursor: Cursor? = null
    protected var toast: Toast? = null
    @JvmField protected var toastSend: Toast? = null
    @JvmField protected var toastErr: Toast? = null
    @JvmField protected var toastErrInternet: Toast? = null
    @JvmField protected var toastOk: Toast? = null
    protected var toastErrLimit: Toast? = null
    protected var toastDateErr: Toast? = null
    protected var toastNull: Toast? = null
    protected var toastContentNull: Toast? = null
    @JvmField protected var CTLNAME = ""
    @JvmField protected var _activity: Activity? = null
    protected val CALENDAR: Calendar = Calendar.getInstance()
    /**
     * These values are read from CALENDAR when the object is constructed, so they are not
     * refreshed later; MONTH is zero-based, as Calendar defines it.
     */
    protected var YEAR = CALENDAR[Calendar.YEAR]
    protected var MONTH = CALENDAR[Calendar.MONTH]
    protected var DAY = CALENDAR[Calendar.DAY_OF_MONTH]
    @JvmField protected var HOUR = CALENDAR[Calendar.HOUR_OF_DAY]
    @JvmField protected var MINUTE = CALENDAR[Calendar.MINUTE]
    protected var SECOND = CALENDAR[Calendar.SECOND]
    protected var MILLISECOND = CALENDAR[Calendar.MILLISECOND]

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _activity = this
        LoginInfo.getLocalIds(this)
        // キーボードを常に非表示にする設定
        window.setSoftInputMode(
                WindowManager.LayoutParams.
                SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // Only toastSend, toastErr and toastErrInternet are built here; the other toast fields
        // stay null in this class.
        setToast()
    }
    public override fun onStart() {
        super.onStart()
    }

    /**
     * 閉じるボタン押下時イベント
     */
    fun setClickListenerCloseButton() {
        // Needs a layout already set; if it has no img_close view, the lookup gives null and no
        // listener is attached.
        val closeBtn = findViewById<ImageView>(R.id.img_close)

        closeBtn?.setOnClickListener {
            // Tells the calling activity that no result was produced before this activity closes.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**Toast*/
    protected fun setToast() {
        toastSend = Toast.makeText(this, getString(R.string.s5070),
                Toast.LENGTH_LONG)
        toastErr = Toast.makeText(this, getString(R.string.s5120),
                Toast.LENGTH_LONG)
        toastErrInternet = Toast.makeText(this, getString(R.string.s5014),
                Toast.LENGTH_LONG)
    }

    // 要求したパーミッションの結果を処理
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray) {
        // A two-permission request counts as granted only if both entries are granted, e.g.
        // [GRANTED, DENIED] goes to requestPermissionsResultFalse. With any other count, a denial
        // calls neither handler.
        if (permissions.size == 2) {
            val cameraGranted = grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
            val externalStorageGranted = grantResults.isNotEmpty() &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED
            if (cameraGranted && externalStorageGranted){
                requestPermissionsResultTrue(requestCode)
            }else{
                requestPermissionsResultFalse(requestCode)
            }
        } else if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestPermissionsResultTrue(requestCode)
        }
    }
    private fun requestPermissionsResultTrue(requestCode: Int){
        // Request codes other than 0, 1 and 2 are ignored.
        when (requestCode) {
            0 , 1 -> {
                // CameraとExternalStorageのパーミッションの付与が済を確認
                ImageManager.getCameraOrGallery(requestCode)
                return
            }
            2 -> {
                SipPhoneCallManager.checkSipInfo(this)
                return
            }
        }
    }
    private fun requestPermissionsResultFalse(requestCode: Int){
        when (requestCode) {
            // Code 2 runs the same SIP check as on success, so that flow continues even when the
            // permissions are denied.
            2 -> {
                SipPhoneCallManager.checkSipInfo(this)
                return
            }
        }
    }
}
