/*
 * Checks that LinkUrls.extract returns the http and https links in order of first appearance. The
 * repeat must appear once, without the trailing comma or the closing parenthesis and period, and
 * the ftp address and the one without a scheme must be left out.
 */
package com.garvetor.android.ui.components

import org.junit.Assert.assertEquals
import org.junit.Test

class LinkUrlsTest {
    @Test
    fun linksInOrderEachOnceWithoutTrailingPunctuation() {
        val text = "Infos: https://gemeinde.example/termine?tag=1, Anmeldung (http://anmeldung.example). " +
            "Nochmal https://gemeinde.example/termine?tag=1 und ftp://dateien.example oder www.ohne.example"
        assertEquals(
            listOf("https://gemeinde.example/termine?tag=1", "http://anmeldung.example"),
            LinkUrls.extract(text)
        )
    }
}
