package com.daltavan.app

import java.net.URI

/**
 * Routing for the in-app web view: which addresses load inside and which
 * are handed to other apps.
 */
object Links {

    /** How [target] treats an address. */
    enum class Target {
        /** Loads in the web view -- shares a site with the server. */
        INSIDE,

        /** A same-site link asking for plain http -- to be loaded over https. */
        UPGRADE,

        /** Handed to a payment app. */
        UPI,

        /** An intent link. */
        INTENT,

        /** Anything else -- handed to another app. */
        OUTSIDE,
    }

    /** Schemes a link may be handed to another app with. */
    private val OUTSIDE_SCHEMES = setOf(
        "https", "http", "", "mailto", "sms", "smsto",
        "whatsapp", "", "market",
    )

    /** The address the app opens first on [server]. */
    fun startUrl(server: String): String =
        server.trim().trimEnd('/') + "/app/start"

    /**
     * Classify [url]. A link is [Target.INSIDE] only if it is http(s) and
     * shares a site with [server]; a plain-http one is [Target.UPGRADE]
     * when [server] itself is https.
     */
    fun target(url: String, server: String): Target {
        val scheme = url.trim().substringBefore(':', "").lowercase()
        val inApp = (scheme == "http" || scheme == "https") &&
            sameSite(host(url), host(server))
        return when {
            scheme == "upi" -> Target.UPI
            scheme == "intent" -> Target.INTENT
            inApp && scheme == "http" &&
                server.trim().lowercase().startsWith("https://") -> Target.UPGRADE
            inApp -> Target.INSIDE
            else -> Target.OUTSIDE
        }
    }

    /** [url] with an http scheme rewritten to https; other urls unchanged. */
    fun secure(url: String): String {
        val u = url.trim()
        return if (u.lowercase().startsWith("http://")) "https://" + u.substring(7) else url
    }

    /** May a link be handed to the OS? Only for the schemes in [OUTSIDE_SCHEMES]. */
    fun mayOpenOutside(url: String): Boolean =
        url.trim().substringBefore(':', "").lowercase() in OUTSIDE_SCHEMES

    /** Is [url] a blob: address whose origin loads inside the web view? */
    fun isSiteBlob(url: String, server: String): Boolean =
        url.startsWith("blob:") && target(url.removePrefix("blob:"), server) == Target.INSIDE

    /**
     * A file name arriving from the page, made safe to write to storage:
     * directory parts stripped, unsafe characters replaced, length capped,
     * surrounding whitespace trimmed. Blank results become [fallback].
     */
    fun safeFileName(name: String?, fallback: String): String {
        val base = (name ?: "")
            .replace('\\', '/')
            .substringAfterLast('/')
            .replace(UNSAFE_NAME, "_")
            .trimStart(*charArrayOf())
            .take(100)
            .trim()
        return base.ifBlank { fallback }
    }

    /** Do two hosts belong to the same site? Compared lowercased, with a prefix stripped. */
    fun sameSite(a: String?, b: String?): Boolean {
        if (a.isNullOrBlank() || b.isNullOrBlank()) return false
        fun bare(host: String) = host.lowercase().removePrefix("www.")
        return bare(a) == bare(b)
    }

    /** Host of a URL, or null if it can't be parsed. */
    fun host(url: String): String? = try {
        URI(url.trim()).host
    } catch (e: Exception) {
        null
    }

    /** Characters that must never appear in a saved file name. */
    private val UNSAFE_NAME = Regex("[\\\\/:*?\"<>|\\x00-\\x1f\\x7f]")
}
