// Stand-in for the ad service (ad services are not rebuilt): a placeholder banner, a solid box with the word AD.
package com.ads

import android.content.Context
import android.graphics.Color
import android.widget.TextView

class BannerAd(context: Context) : TextView(context) {
    init {
        text = "AD"
        setBackgroundColor(Color.LTGRAY)
    }
}
