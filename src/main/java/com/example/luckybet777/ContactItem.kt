/*
 * Immutable contact record holding a numeric id, display name and number.
 */
package com.example.luckybet777

data class ContactItem(
    val id: Int,
    val name: String,
    val number: String
)
