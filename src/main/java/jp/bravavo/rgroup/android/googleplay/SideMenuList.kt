/*
 * Builds and fills the left slide-out side menu for the activity passed in. The constructor wraps
 * the activity in a SimpleSideDrawer with the nav_header_main layout behind the content, then
 * builds the details intent, looks up the header views and wires their clicks, and finally sizes
 * the panel and fills it. That order matters because findViews and setMenuList use views from the
 * drawer layout, and the header click uses the intent from setIntent. setMenuList reads the shared
 * LoginInfo values to show the user's picture, name and app version, and runs again each time the
 * menu button toggles the drawer, so the header follows the latest login data.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import jp.bravavo.rgroup.android.googleplay.share.HttpConnect
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import com.navdrawer.SimpleSideDrawer

import jp.bravavo.rgroup.android.googleplay.share.ConvertManager
import jp.bravavo.rgroup.android.googleplay.share.DisplayManager
import jp.bravavo.rgroup.android.googleplay.share.ImageManager
import jp.bravavo.rgroup.android.googleplay.share.LoginInfo
import jp.bravavo.rgroup.android.googleplay.share.VersionManager

class SideMenuList(private val _activity: Activity) : AdapterView.OnItemClickListener
{
    private val CTLNAME = "SideMenuList"

    // Drawer wrapping the activity; the menu button toggles it and a tap on the login header
    // closes it.
    var _slidingMenu: SimpleSideDrawer

    // Built once and reused for every header tap; putExtra overwrites the same two keys each time.
    private var iStakeholderDetails: Intent? = null

    private var txt_login_emp_name: TextView? = null
    private var img_login_emp: ImageView? = null
    private var txt_version_num: TextView? = null
    private var img_version_icon: ImageView? = null
    private var img_logout_icon: ImageView? = null
    private var toastErrInternet: Toast? = null

    init
    {
        _slidingMenu = SimpleSideDrawer(_activity)
        _slidingMenu.setLeftBehindContentView(R.layout.nav_header_main)
        setIntent()
        findViews()
        setVariables()
    }

    private fun setIntent()
    {
        iStakeholderDetails = Intent(_activity, CtlStakeholderDetails::class.java)
    }

    private fun findViews()
    {
        var lyt_header_login_emp = _activity.findViewById(R.id.header_login_emp) as LinearLayout
        // Opens the details screen for the logged-in user, passing the side-menu function's text
        // and its id as the request code, so the result returns to the activity's
        // onActivityResult; the drawer is then closed.
        lyt_header_login_emp.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                iStakeholderDetails!!.putExtra("ExtraKeyType", CtlMain.RgFunction.SIDE_MENU_LIST!!.getText())
                iStakeholderDetails!!.putExtra("ExtraKeyParams", arrayOf(LoginInfo.RgId))
                _activity.startActivityForResult(iStakeholderDetails, CtlMain.RgFunction.SIDE_MENU_LIST.getId())
                _slidingMenu.closeLeftSide()
            }
        })

        // The logout tap casts the activity to CtlMain, so it throws ClassCastException if this
        // menu is hosted by any other activity.
        var lyt_header_logout = _activity.findViewById(R.id.header_logout) as LinearLayout
        lyt_header_logout.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                (_activity as CtlMain).Logout()
            }
        })

        txt_login_emp_name = _activity.findViewById(R.id.txt_login_emp_name) as TextView
        img_login_emp = _activity.findViewById(R.id.img_login_emp) as ImageView
        txt_version_num = _activity.findViewById(R.id.txt_version_num) as TextView
        img_version_icon = _activity.findViewById(R.id.img_version_icon) as ImageView
        img_logout_icon = _activity.findViewById(R.id.img_logout_icon) as ImageView
    }

    // Sets the panel width to the screen width minus 55 dip, converted to pixels. For example, a
    // 360 dip wide screen gives a 305 dip panel, which leaves a strip of the content visible
    // beside it.
    fun setVariables()
    {
        // Display
        val displayWidth = DisplayManager.getDisplayWidthDip(_activity.getWindowManager(), _activity.getApplicationContext())
        val width = ConvertManager.convertDipToPixel(_activity.getApplicationContext(), displayWidth - 55)
        val layoutParams = LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT)
        val layoutSideMenuList = _activity.findViewById(R.id.layout_side_menu_list) as LinearLayout
        layoutSideMenuList.setLayoutParams(layoutParams)

        setMenuList()
    }

    // Not called from init, so the host must call it after construction to attach the menu button;
    // each tap toggles the drawer and refreshes the header from LoginInfo.
    fun clickListenerMenuList()
    {
        val img_menuList = _activity.findViewById(R.id.img_menuList) as ImageView
        img_menuList.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                _slidingMenu.toggleLeftDrawer()
                setMenuList()
            }
        })
    }

    // Shows the default picture first, so a missing profile image leaves no stale picture from an
    // earlier call.
    private fun setMenuList()
    {
        // img
        img_login_emp!!.setImageDrawable(ResourcesCompat.getDrawable(_activity.getResources(), R.drawable.img_man01, null))
        // The URL is built from the profile path, company id and image name, and is used only when
        // the image name is non-null and non-empty.
        var img_uri = HttpConnect.ProfileImagePath + "/" + LoginInfo.ComId + "/" + LoginInfo.ProfileImage
        if (LoginInfo.ProfileImage != null && LoginInfo.ProfileImage!!.length > 0)
        {
            try
            {
                // Tags the view with the URL before handing both to ImageManager; if starting that
                // load throws, the default picture is set again.
                img_login_emp!!.setTag(img_uri)
                val imgTasks = ImageManager()
                imgTasks.imageTasks(img_login_emp!!, img_uri)
            }
            catch (e: Exception)
            {
                img_login_emp!!.setImageDrawable(ResourcesCompat.getDrawable(_activity.getResources(), R.drawable.img_man01, null))
            }
        }
        else
        {
            img_login_emp!!.setImageDrawable(ResourcesCompat.getDrawable(_activity.getResources(), R.drawable.img_man01, null))
        }

        // TextView
        txt_login_emp_name!!.setText(LoginInfo.EmpName)

        // Icon
        val mainColorIcon = ResourcesCompat.getColor(_activity.getResources(), R.color.icon, null)
        // Both icons are tinted with the same color resource, R.color.icon.
        img_version_icon!!.setColorFilter(mainColorIcon)
        img_logout_icon!!.setColorFilter(mainColorIcon)

        // Version
        val versionName = VersionManager.getVersionName(_activity)
        txt_version_num!!.setText(versionName)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long)
    {}
}
