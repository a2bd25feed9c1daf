/*
 * Holds the host identity fields and checks them on construction: the model and sub-model IDs must
 * be uppercase hex of exact width, and the brand and device name must not be blank.
 */
package io.github.zalroza.openhc.core.common.identity

/**
 * 主机身份：车型编号、子编号、品牌与设备名。
 */
data class HostIdentity(
    /** 3 字节车型编号的 6 位大写十六进制。 */
    val modelId: String,
    /** 1 字节子编号的 2 位大写十六进制。 */
    val subModelId: String,
    /** 品牌字符串。 */
    val brand: String,
    /** 设备名。 */
    val deviceName: String,
) {
    /** 车型编号与子编号拼接而成的完整型号。 */
    val fullModel: String get() = modelId + subModelId

    init {
        // Regex.matches requires the whole string to match, so lowercase "abc123" and seven-digit
        // "1234567" both fail.
        require(HEX6.matches(modelId)) { "modelId 必须是 6 位大写十六进制" }
        require(HEX2.matches(subModelId)) { "subModelId 必须是 2 位大写十六进制" }
        require(brand.isNotBlank()) { "brand 不能为空" }
        require(deviceName.isNotBlank()) { "deviceName 不能为空" }
    }

    private companion object {
        val HEX6 = Regex("[0-9A-F]{6}")
        val HEX2 = Regex("[0-9A-F]{2}")
    }
}
