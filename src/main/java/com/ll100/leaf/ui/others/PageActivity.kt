/*
 * Shows an article's HTML in a WebView. The article comes from the launching intent's "page"
 * extra, or is requested from the server when that extra is absent. onReady sets a white status
 * bar and turns off password saving. It then observes articleSource on the main thread: a result
 * sets the toolbar title and loads the HTML, and an error is passed to showError.
 */
package com.ll100.leaf.ui.others

import android.os.Bundle
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.PageRequest
import com.ll100.leaf.model.Article
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView

class PageActivity : AccountActivity() {

    val webView: WebView by bindView(R.id.web_view)

    override fun setupContentView() {
        super.setupContentView()
        setContentView(R.layout.activity_page)
    }

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        val intent = this.intent
        // A missing extras bundle or a missing "page" key both give null here, which sends
        // articleSource down the request path.
        val page = intent.extras?.getSerializable("page") as Article?
        val webSettings = webView.settings

        webSettings.run {
            savePassword = false
        }

        articleSource(page).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
            dismissDialog()
            setToolbarTitle(it.title)
            // The HTML is loaded from a string with an empty base URL and no history URL, using
            // UTF-8 as the declared encoding.
            webView.loadDataWithBaseURL("", it.contentHtml, "text/html", "UTF-8", null)
        }, Consumer { showError(it) })
    }

    // Without a page passed in, the privacy page is requested from the server
    private fun articleSource(page: Article?): Observable<Article> {
        return if (page != null) {
            Observable.just(page)
        } else {
            val request = PageRequest()
            request.initEndpoint()
            request.setSlug("privacy")
            request(request)
        }
    }
}
