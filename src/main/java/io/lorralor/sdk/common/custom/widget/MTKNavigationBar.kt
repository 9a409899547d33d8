package io.lorralor.sdk.common.custom.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import io.lorralor.sdk.common.util.Util
import io.lorralor.sharedmodule.R

/**
 * The SDK screens' navigation bar: a toolbar with a back arrow, its title and a loading spinner.
 * Its calls may come from any thread.
 */
class MTKNavigationBar(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val toolbar: MaterialToolbar
    private val loading: ProgressBar

    init {
        inflate(context, R.layout.mtk_navigation_bar, this)
        toolbar = findViewById<MaterialToolbar>(R.id.mtk_toolbar)!!
        loading = findViewById<ProgressBar>(R.id.mtk_navigation_loading)!!
    }

    fun setTitleText(title: String) {
        Util.runOnMainThread {
            toolbar.title = title
            // Once the toolbar is the activity's action bar, the title goes through the bar.
            (context as? AppCompatActivity)?.supportActionBar?.title = title
        }
    }

    fun showLoadingOnNavigationBar() {
        Util.runOnMainThread { loading.visibility = View.VISIBLE }
    }

    fun hideLoadingOnNavigationBar() {
        Util.runOnMainThread { loading.visibility = View.GONE }
    }
}
