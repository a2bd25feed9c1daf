package io.github.zalroza.openhc.ui

/** A preview notice; [warn] marks it as a warning. */
internal class PreviewNote(val text: String, val warn: Boolean)
