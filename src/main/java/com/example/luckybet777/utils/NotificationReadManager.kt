/*
 * Keeps the ids of opened notifications as one string set in private shared preferences. Each
 * method rereads that set, so later calls see earlier changes.
 */
package com.example.luckybet777.utils

import android.content.Context
import android.content.SharedPreferences

object NotificationReadManager {
    private const val PREF_NAME = "notification_read_status"
    private const val KEY_READ_SET = "read_set"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun markAsRead(context: Context, id: String) {
        val sharedPrefs = prefs(context)
        val read = sharedPrefs.getStringSet(KEY_READ_SET, emptySet()) ?: emptySet()
        // The set from getStringSet must not be edited in place, so the id is added to a new copy.
        val updated = HashSet(read).apply { add(id) }
        sharedPrefs.edit().putStringSet(KEY_READ_SET, updated).apply()
    }

    fun isRead(context: Context, id: String): Boolean {
        val read = prefs(context).getStringSet(KEY_READ_SET, emptySet()) ?: emptySet()
        return read.contains(id)
    }

    fun getUnreadCount(context: Context, allIds: List<String>): Int {
        val read = prefs(context).getStringSet(KEY_READ_SET, emptySet()) ?: emptySet()
        // Ids missing from the read set count as unread; for example, ids 1, 2 and 3 with only 2
        // stored give 2.
        return allIds.count { it !in read }
    }

    fun clearAll(context: Context) {
        prefs(context).edit().remove(KEY_READ_SET).apply()
    }
}
