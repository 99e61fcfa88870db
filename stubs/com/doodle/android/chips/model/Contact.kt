// Stand-in for com.doodle.android.chips.model.Contact of the chips library fork the app was built
// with (not served by any registry). This is a stand-in with the members the app uses.
package com.doodle.android.chips.model

import android.net.Uri

/**
 * The addressee a chip stands for. Two contacts compare equal when they name the same target.
 * A null given for a text is kept as "".
 */
class Contact(
    targetType: String?,
    targetId: String?,
    targetComId: String?,
    empName: String?,
    uri: Uri?,
    imageName: String?
) : Comparable<Contact> {
    val targetType: String = targetType.orEmpty()
    val targetId: String = targetId.orEmpty()
    val targetComId: String = targetComId.orEmpty()
    val empName: String = empName.orEmpty()
    val imageName: String = imageName.orEmpty()

    override fun compareTo(other: Contact): Int = key().compareTo(other.key())

    private fun key() = "$targetType\u0000$targetId\u0000$targetComId"
}
