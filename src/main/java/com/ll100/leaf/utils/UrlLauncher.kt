package com.ll100.leaf.utils

import android.content.Context
import com.ll100.bang_english.R
import org.jetbrains.anko.browse

class UrlLauncher {
    companion object {
        /**
         * Opens a URL with Anko's browse. A string beginning with "://" first gets a scheme prefix
         * from string resources.
         */
        fun openUrl(context: Context, urlString: String) {
            val urlStringInternal = if (urlString.startsWith("://")) {
                context.getString(R.string.url_scheme_prefix) + urlString
            } else {
                urlString
            }
            context.browse(urlStringInternal)
        }
    }
}
