// Stand-in for the WebView engine, a host part that Robolectric lacks: the engine's
// WebChromeClient.FileChooserParams.parseResult, turning a file chooser's result into the Uri
// array that the page gets. Listed under shadows= in src/test/resources/robolectric.properties.
package com.my.winbox.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            val uri = data?.data
            return if (resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null
        }
    }
}
