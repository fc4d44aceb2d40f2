/*
 * The JavaScript bridge WebGameActivity adds as "iTable" to the truth-or-dare page only. It hands
 * the page the table's language and name, so the questions can be shown in the table's language
 * and address the table. Pages call these on a WebView background thread; both only read values.
 */
package com.peltelix.app.games

import android.content.Context
import android.webkit.JavascriptInterface
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.ui.L

class TodBridge(private val context: Context) {

    /** Language code of the table, e.g. "en", "de", "zh". */
    @JavascriptInterface fun lang(): String = L.lang()

    /** The table's name as set on the dashboard. */
    @JavascriptInterface fun tableName(): String = runCatching { Cloud.tableName() }.getOrDefault("")
}
