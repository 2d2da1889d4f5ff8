/*
 * Extension helpers map a Boolean to VISIBLE or GONE and check an Int index against a list's
 * bounds.
 */
package tv.sybedor.mediaapp_launcher.remote.util

import android.view.View

fun View.visible(value: Boolean) {
    visibility = if (value) View.VISIBLE else View.GONE
}

fun <T> Int.isCorrect(list: List<T>): Boolean =
    !list.isEmpty() && this >= 0 && this < list.size

fun <T> Int.isNotCorrect(list: List<T>): Boolean =
    list.isEmpty() || this < 0 || this >= list.size

/**
 * Out-of-range or empty-list indexes become defValue, so 5 on a three-item list gives 0.
 */
fun <T> Int.correctIndex(list: List<T>, defValue: Int = 0): Int =
    if (!isCorrect(list)) defValue else this

fun Boolean.toViewInt(): Int = if (this) View.VISIBLE else View.GONE
