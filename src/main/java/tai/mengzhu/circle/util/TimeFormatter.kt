/*
 * Clock label: 65000 gives 01:05, and minutes never wrap at 60.
 */
package tai.mengzhu.circle.util

object TimeFormatter {
    /** Milliseconds as mm:ss. */
    fun formatTime(ms: Int) = "%02d:%02d".format(ms / 60000, ms / 1000 % 60)
}
