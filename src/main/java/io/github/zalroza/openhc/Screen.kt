/*
 * The three screens the app's UI can show.
 */
package io.github.zalroza.openhc

enum class Screen { HOME, SETTINGS, PROJECTION }
