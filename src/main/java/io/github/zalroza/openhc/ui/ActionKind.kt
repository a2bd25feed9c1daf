/*
 * Three styles an action can take: normal, primary or danger.
 */
package io.github.zalroza.openhc.ui

enum class ActionKind { NORMAL, PRIMARY, DANGER }
