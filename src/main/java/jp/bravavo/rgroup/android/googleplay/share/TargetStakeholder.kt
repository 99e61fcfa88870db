/*
 * Holds one stakeholder's names, IDs and image file name as a Serializable object; each lateinit
 * field throws UninitializedPropertyAccessException if it is read before being set.
 */
package jp.bravavo.rgroup.android.googleplay.share

import java.io.Serializable

/**
 * <h1></h1>
 *R-Groupのターゲット情報<br />
 */
class TargetStakeholder : Serializable {

    // ステークホルダ名
    lateinit var targetName: String
    // ステークホルダタイプ
    lateinit var targetType: String
    // ステークホルダのID
    lateinit var targetId: String
    // ステークホルダの会社ID
    lateinit var targetComId: String
    // 会社名
    lateinit var comName: String
    // ユーザ姓名カナ
    lateinit var nameKana: String
    // 画像ファイル名
    lateinit var imageName: String
    // 施設ID
    private var facilityId: String? = null

    /**
     * Null is ignored, so once a facility ID is set it cannot be cleared through this method.
     */
    fun setFacilityId(facilityId: String?) {
        if(facilityId != null){
            this.facilityId = facilityId
        }
    }

}
