/*
 * Shows a short toast through App's stored context, so App.onCreate must have run first.
 */
package tai.mengzhu.circle.util

import android.widget.Toast
import tai.mengzhu.circle.App

object ToastUtil {
    fun show(text: String) = Toast.makeText(App.getContext(), text, Toast.LENGTH_SHORT).show()
}
