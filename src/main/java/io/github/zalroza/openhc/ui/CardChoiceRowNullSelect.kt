/*
 * A function object that ignores its Int argument and always returns null.
 */
package io.github.zalroza.openhc.ui

internal object CardChoiceRowNullSelect : (Int) -> Nothing? {
    override fun invoke(ignored: Int): Nothing? = null
}
