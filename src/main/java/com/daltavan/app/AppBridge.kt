package com.daltavan.app

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

/**
 * Lets the page ask the app to save a file through one call:
 *
 *   window.BhageeradhaApp.postMessage(JSON.stringify({ type: "save", data, mime, name }))
 *
 * The listener is registered for this site's origins only ([origins]), and
 * messages are accepted only from the main frame over https.
 */
object AppBridge {
    private const val NAME = "BhageeradhaApp"

    /** Register the bridge on [web], open to this site's origins only. */
    fun install(activity: MainActivity, web: WebView) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return // Platform too old: the bridge is simply absent.
        }
        WebViewCompat.addWebMessageListener(web, NAME, origins(activity)) {
                _, message, sourceOrigin, isMainFrame, _ ->
            if (!isMainFrame || !allowed(sourceOrigin)) return@addWebMessageListener
            val payload = try {
                JSONObject(message.data ?: return@addWebMessageListener)
            } catch (e: Exception) {
                return@addWebMessageListener // Not JSON; ignore quietly.
            }
            if (payload.optString("type") == "save") {
                activity.saveDownload(
                    payload.optString("data"),
                    payload.optString("mime"),
                    payload.optString("name"),
                )
            }
        }
    }

    /** The site origins the bridge may listen to ("https://host"). */
    private fun origins(activity: MainActivity): Set<String> {
        val host = Links.host(Prefs.serverUrl(activity)) ?: return emptySet()
        val bare = host.lowercase().removePrefix("www.")
        return setOf("https://$bare", "https://www.$bare")
    }

    private fun allowed(origin: Uri): Boolean =
        origin.scheme == "https"
}
