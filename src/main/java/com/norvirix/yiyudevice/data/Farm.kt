/*
 * Models a farm; displayName tags a farm the user does not own with its owner's name.
 */
package com.norvirix.yiyudevice.data

data class Farm(
    val farmId: String = "farm-default",
    val name: String = "默认养殖场",
    val sortOrder: Int = 0,
    /** 是否由当前用户拥有。 */
    val isOwner: Boolean? = null,
    val ownerName: String? = null,
    val ownerEmail: String? = null,
    val ownerUserId: Long? = null
) {
    val id: String
        get() = farmId

    val displayName: String
        get() = when (isOwner) {
            false -> {
                val who = ownerName ?: "其他用户"
                "$name · 来自$who"
            }
            else -> name
        }
}
