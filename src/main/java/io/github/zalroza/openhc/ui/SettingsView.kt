/*
 * Holds one file-private constant, RAIL_MIN, set to 700 as a float.
 */
package io.github.zalroza.openhc.ui

private const val RAIL_MIN = 700f
