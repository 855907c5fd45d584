/*
 * Base screen that inflates the subclass's layout and then calls its initView, and gives
 * subclasses a progress dialog and an ad banner.
 */
package tai.mengzhu.circle.ad

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.ads.BannerAd

abstract class AdActivity : Activity() {

    protected val activity: Activity
        get() = this
    private var loading: ProgressDialog? = null

    abstract fun getLayoutId(): Int

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        // Runs after setContentView so initView can find the layout's views.
        initView()
    }

    fun showLoading(text: String) {
        loading = ProgressDialog.show(this, null, text)
    }

    fun hideLoading() {
        // Does nothing if showLoading was never called.
        loading?.dismiss()
    }

    /** Shows the ad service's banner; it serves no splash ad, so that container stays hidden. */
    fun loadAd(banner: ViewGroup, splash: ViewGroup) {
        banner.addView(BannerAd(this))
        splash.visibility = View.GONE
    }
}
