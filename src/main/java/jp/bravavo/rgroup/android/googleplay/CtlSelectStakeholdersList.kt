/*
 * Base picker activity that shows a chips field above a filtered list of stakeholders and hands
 * the chosen ones back to its caller. onCreate wires it in a fixed order. setFieldValue chooses
 * the manager, findViews connects the chips view and adapter to it, setVariables applies the
 * caller's hint and initial selection, and setTargetStakeholder fills the list. Typing in the
 * chips field refilters the list. Back and the close button both finish with RESULT_OK and return
 * the selected stakeholders and their names.
 */
package jp.bravavo.rgroup.android.googleplay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.doodle.android.chips.ChipsView
import jp.bravavo.rgroup.android.googleplay.share.ControllerInterface
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholder
import jp.bravavo.rgroup.android.googleplay.share.TargetStakeholderManager

open class CtlSelectStakeholdersList : CtlActivityBase(), ControllerInterface, View.OnClickListener {

    override fun setIntent() {
    }

    companion object {
        /**
         * Intent key for the initially selected stakeholders; the hint text travels separately as
         * the first entry of ExtraKeyParams.
         */
        const val EXTRA_KEY_VALUES = "ExtraKeyValues"

        // call(呼び出し元)から返される値
        const val RESULT_KEY_VALUES = "ResultValues"
        const val RESULT_KEY_NAMES = "ResultNames"
    }


    protected lateinit var rv_contacts: RecyclerView
    protected lateinit var cv_contacts: ChipsView
    protected var img_icon:ImageView? = null
    protected lateinit var targetManager:TargetStakeholderManager

    protected lateinit var mAdapter:TargetStakeholderManager.ContactsAdapter
    /**
     * The text currently typed in the chips field, used as the filter every time the list reloads.
     */
    protected var inputText: CharSequence = ""
    protected var _viewText:String = "ステークホルダーを選択"

    /**
     * Subclasses override this to use another manager. It must run before findViews, which passes
     * the chips view to targetManager and creates its adapter.
     */
    protected open fun setFieldValue() {
        targetManager = TargetStakeholderManager(applicationContext)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_stakeholders_list)
        CTLNAME = "CtlSelectStakeholdersList"
        setFieldValue()
        findViews()
        setVariables()
        setTargetStakeholder()
        // Called last, after the list has been filled from local data; it does nothing in this
        // class.
        getSrvInsertSqlite()
    }

    override fun getSrvInsertSqliteAdditionalReading():Int { return 0;}

    override fun findViews() {
        var imb_close = findViewById<ImageView>(R.id.img_close) // 閉じる
        imb_close.setOnClickListener(this)
        cv_contacts = findViewById<ChipsView>(R.id.cv_contacts)
        cv_contacts.editText.setCursorVisible(true)
        cv_contacts.editText.hint = _viewText
        cv_contacts.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_m));
        cv_contacts.setChipsListener(object : ChipsView.ChipsListener {
            override fun onChipAdded(chip: ChipsView.Chip) {
                cv_contacts.editText.hint = ""
            }
            override fun onChipDeleted(chip: ChipsView.Chip) {
                Log.d("onChipDeleted", "chip: ")
                // The hint is restored only when the last chip is removed, which matches its
                // clearing in onChipAdded.
                if (cv_contacts.chips.size == 0) cv_contacts.editText.hint = _viewText 
            }
            override fun onTextChanged(text: CharSequence) {
                inputText = text
                // Each text change reloads and refilters the list with the new input.
                setTargetStakeholder()
            }
        })
        targetManager.setChipsView(cv_contacts)
        rv_contacts = findViewById<RecyclerView>(R.id.rv_contacts)
        rv_contacts.setLayoutManager(LinearLayoutManager(this))
        rv_contacts.addItemDecoration(targetManager.DividerItemDecoration(this))
        mAdapter = targetManager.ContactsAdapter()
        rv_contacts.setAdapter(mAdapter)
    }

    override fun setVariables() {
        var intent = getIntent()
        var keyParams = intent.getStringArrayExtra("ExtraKeyParams")!!;

        _viewText = keyParams[0]
        cv_contacts.editText.hint = _viewText

        // May be absent, and in that case null is passed to the manager.
        var keyValues = intent.getSerializableExtra(EXTRA_KEY_VALUES) as ArrayList<TargetStakeholder>?
        targetManager.setSelectedTargetStakeholderListToChips(keyValues)
    }

    open override fun getSrvInsertSqlite() {
        return
    }

    override fun contentsFromView() {
    }

    override public fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnResult()
            // Returning true consumes the key, so the default back handling does not also run.
            return true
        }
        return false
    }

    private fun returnResult() {
        var intent = Intent();
        // Both extras are read from the manager's current state, so whatever is selected at the
        // moment of leaving is returned.
        intent.putExtra(RESULT_KEY_VALUES, targetManager.selectedTargetStakeholderList())
        intent.putExtra(RESULT_KEY_NAMES, targetManager.targetStakeholderNames())
        setResult(Activity.RESULT_OK, intent) // 戻る始めの画面の onActivityResult を呼ぶ
        finish();
    }

    protected fun setTargetStakeholder() {
        targetManager.loadTargetStakeholder(this, inputText)
        val targetStakeholderList = targetManager.targetStakeholderList
        mAdapter.setData(targetStakeholderList)
        val itemCountMax = targetStakeholderList.size
        // The list is 50 dp per row for up to 20 rows and scrolls after that. For example, at
        // density 2.0, 8 matches give 800 px, and 35 matches are capped at 20 rows, giving 2000
        // px.
        val listSize = when (itemCountMax <= 20) { // 20件でスクロールを出す
            true -> itemCountMax
            else -> 20
        }
        val scale: Float = getResources().getDisplayMetrics().density
        rv_contacts.getLayoutParams().height = ((50 * scale) * listSize).toInt()
    }

    override fun onClick(v: View){
        when(v.id) {
            R.id.img_close ->
                returnResult()
        }
    }

}
