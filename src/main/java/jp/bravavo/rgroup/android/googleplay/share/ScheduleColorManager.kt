/*
 * Maps the color IDs "001" to "015" to a background color code, a border color code and a display
 * name. The two code maps live in the companion and are built once. The names are read from string
 * resources on each GetColorName call, so they follow the Resources passed in. All three tables
 * use the same fifteen keys, so an ID found in one is found in the others.
 */
package jp.bravavo.rgroup.android.googleplay.share

import android.content.res.Resources
import jp.bravavo.rgroup.android.googleplay.R

/**
 * R-Schedule 自有背景色情報管理クラス
 *
 */
class ScheduleColorManager {

    /**
     * "001" is a key in backColor, BorderColor and the map from GetColorName, so any lookup with
     * the default ID finds a value.
     */
    companion object
    {
        const val DefaultBackColorId = "001"

        // Key:Color ID Value: Color Code
        @JvmName("backColorMap") fun getBackColor() = backColor
        // The getBackColor function above is renamed backColorMap on the JVM because this
        // property's own getter already takes the JVM name getBackColor. The map is filled by the
        // anonymous subclass's init block and typed as Map, so Kotlin callers get no mutating
        // methods.
        val backColor : Map<String , String> = object : HashMap<String , String> (){
            init {
                put("001", "#B3E5FC")
                put("002", "#B3E5FC")
                put("003", "#FFEBEE")
                put("004", "#DCEDC8")
                put("005", "#DCEDC8")
                put("006", "#FFEBEE")
                put("007", "#CFD8DC")
                put("008", "#BDBDBD")
                put("009", "#CE93D8")
                put("010", "#90CAF9")
                put("011", "#A5D6A7")
                put("012", "#FFF176")
                put("013", "#FFCC80")
                put("014", "#EF9A9A")
                put("015", "#F8BBD0")
            }
        }

        // Key:Color ID Value: Color Code
        val BorderColor : Map<String , String> = object : HashMap<String , String> (){
            // IDs 002 to 007 are present with an empty string rather than absent, so get() on them
            // returns "" and not null.
            init {
                put("001", "#4FC3F7")
                put("002", "")
                put("003", "")
                put("004", "")
                put("005", "")
                put("006", "")
                put("007", "")
                put("008", "#9E9E9E")
                put("009", "#9C27B0")
                put("010", "#2196F3")
                put("011", "#43A047")
                put("012", "#FDD835")
                put("013", "#FB8C00")
                put("014", "#F44336")
                put("015", "#EC407A")
            }
        }
    }

    /**
     * Builds a new HashMap on every call and resolves each name through getString, so the text
     * matches the configuration of the Resources given.
     */
    fun GetColorName(res : Resources) : Map<String , String>
    {
        // Key:Color ID Value: Color Name
        val ColorName : MutableMap<String , String> = HashMap()
        ColorName.put("001", res.getString(R.string.s5285))
        // IDs 002 to 007 get an empty name, the same IDs that have an empty entry in BorderColor.
        ColorName.put("002", "")
        ColorName.put("003", "")
        ColorName.put("004", "")
        ColorName.put("005", "")
        ColorName.put("006", "")
        ColorName.put("007", "")
        ColorName.put("008", res.getString(R.string.s5277))
        ColorName.put("009", res.getString(R.string.s5278))
        ColorName.put("010", res.getString(R.string.s5279))
        ColorName.put("011", res.getString(R.string.s5280))
        ColorName.put("012", res.getString(R.string.s5281))
        ColorName.put("013", res.getString(R.string.s5282))
        ColorName.put("014", res.getString(R.string.s5283))
        ColorName.put("015", res.getString(R.string.s5284))
        return ColorName
    }
}
