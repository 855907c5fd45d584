// Stand-in for Anko (org.jetbrains.anko, not served): starting an activity with extras.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable

/**
 * Takes Parcelable values only, while Anko's takes Pair<String, Any?>.
 */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Parcelable>) =
    startActivity(Intent(this, T::class.java).apply { params.forEach { putExtra(it.first, it.second) } })
