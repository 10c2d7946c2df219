/*
 * Holds one notification: text, optional image, update time, tracking id.
 */
package com.example.luckybet777

data class NotificationItem(
    val id: Int,
    val title: String,
    val message: String,
    val image: String?,
    val updatedAt: String,
    val trackId: String? = null
)
