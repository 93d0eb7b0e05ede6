/*
 * Wraps a set of web portals in a full-screen activity with two stacked WebViews: the main one
 * opens on the home page, and a second one overlays it for pages opened from links. Every link
 * navigation in either view goes through one URL router that matches by string prefix, in a fixed
 * order. Depending on the match, the router hands the URL to another app, restarts the activity,
 * closes or fills the overlay, or drops it. Both views share the activity's state for file
 * choosing and fullscreen video. Downloads go either to DownloadManager or, for PNG data URLs,
 * straight into the gallery, and the back key unwinds fullscreen, then the overlay, then main-view
 * history.
 */
package com.my.winbox

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView          // Main WebView
    private lateinit var secondWebView: WebView    // Second WebView for overlay browsing
    /**
     * Assigned in onCreate; every use goes through a safe call, so before assignment the add,
     * remove and visibility steps do nothing.
     */
    private var fullscreenContainer: FrameLayout? = null
    /**
     * A non-null value means a fullscreen custom view is showing; onShowCustomView and
     * onBackPressed both branch on it.
     */
    private var customView: View? = null
    /**
     * Kept so onHideCustomView can tell the WebView that fullscreen has ended.
     */
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Recorded when fullscreen starts and read when it ends, so the overlay comes back only if it
     * was showing before.
     */
    private var secondWebViewWasVisible = false
    /**
     * Holds at most one pending chooser callback; it is cleared after a result is delivered or
     * when the chooser cannot be launched.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Request code that onActivityResult matches to recognise the file chooser's result.
     */
    private val fileChooserResultCode = 1
    /**
     * Loaded in onCreate, so the restart branch of the router also ends up here through the new
     * activity instance.
     */
    private val homePage = "https://www.portal-home.example/login/claim"

    // Main site URLs
    private val wbLoginUrlv2 = "https://www.portal-official.example/official-v2"
    /**
     * Matching uses startsWith on the whole string, fragment included, so any URL beginning with
     * this text, such as one with extra query parameters after the fragment, also triggers a
     * restart.
     */
    private val wbLoginUrl = "https://h5.site-a.example/#/login"
    private val wbNewLoginUrl = "https://h5.site-b.example/#/login"
    private val wbNewLoginUrlv2 = "https://h5.site-c.example/#/login"
    private val wbNewLoginUrlv3 = "https://h5.site-d.example/#/login"
    private val wbNewLoginUrlv4 = "https://h5.site-e.example/#/login"
    private val wbNewLoginUrlv5 = "https://h5.site-f.example/#/login"
    /**
     * Any URL under this prefix is sent to the system as an ACTION_VIEW intent instead of loading
     * in a WebView.
     */
    private val telegramUrl = "https://t.me/"
    private val registerURLv2 = "https://www.portal-home.example/"
    /**
     * A link with this prefix does not load anywhere; it only closes the overlay.
     */
    private val registerURL = "https://cutt.ly/"
    private val wbAppDownloadUrl = "https://www.site-a.example/download/android"
    private val wbNewAppDownloadUrl = "https://www.site-b.example/download/android"
    private val wbNewAppDownloadUrlv2 = "https://www.site-c.example/download/android"
    private val wbNewAppDownloadUrlv3 = "https://www.site-d.example/download/android"
    private val wbNewAppDownloadUrlv4 = "https://www.site-e.example/download/android"
    private val wbNewAppDownloadUrlv5 = "https://www.site-f.example/download/android"
    /**
     * Custom scheme links with this prefix take the same restart path as the login pages.
     */
    private val wbAppUrlScheme = "winbox://"
    /**
     * Short prefix: any https URL whose host starts with this text matches and is loaded into the
     * overlay.
     */
    private val qrDownloadURL = "https://drive"
    /**
     * The callback URLs all close the overlay rather than being loaded.
     */
    private val wbCallBackUrl = "https://share.site-a.example/CallBackUrl"
    private val wbNewCallBackUrl = "https://share.site-b.example/CallBackUrl"
    private val wbNewCallBackUrlv2 = "https://share.site-g.example/CallBackUrl"

    // LK OT URLS
    private val lionKingUrlScheme = "jqk://"

    // 918kiss OT URLS
    private val kiss918ApkDownloadUrl = "http://yop1.games-a.example/"
    /**
     * Loaded into the overlay whenever a link starts with kiss918ApkDownloadUrl, so the download
     * listener can pick up the file. The trigger prefix is plain http, so an https link to the
     * same host does not match it.
     */
    private val kiss918ApkDirectDownloadUrl = "https://patch2.cdn-a.example/apk/918Kiss.apk"
    private val kiss918UrlScheme = "lobbykiss://"

    // Mega88 OT URLS
    private val mega88UrlScheme = "lobbymega88release://"

    // AG OT URLS
    private val agCallbackURL = "https://gci.forward-a.example/forwardPage.do"

    /**
     * Registered as a field initializer so it exists before the activity is started, as the
     * Activity Result API requires. The callback receives a map from permission to result, and
     * only granted entries are passed on.
     */
    private val requestMultiplePermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            for ((permission, isGranted) in permissions) {
                if (isGranted) {
                    onPermissionGranted(permission)
                }
            }
        }

    /**
     * Order matters here: the layout must be set before the views are looked up, and both views
     * must be configured before the first load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Configure the window to use edge-to-edge and hide system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Must run before the findViewById calls below, which return views from this layout.
        setContentView(R.layout.activity_main)

        // Hide system bars
        val windowInsetsController = WindowCompat.getInsetsController(
            window,
            window.decorView
        )
        // The status and navigation bars stay hidden, and a swipe shows them only briefly.
        windowInsetsController?.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController?.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Request permissions
        requestMultiplePermissions()

        // These lateinit fields are first assigned here; touching them earlier would throw. The
        // permission request above is asynchronous, so it does not depend on them.
        webView = findViewById(R.id.webView)
        secondWebView = findViewById(R.id.secondWebView)
        fullscreenContainer = findViewById(R.id.fullscreen_container)

        // Initialize both WebViews
        setupWebView(webView)
        // Both views get the same settings and router, so a link followed inside the overlay is
        // routed by the same rules as one in the main view.
        setupWebView(secondWebView)

        // Load the home page in the main WebView
        webView.loadUrl(homePage)
        Log.d("WebView", " webView.loadUrl: $homePage")
    }

    override fun onPause() {
        super.onPause()
        // Only the main view is paused and resumed with the activity.
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    // Handle file chooser results
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseResult turns the chooser's Intent into the Uri array the page expects. A cancelled
        // or empty result delivers null instead, which tells the page that nothing was picked.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == fileChooserResultCode) {
            if (resultCode == RESULT_OK && data != null) {
                val results = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                filePathCallback?.onReceiveValue(results)
            } else {
                filePathCallback?.onReceiveValue(null)
            }
            // Cleared so a later chooser does not deliver into a callback that was already
            // answered.
            filePathCallback = null
        }
    }

    private fun setupWebView(currentWebView: WebView) {
        // Applied to each view separately, so both views end up with identical settings.
        val webSettings: WebSettings = currentWebView.settings

        // Enable necessary features
        webSettings.domStorageEnabled = true
        webSettings.javaScriptEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.allowFileAccess = false
        webSettings.allowContentAccess = true
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.mediaPlaybackRequiresUserGesture = false
        // A cached copy is used whenever one exists, even if stale; the network is used only on a
        // cache miss.
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        // Set the WebViewClient to intercept URL loading
        currentWebView.webViewClient = object : WebViewClient() {

            // Checks run top to bottom and the first match wins, so custom schemes and the 918Kiss
            // prefixes take priority over the when block. Every path returns true, so the WebView
            // never loads a link itself; a page changes only where this code calls loadUrl. For
            // example, a link to homePage starts with registerURLv2 and reloads in the view that
            // raised it.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Only requests with a URL are routed
                if (request?.url != null) {
                    val url = request.url.toString()
                    Log.d("WebView", "URL: $url")

                    // LK OT URLs
                    if (url.startsWith(lionKingUrlScheme)) {
                        // Opened in the external app; a missing app only produces a toast.
                        handleCustomScheme(url, "LionKing")
                        return true
                    }

                    // Telegram URLs
                    if (url.startsWith(telegramUrl)) {
                        // Unlike handleCustomScheme, this launch has no try/catch around it.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                        return true
                    }

                    // 918Kiss URLs
                    if (url.startsWith(kiss918UrlScheme)) {
                        handleCustomScheme(url, "918Kiss")
                        return true
                    }
                    else if (url.startsWith(kiss918ApkDownloadUrl)) {
                        secondWebView.loadUrl(kiss918ApkDirectDownloadUrl)
                        Log.d("WebView", "Opening secondWebView to download 918kiss apk: $kiss918ApkDirectDownloadUrl")
                        return true
                    }

                    // Mega88 URLs
                    if (url.startsWith(mega88UrlScheme)) {
                        handleCustomScheme(url, "Mega88")
                        return true
                    }

                    // Route the remaining URLs
                    when {

                        // Login pages and app scheme restart the activity
                        url.startsWith(wbLoginUrl)
                                || url.startsWith(wbNewLoginUrl)
                                || url.startsWith(wbNewLoginUrlv2)
                                || url.startsWith(wbNewLoginUrlv3)
                                || url.startsWith(wbNewLoginUrlv4)
                                || url.startsWith(wbNewLoginUrlv5)
                                || url.startsWith(wbAppUrlScheme) -> {
                            // NEW_TASK combined with CLEAR_TASK clears the whole task and starts a
                            // fresh instance, which loads homePage, not the clicked URL. finish()
                            // then ends this instance.
                            val intent = Intent(this@MainActivity, MainActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            }
                            startActivity(intent)
                            finish()
                            Log.d("WebView", "Restarting MainActivity: $homePage")
                        }

                        // Checked before registerURLv2 and the catch-all branch; the clicked URL
                        // itself is discarded.
                        url.startsWith(registerURL) -> {
                            hideAndClearSecondWebView()
                            Log.d("WebView", "Closing second webview due to register url: $url")
                        }

                        url.startsWith(wbLoginUrlv2) -> {
                            // Loads in whichever view raised the event, so a login link followed
                            // inside the overlay stays in the overlay.
                            view?.loadUrl(url)
                            Log.d("WebView", "Login v2 URL: $url")
                            return true
                        }

                        url.startsWith(registerURLv2) -> {
                            view?.loadUrl(url)
                            Log.d("WebView", "Register v2 URL: $url")
                            return true
                        }

                        // These app download pages match here and are dropped, so neither view
                        // loads them.
                        url.startsWith(wbAppDownloadUrl)
                                || url.startsWith(wbNewAppDownloadUrl)
                                || url.startsWith(wbNewAppDownloadUrlv2)
                                || url.startsWith(wbNewAppDownloadUrlv3)
                                || url.startsWith(wbNewAppDownloadUrlv4)
                                || url.startsWith(wbNewAppDownloadUrlv5) -> {
                            return true
                        }

                        url.startsWith(qrDownloadURL) -> {
                            // The overlay's visibility is not changed here, so if it is hidden the
                            // page loads unseen, and any download it triggers still reaches the
                            // download listener.
                            secondWebView.loadUrl(url)
                            Log.d("WebView", " Downloading QR: $url")
                        }

                        url.startsWith(wbCallBackUrl)
                                || url.startsWith(wbNewCallBackUrl)
                                || url.startsWith(wbNewCallBackUrlv2)
                                || url.startsWith(agCallbackURL) -> {
                            // The callback page is not loaded; reaching it only closes and wipes
                            // the overlay.
                            hideAndClearSecondWebView()
                            Log.d("WebView", "Closing second webview due to callback url: $url")
                        }

                        else -> {
                            // Any unmatched URL, including a later link clicked inside the
                            // overlay, shows the overlay and loads there.
                            loadWithSecondWebView(url)
                            Log.d("WebView", "Browsing URL in secondWebView: $url")
                        }
                    }
                } else {
                    // Reached when the request or its URL is null; nothing is loaded and true is
                    // still returned.
                    Log.e("WebView", "Error: no internet connection!")
                }
                return true // Prevent WebView from handling the URL itself
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Logged only; the page shows the WebView's own error handling.
                Log.e("WebView", "Received error: $error")
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Both values are read with safe calls, so a null response logs "null" instead of
                // throwing.
                val statusCode = errorResponse?.statusCode
                val reasonPhrase = errorResponse?.reasonPhrase
                Log.e("WebView", "Received HTTP error. Code: $statusCode, Description: $reasonPhrase")
            }
        }

        currentWebView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let { message ->
                    Log.d(
                        "WebViewConsole",
                        "${message.message()} -- From line ${message.lineNumber()} of ${message.sourceId()}"
                    )
                }
                // Returning true marks the message as handled, so it is logged only through the
                // line above.
                return true
            }

            // A resource is granted only when the matching runtime permission is already held. No
            // permission dialog is raised from here. The held resources are granted in one call, and
            // a request with none held is denied.
            override fun onPermissionRequest(request: PermissionRequest) {
                val grantedResources = mutableListOf<String>()
                for (permission in request.resources) {
                    when (permission) {
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                            // Check if the CAMERA permission is granted
                            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                // Grant the video capture permission
                                grantedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                            }
                        }
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                            // Check if the RECORD_AUDIO permission is granted
                            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                // Grant the audio capture permission
                                grantedResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                            }
                        }
                    }
                }
                // Only video and audio capture are considered, and any other resource is left out.
                // For example, a request for video and audio while only CAMERA is held grants
                // video alone.
                if (grantedResources.isEmpty()) request.deny() else request.grant(grantedResources.toTypedArray())
            }

            override fun onShowFileChooser(
                webViewInternal: WebView?,
                filePathCallbackInternal: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Handle the file chooser
                filePathCallback?.onReceiveValue(null)
                // An earlier pending callback is answered with null first, since each callback is
                // meant to be answered once; the new one then replaces it.
                filePathCallback = filePathCallbackInternal

                // Built from the page's accept types and options, then launched with the request
                // code that onActivityResult checks.
                val intent = fileChooserParams.createIntent()
                try {
                    startActivityForResult(intent, fileChooserResultCode)
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, "File Chooser Error", Toast.LENGTH_SHORT).show()
                    filePathCallback = null
                    // Returning false means this handler does not take the request, so the
                    // callback is dropped here and never answered from this activity.
                    return false
                }
                return true
            }

            // A second request while one view is showing closes the current view instead of
            // showing the new one.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // Check if there's already a custom view displayed
                if (customView != null) {
                    onHideCustomView()
                    return
                }

                // Store the custom view and its callback
                customView = view
                customViewCallback = callback

                // Add the custom view to the fullscreen container
                fullscreenContainer?.addView(customView)
                // The container is shown before both WebViews are hidden below, so the screen is
                // never left empty.
                fullscreenContainer?.visibility = View.VISIBLE

                // Hide both WebViews, noting whether the overlay was showing so that hiding restores it
                secondWebViewWasVisible = secondWebView.visibility == View.VISIBLE
                webView.visibility = View.GONE
                secondWebView.visibility = View.GONE
            }

            override fun onHideCustomView() {
                // Remove the custom view from the fullscreen container
                fullscreenContainer?.removeView(customView)
                customView = null

                // Hide the fullscreen container
                fullscreenContainer?.visibility = View.GONE
                // Tells the WebView that fullscreen has ended so the page can leave its fullscreen
                // state.
                customViewCallback?.onCustomViewHidden()

                // Show the main WebView, and the overlay again if it was showing
                webView.visibility = View.VISIBLE
                // Restores the overlay only when it was visible before fullscreen began.
                if (secondWebViewWasVisible) secondWebView.visibility = View.VISIBLE
            }
        }

        // All paths run on the UI thread. A PNG data URL is decoded and written to the gallery
        // directly, since DownloadManager cannot fetch a data URL.
        currentWebView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            // Check if the URL is a Base64 encoded image (PNG)
            if (url.startsWith("data:image/png;base64,")) {
                // Extract Base64 data
                val base64Data = url.substring("data:image/png;base64,".length)
                // Decode the Base64 data into a byte array
                val decodedBytes = Base64.decode(base64Data, Base64.DEFAULT)
                // Convert the byte array to a Bitmap
                val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                // Save the Bitmap to the gallery
                val uri = saveImageToGallery(bitmap, "QR.png")

                // saveImageToGallery returns null when either the MediaStore insert or the write
                // fails.
                if (uri != null) {
                    Toast.makeText(applicationContext, "Image saved to gallery: $uri", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(applicationContext, "Failed to save image", Toast.LENGTH_LONG).show()
                }
            } else if (!URLUtil.isNetworkUrl(url)) {
                // DownloadManager takes only http and https, so a blob or other data URL is refused.
                Toast.makeText(applicationContext, "Failed to download file", Toast.LENGTH_LONG).show()
            } else {
                // Handle regular file downloads
                val request = DownloadManager.Request(Uri.parse(url))
                // guessFileName is called twice with the same arguments, so the title and the
                // saved file name match.
                request.setMimeType(mimetype)
                request.addRequestHeader("User-Agent", userAgent)
                request.setDescription("Downloading file...")
                request.setTitle(
                    URLUtil.guessFileName(
                        url,
                        contentDisposition,
                        mimetype
                    )
                )
                // Before the download finishes, the notification shows progress; afterwards it
                // stays until dismissed.
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file goes to the public Downloads directory under the guessed name.
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimetype)
                )

                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                // enqueue returns right away, so the toast below appears when the download starts,
                // not when it ends.
                dm.enqueue(request)

                Toast.makeText(
                    applicationContext,
                    "Downloading File",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Back handling works in layers: fullscreen is closed first, then the overlay after
     * confirmation, then main-view history, and only after that the default back behaviour.
     */
    override fun onBackPressed() {
        // If a custom view is showing, close it
        if (customView != null) {
            // The main view's chrome client is used even if fullscreen came from the overlay; both
            // clients read the same activity fields, so either one can close it.
            webView.webChromeClient?.onHideCustomView()
            return
        }

        // Confirm action if user wants to close the loaded site
        if (secondWebView.visibility == View.VISIBLE) {
            // The overlay's own history is never stepped back; Back offers only to close the whole
            // overlay.
            AlertDialog.Builder(this)
                .setTitle("Confirm")
                .setMessage("Are you sure you want to close this page?")
                .setPositiveButton("Yes") { _, _ ->
                    hideAndClearSecondWebView()
                }
                .setNegativeButton("No") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
            return
        }

        // If the main WebView can go back, navigate back
        if (webView.canGoBack()) {
            // Reached only when no custom view and no visible overlay are showing.
            webView.goBack()
        } else {
            // If the WebView cannot go back, call the default back behavior
            super.onBackPressed()
        }
    }

    /**
     * Loading about:blank replaces the page before clearHistory, which removes the earlier
     * entries. clearCache(true) also deletes disk files, and because the WebView cache is shared
     * per application, the main view's cache is cleared too.
     */
    private fun hideAndClearSecondWebView() {
        Toast.makeText(this, "Going back, please wait...", Toast.LENGTH_SHORT).show()
        secondWebView.visibility = View.GONE
        secondWebView.loadUrl("about:blank") // Clear the loaded content
        secondWebView.clearHistory() // Clear history
        secondWebView.clearCache(true) // Clear cache
        secondWebView.invalidate()
        // Shown right after the first toast, so the two toasts appear one after the other.
        Toast.makeText(this, "Page closed", Toast.LENGTH_SHORT).show()
    }

    private fun loadWithSecondWebView(url: String) {
        // Show the second WebView and load the URL
        secondWebView.visibility = View.VISIBLE
        // The overlay is made visible before loading, so it covers the main view while the page
        // loads.
        secondWebView.loadUrl(url)
    }

    // Request multiple permissions
    private fun requestMultiplePermissions() {
        // The system dialog is shown only for permissions not yet held, and the results arrive in
        // requestMultiplePermissionsLauncher's callback.
        val permissionsToRequest = mutableListOf<String>()

        // POST_NOTIFICATIONS exists only from API 33, so it is added only on those devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        permissionsToRequest.add(Manifest.permission.CAMERA)
        permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE)

        requestMultiplePermissionsLauncher.launch(permissionsToRequest.toTypedArray())
    }

    // Permission handling for each granted permission
    private fun onPermissionGranted(permission: String) {
        // No branch takes any action on a grant; onPermissionRequest checks the permission state
        // again each time a page asks.
        when (permission) {
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> {

            }
            Manifest.permission.READ_EXTERNAL_STORAGE -> {

            }
            Manifest.permission.POST_NOTIFICATIONS -> {

            }
            Manifest.permission.CAMERA -> {

            }
        }
    }

    /**
     * appName is used only in the error toast. A URL that no installed app can handle throws
     * ActivityNotFoundException, which the catch below turns into that toast.
     */
    private fun handleCustomScheme(url: String, appName: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // App not installed or cannot handle the request
            Toast.makeText(this, "$appName app not found or cannot handle the request", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The image is stored as a PNG through MediaStore. The returned URI is non-null only after the
     * bitmap has been written and the stream closed.
     */
    private fun saveImageToGallery(bitmap: Bitmap, fileName: String): Uri? {
        // Create a ContentValues object
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from API 29; on older devices the MediaStore default
                // location is used.
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }

        // Insert the content values into the media store and get the URI
        val uri = applicationContext.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

        uri?.let {
            try {
                // Get the OutputStream from the URI
                val outputStream = applicationContext.contentResolver.openOutputStream(it)
                if (outputStream != null) {
                    // Compress the bitmap and write it to the OutputStream
                    outputStream.use {
                        // PNG is lossless, so the quality value 100 has no effect on the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                    // Use MediaScannerConnection to expose the image in the gallery
                    MediaScannerConnection.scanFile(applicationContext, arrayOf(uri.toString()), null, null)
                    return uri
                } else {
                    Log.e("SaveImage", "Failed to open output stream")
                }
            } catch (e: Exception) {
                Log.e("SaveImage", "Failed to save image to gallery", e)
            }
        }
        // Reached when the insert returned null, no output stream opened, or writing threw.
        return null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Called only for configuration changes the activity is declared to handle; otherwise the
        // activity is recreated and onCreate reloads homePage.
        super.onConfigurationChanged(newConfig)
    }
}
