/*
 * Holds a title, text and optional tag for one card choice.
 */
package io.github.zalroza.openhc.ui

class CardOption(
    val title: String,
    val text: String,
    val tag: String? = null,
)
