/*
 * Drives MainActivity under Robolectric and checks its WebView wiring from the outside. Before
 * each test a fresh activity is built and set up, and the views are looked up from it. Helpers
 * then take the clients that the activity installed, read from the WebView shadows, and call them
 * directly with fake requests. Results are read back from shadow state: last loaded URLs, started
 * intents, toasts, log lines, dialogs and queued downloads. The main view shows by default, and
 * the second view acts as an overlay that link routing, back presses and fullscreen video show and
 * hide.
 */
package com.my.winbox

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The URL the main view must load at start. Many tests check that it is still the main view's
     * last loaded URL, which proves that a route left the main view alone.
     */
    private val home = "https://www.portal-home.example/login/claim"
    /**
     * Kept so that tests can drive the lifecycle (pause, resume) after setup.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var secondWebView: WebView

    @Before
    fun start() {
        // setup() runs create, start and resume, so the initial loadUrl and the permission request
        // have already happened when each test body begins.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        webView = activity.findViewById<WebView>(R.id.webView)!!
        secondWebView = activity.findViewById<WebView>(R.id.secondWebView)!!
    }

    /**
     * The ShadowWebView records loadUrl calls, installed clients, history and lifecycle calls, and
     * these are what the assertions read.
     */
    private fun shadow(view: WebView): ShadowWebView = shadowOf(view)

    /**
     * Only the main view's chrome client; the fullscreen test reads the overlay's client
     * separately.
     */
    private fun chrome(): WebChromeClient = shadow(webView).webChromeClient

    /**
     * A main-frame GET with a gesture and no redirect, so the routing decisions under test can
     * only depend on the URL. A null url makes getUrl return null, which exercises the path with
     * no URL.
     */
    private fun request(url: String?) = object : WebResourceRequest {
        override fun getUrl(): Uri? = url?.let { Uri.parse(it) }
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Calls the installed WebViewClient as a WebView would. True means the client handled the URL
     * itself. Passing secondWebView routes as if the overlay had asked.
     */
    private fun route(url: String?, view: WebView = webView): Boolean =
        shadow(view).webViewClient.shouldOverrideUrlLoading(view, request(url))

    /**
     * Pops the next started activity from the shadow's queue, so each call consumes one launch.
     */
    private fun assertViewStarted(url: String): Intent {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        return intent
    }

    /**
     * The closed-overlay state is checked four ways: the overlay is hidden, blanked with
     * about:blank, its history is cleared, and a "Page closed" toast shows. Both the callback-link
     * test and the back-dialog test rely on it.
     */
    private fun assertOverlayClosed() {
        assertEquals(View.GONE, secondWebView.visibility)
        assertEquals("about:blank", shadow(secondWebView).lastLoadedUrl)
        assertTrue(shadow(secondWebView).wasClearHistoryCalled())
        assertEquals("Page closed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startLoadsHomeWithOverlayHiddenAndAsksPermissions() {
        assertEquals(home, shadow(webView).lastLoadedUrl)
        // The logged message starts with a space, and the match is exact.
        assertTrue(ShadowLog.getLogsForTag("WebView").any { it.msg == " webView.loadUrl: $home" })
        assertEquals(View.GONE, secondWebView.visibility)
        assertEquals(View.GONE, activity.findViewById<FrameLayout>(R.id.fullscreen_container)!!.visibility)
        assertTrue(secondWebView.settings.javaScriptEnabled)
        assertTrue(shadow(secondWebView).webViewClient !== null)
        assertEquals(
            listOf(
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
            ),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        // Pausing reaches the main view only; the overlay's onPause is never called.
        controller.pause()
        assertTrue(shadow(webView).wasOnPauseCalled())
        assertFalse(shadow(secondWebView).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadow(webView).wasOnResumeCalled())
    }

    @Test
    fun appLinksGoToTheirAppOrToastWhenMissing() {
        // A custom-scheme link leaves the app as an ACTION_VIEW intent carrying
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(route("jqk://open?game=1"))
        val intent = assertViewStarted("jqk://open?game=1")
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // With checkActivities(true), starting an intent that nothing resolves throws
        // ActivityNotFoundException. Each scheme, including one that launched above, then yields a
        // toast naming the app tied to that scheme.
        shadowOf(activity.application).checkActivities(true)
        for ((url, name) in listOf("lobbykiss://a" to "918Kiss", "lobbymega88release://b" to "Mega88", "jqk://c" to "LionKing")) {
            assertTrue(route(url))
            assertEquals("$name app not found or cannot handle the request", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun telegramAnd918KissLinks() {
        // A t.me link is handed out as ACTION_VIEW rather than loaded.
        assertTrue(route("https://t.me/portal_support"))
        assertViewStarted("https://t.me/portal_support")

        // A download page on this host is not loaded as asked; the overlay loads a fixed APK URL
        // instead and the main view keeps home.
        assertTrue(route("http://yop1.games-a.example/download"))
        assertEquals("https://patch2.cdn-a.example/apk/918Kiss.apk", shadow(secondWebView).lastLoadedUrl)
        assertEquals(home, shadow(webView).lastLoadedUrl)
    }

    @Test
    fun loginPagesRestartTheActivity() {
        // A login page restarts the app. A new MainActivity is started with exactly these three
        // flags, because assertEquals rejects any extra flag, and the current activity finishes.
        assertTrue(route("https://h5.site-d.example/#/login?x=1"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        assertEquals(flags, intent.flags)
        assertTrue(activity.isFinishing)
        assertEquals(home, shadow(webView).lastLoadedUrl)
    }

    @Test
    fun registerAndCallbackLinksCloseTheOverlay() {
        // Each pass first opens the overlay with an ordinary link so the close can be observed,
        // then routes the close link from the overlay itself.
        for (url in listOf("https://cutt.ly/abc", "https://share.site-g.example/CallBackUrl?ok=1")) {
            route("https://games.example/lobby")
            assertEquals(View.VISIBLE, secondWebView.visibility)
            assertTrue(route(url, secondWebView))
            assertOverlayClosed()
        }
    }

    @Test
    fun homeHostAndLoginV2LoadInTheAskingView() {
        // A link on the home host loads in whichever view asked. Asked from the main view, it
        // leaves the overlay hidden.
        assertTrue(route("https://www.portal-home.example/promo", secondWebView))
        assertEquals("https://www.portal-home.example/promo", shadow(secondWebView).lastLoadedUrl)
        assertTrue(route("https://www.portal-official.example/official-v2/start"))
        assertEquals("https://www.portal-official.example/official-v2/start", shadow(webView).lastLoadedUrl)
        assertEquals(View.GONE, secondWebView.visibility)
    }

    @Test
    fun downloadPagesAreSwallowedAndDriveLoadsInTheOverlay() {
        // A download page is consumed: neither view loads anything, and a null lastLoadedUrl means
        // the overlay never loaded a page.
        assertTrue(route("https://www.site-e.example/download/android"))
        assertEquals(home, shadow(webView).lastLoadedUrl)
        assertNull(shadow(secondWebView).lastLoadedUrl)

        // Drive links load in the overlay but do not make it visible.
        assertTrue(route("https://drive.files.example/qr.png"))
        assertEquals("https://drive.files.example/qr.png", shadow(secondWebView).lastLoadedUrl)
        assertEquals(View.GONE, secondWebView.visibility)
    }

    @Test
    fun otherLinksOpenTheOverlayAndRequestsWithoutUrlLoadNothing() {
        // A request with no URL is still reported as handled; it only logs the no-connection
        // message and loads nothing.
        assertTrue(route(null))
        assertTrue(ShadowLog.getLogsForTag("WebView").any { it.msg == "Error: no internet connection!" })
        assertNull(shadow(secondWebView).lastLoadedUrl)

        // Any unmatched link shows the overlay and loads there, leaving the main view on home.
        assertTrue(route("https://games.example/lobby"))
        assertEquals(View.VISIBLE, secondWebView.visibility)
        assertEquals("https://games.example/lobby", shadow(secondWebView).lastLoadedUrl)
        assertEquals(home, shadow(webView).lastLoadedUrl)
    }

    @Test
    fun backClosesFullscreenThenConfirmsOverlayThenHistoryThenFinishes() {
        var hidden = 0
        chrome().onShowCustomView(View(activity)) { hidden++ }
        route("https://games.example/lobby")
        // Back order, step one: with fullscreen active, back only ends fullscreen, so the hide
        // callback runs once and no dialog appears.
        activity.onBackPressed()
        assertEquals(1, hidden)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Step two: with the overlay visible, back asks for confirmation. The negative button
        // keeps the overlay open, and the positive button closes it.
        activity.onBackPressed()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are you sure you want to close this page?", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Runs the queued main-looper work from the click before the dialog state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals(View.VISIBLE, secondWebView.visibility)
        activity.onBackPressed()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertOverlayClosed()

        // Two history entries make canGoBack true, so the first back calls goBack once. After that
        // no earlier entry remains, and the next back finishes the activity.
        shadow(webView).pushEntryToHistory(home)
        shadow(webView).pushEntryToHistory("https://www.portal-home.example/news")
        activity.onBackPressed()
        assertEquals(1, shadow(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fullscreenVideoShowsOneViewAndRestoresTheMainView() {
        val container = activity.findViewById<FrameLayout>(R.id.fullscreen_container)!!
        val video = View(activity)
        var hidden = 0
        // Entering fullscreen puts the custom view into the container and hides both WebViews.
        chrome().onShowCustomView(video) { hidden++ }
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(video, container.getChildAt(0))
        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.GONE, secondWebView.visibility)

        // A second show request while fullscreen is active ends fullscreen instead of stacking.
        // The first callback runs once (hidden = 1, not 11), the container is emptied and only the
        // main view returns.
        chrome().onShowCustomView(View(activity)) { hidden += 10 }
        assertEquals(1, hidden)
        assertEquals(0, container.childCount)
        assertEquals(View.GONE, container.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, secondWebView.visibility)

        route("https://games.example/lobby")
        // The overlay's chrome client also supports fullscreen. Back ends it and brings the
        // overlay back rather than the main view.
        shadow(secondWebView).webChromeClient.onShowCustomView(View(activity)) {}
        assertEquals(View.GONE, secondWebView.visibility)
        activity.onBackPressed()
        assertEquals(View.VISIBLE, secondWebView.visibility)
    }

    @Test
    fun pagePermissionsGrantedOnlyWhenHeld() {
        val both = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // Each call sends a new request for both capture resources and collects what was granted,
        // or "denied".
        fun ask(): List<List<String>> {
            val answers = mutableListOf<List<String>>()
            chrome().onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin(): Uri = Uri.parse("https://games.example")
                override fun getResources() = both
                override fun grant(resources: Array<String>) { answers += resources.toList() }
                override fun deny() { answers += listOf("denied") }
            })
            return answers
        }
        // Grants track held permissions. With none held the request is denied, with CAMERA only
        // video is granted, and with RECORD_AUDIO added both are granted.
        assertEquals(listOf(listOf("denied")), ask())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(listOf(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)), ask())
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(listOf(both.toList()), ask())
    }

    @Test
    fun consoleMessagesAndLoadErrorsAreLogged() {
        assertTrue(chrome().onConsoleMessage(ConsoleMessage("hello", "https://games.example/app.js", 7, ConsoleMessage.MessageLevel.LOG)))
        assertTrue(ShadowLog.getLogsForTag("WebViewConsole").any { it.msg == "hello -- From line 7 of https://games.example/app.js" })

        val client = shadow(webView).webViewClient
        // Only the "Received error: " prefix is checked, not the rendered error text.
        client.onReceivedError(webView, request("https://games.example/"), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        client.onReceivedHttpError(webView, request("https://games.example/"), WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, null))
        val errors = ShadowLog.getLogsForTag("WebView").map { it.msg }
        assertTrue(errors.any { it.startsWith("Received error: ") })
        assertTrue(errors.contains("Received HTTP error. Code: 503, Description: Service Unavailable"))
    }

    @Test
    fun fileUploadDeliversThePickedFileOrNull() {
        // createIntent returns this chooser, and the activity must launch exactly this intent for
        // a result.
        val chooser = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = chooser
        }
        val answers = mutableListOf<List<Uri>?>()
        // The callback records each delivered array as a list, keeping null as null.
        fun choose() = chrome().onShowFileChooser(webView, { answers += it?.toList() }, params)

        assertTrue(choose())
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(chooser, started.intent)
        val picked = Uri.parse("content://media/external/images/media/5")
        // With RESULT_OK and data, FileChooserParams.parseResult yields a one-element array
        // holding the picked Uri.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), answers)

        assertTrue(choose())
        // A cancelled pick delivers null to the page.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(picked), null), answers)

        // When no activity can handle GET_CONTENT, onShowFileChooser returns false and shows a
        // toast instead.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(choose())
        assertEquals("File Chooser Error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadsSavePngDataToTheGalleryAndQueueOtherFiles() {
        val listener = shadow(webView).downloadListener
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
        // A base64 PNG in a data URL is decoded and saved through MediaStore rather than queued.
        // The toast carries the new content Uri, which the test reads back.
        listener.onDownloadStart("data:image/png;base64,$png", "UA", "", "image/png", 70)
        val saved = ShadowToast.getTextOfLatestToast()
        assertTrue(saved, saved.startsWith("Image saved to gallery: content://media/"))
        val uri = Uri.parse(saved.removePrefix("Image saved to gallery: "))
        val bytes = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // Bytes 1 to 3 of a PNG file spell "PNG", so this shows the decoded image bytes were
        // written.
        assertEquals("PNG", String(bytes, 1, 3))

        val url = "https://files.example/get?id=7"
        // An ordinary URL is queued with DownloadManager. The expected title comes from
        // URLUtil.guessFileName with the same arguments, and the user agent travels as a request
        // header.
        listener.onDownloadStart(url, "WinBoxAgent/1.0", "attachment; filename=\"report.pdf\"", "application/pdf", 1024)
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast())
        val manager = activity.getSystemService(DownloadManager::class.java)
        // Request 0 is the first one queued, and its shadow exposes the URI, title, MIME type and
        // headers.
        val queued = shadowOf(shadowOf(manager).getRequest(0))
        assertEquals(url, queued.uri.toString())
        assertEquals(URLUtil.guessFileName(url, "attachment; filename=\"report.pdf\"", "application/pdf"), queued.title)
        assertEquals("application/pdf", queued.mimeType)
        assertTrue(queued.requestHeaders.any { it.first == "User-Agent" && it.second == "WinBoxAgent/1.0" })

        // A blob URL cannot be downloaded. It shows a failure toast, and the request count stays
        // at 1.
        listener.onDownloadStart("blob:https://games.example/5f1c", "UA", "", "application/pdf", 10)
        assertEquals("Failed to download file", ShadowToast.getTextOfLatestToast())
        assertEquals(1, shadowOf(manager).requestCount)
    }
}
