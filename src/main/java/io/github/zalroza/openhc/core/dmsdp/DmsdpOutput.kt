/*
 * An empty sealed marker interface whose implementations must share this package and module.
 */
package io.github.zalroza.openhc.core.dmsdp

sealed interface DmsdpOutput
