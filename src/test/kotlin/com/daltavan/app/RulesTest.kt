/*
 * Plain JUnit checks of the rules the app relies on: how Links routes a URL against the server
 * address and cleans file names, and how Versions compares dotted version strings.
 */
package com.daltavan.app

import com.daltavan.app.Links.Target
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private val server = "https://www.agency-portal.example"

    @Test
    fun linksRouteBySiteAndScheme() {
        // Hosts match regardless of case and of a leading www on either side.
        assertEquals(Target.INSIDE, Links.target("https://www.agency-portal.example/my", server))
        assertEquals(Target.INSIDE, Links.target("https://AGENCY-portal.example/my", server))
        assertEquals(Target.INSIDE, Links.target("https://www.agency-portal.example/", "https://agency-portal.example/"))
        // The server's host over http is upgraded; with an http server address, http links stay
        // inside.
        assertEquals(Target.UPGRADE, Links.target("http://agency-portal.example/my", server))
        assertEquals(Target.INSIDE, Links.target("http://loans.example/my", "http://loans.example"))
        assertEquals(Target.UPI, Links.target("UPI://pay?pa=lender@bank", server))
        assertEquals(Target.INTENT, Links.target("intent://scan#Intent;scheme=zxing;end", server))
        // A host that merely begins with the server's host is another site.
        assertEquals(Target.OUTSIDE, Links.target("https://agency-portal.example.evil.example/", server))
        assertEquals(Target.OUTSIDE, Links.target("javascript:alert(1)", server))
        // secure swaps only the scheme; no www is added.
        assertEquals("https://agency-portal.example/x", Links.secure("http://agency-portal.example/x"))

        assertTrue(Links.mayOpenOutside("mailto:help@agency-portal.example"))
        assertTrue(Links.mayOpenOutside("https://bank.example"))
        assertFalse(Links.mayOpenOutside("file:///sdcard/secret.txt"))
        assertFalse(Links.mayOpenOutside("content://contacts/people"))
        assertTrue(Links.isSiteBlob("blob:https://agency-portal.example/4f1c", server))
        assertFalse(Links.isSiteBlob("blob:https://bank.example/4f1c", server))
    }

    @Test
    fun savedFileNamesAreMadeSafe() {
        assertEquals("acme-1.0.5.apk", Links.safeFileName("acme-1.0.5.apk", "x"))
        assertEquals("Loan statement.pdf", Links.safeFileName("Loan statement.pdf", "x"))
        // Both slash kinds separate folders, so only the last segment stays, and :, * and ? each
        // become an underscore.
        assertEquals("a_b_c_.pdf", Links.safeFileName("..\\..\\docs/a:b*c?.pdf", "x"))
        assertEquals("x_y.pdf", Links.safeFileName("x\ny.pdf", "x"))
        // Blank or null names fall back to the default given.
        assertEquals("fallback", Links.safeFileName("  ", "fallback"))
        assertEquals("fallback", Links.safeFileName(null, "fallback"))
    }

    @Test
    fun versionsCompareAsNumbers() {
        assertTrue(Versions.newer("1.0.10000", "1.0.9999"))
        assertTrue(Versions.newer("1.1", "1.0.9"))
        assertFalse(Versions.newer("1.0.4", "1.0.4"))
        // Parts compare as numbers, so 10000 beats 9999. An extra zero part, a non-numeric part or
        // an empty string is not newer.
        assertFalse(Versions.newer("1.0.4.0", "1.0.4"))
        assertFalse(Versions.newer("1.0.x", "1.0.0"))
        assertFalse(Versions.newer("", "1.0.4"))
    }
}
