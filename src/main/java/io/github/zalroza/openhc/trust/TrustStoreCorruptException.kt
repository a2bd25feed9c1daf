package io.github.zalroza.openhc.trust

import java.io.IOException

/**
 * 信任库文件在，但解不开。
 */
class TrustStoreCorruptException(message: String) : IOException(message)
