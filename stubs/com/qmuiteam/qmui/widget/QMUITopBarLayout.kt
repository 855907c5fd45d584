// Stand-in for QMUI's top bar (com.qmuiteam:qmui needs androidx libraries this build can't use).
package com.qmuiteam.qmui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

class QMUITopBarLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private val title = TextView(context).apply { setTextColor(Color.WHITE) }

    init {
        add(title, CENTER_IN_PARENT)
    }

    /**
     * Returns nothing here, while QMUI's setTitle returns the title view.
     */
    fun setTitle(text: String) {
        title.text = text
    }

    fun addLeftImageButton(drawableResId: Int, viewId: Int) =
        add(ImageButton(context).apply { id = viewId; setImageResource(drawableResId) }, ALIGN_PARENT_LEFT)

    fun addRightTextButton(text: String, viewId: Int) =
        add(Button(context).apply { id = viewId; this.text = text }, ALIGN_PARENT_RIGHT)

    private fun <T : View> add(view: T, rule: Int) = view.also {
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { addRule(rule) })
    }
}
