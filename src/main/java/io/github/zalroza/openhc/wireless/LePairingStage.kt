/*
 * Stages a pairing status can report; LePairingStatus decides which of them end pairing.
 */
package io.github.zalroza.openhc.wireless

enum class LePairingStage { PREPARING, ADVERTISING, BONDING, PAIRED, BOND_FAILED, FAILED, EXPIRED }
