package com.garvetor.android.ui.components

object LinkUrls {
    private val pattern = Regex("""https?://[^\s<>"]+""", RegexOption.IGNORE_CASE)

    /** The http(s) links in the text, in order, each once; sentence punctuation after a link is
     *  not part of it. */
    fun extract(text: String): List<String> =
        pattern.findAll(text).map { it.value.trimEnd('.', ',', ';', ':', '!', '?', ')') }.distinct().toList()
}
