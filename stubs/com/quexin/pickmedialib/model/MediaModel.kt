// Stand-in for the media picker library com.quexin.pickmedialib, not served.
package com.quexin.pickmedialib.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class MediaModel(val path: String, val name: String) : Parcelable
