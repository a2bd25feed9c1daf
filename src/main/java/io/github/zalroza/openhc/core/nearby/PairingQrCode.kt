package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.core.common.identity.BluetoothAddress
import io.github.zalroza.openhc.core.common.identity.HostIdentity

/**
 * 配对二维码文本（模仿 HiCar 生成配对二维码给手机扫，扫了就回连车机）。
 *
 * ```text
 * hicar://car/connect?devicename={名}&mac={蓝牙地址}&moduleid={型号}&submoduleid={子型号}&pin={6位}&ability={4或6}
 * ```
 *
 * 字段：
 *   - **devicename**：车机显示名，URI 敏感字符、空白与控制字符换成 `_`（见 [displayName]）。
 *   - **mac**：车机蓝牙地址，冒号分隔；占位地址 `02:00:00:00:00:00` 不出码。
 *   - **moduleid/submoduleid**：取自 [HostIdentity] 的型号与子型号。
 *   - **pin**：六位数字连接码。
 *   - **ability**：[ABILITY_WIRELESS] 或 [ABILITY_WIRELESS_AND_USB]。
 */
public object PairingQrCode {

    private const val PREFIX = "hicar://car/connect?"

    /** ability 取值：`4`=仅无线，`6`=无线 + USB。 */
    public const val ABILITY_WIRELESS: String = "4"
    public const val ABILITY_WIRELESS_AND_USB: String = "6"

    /**
     * 拼配对码。
     *
     * @param host 本机身份（型号/子型号真源）。
     * @param bluetoothAddress 车机蓝牙地址；不能是占位地址。
     * @param pinCode 六位数字连接码。
     * @param supportsUsb 是否同时支持 USB：是 → ability=`6`，否 → ability=`4`。
     * @param deviceName 车机显示名，默认取 [HostIdentity.deviceName]。
     */
    public fun build(
        host: HostIdentity,
        bluetoothAddress: String,
        pinCode: String,
        supportsUsb: Boolean,
        deviceName: String = host.deviceName,
    ): String {
        // Parsing and reformatting normalises the address, so the placeholder check compares
        // canonical text.
        val mac = BluetoothAddress.format(BluetoothAddress.parse(bluetoothAddress))
        require(mac != "02:00:00:00:00:00") { "二维码里必须是车机真实的蓝牙地址" }
        // Only ASCII 0-9 pass; Char.isDigit would also admit digits from other scripts.
        require(pinCode.length == 6 && pinCode.all { it in '0'..'9' }) { "连接码必须是 6 位数字" }
        val ability = if (supportsUsb) ABILITY_WIRELESS_AND_USB else ABILITY_WIRELESS
        return buildString {
            append(PREFIX)
            append("devicename=").append(displayName(deviceName))
            append("&mac=").append(mac)
            append("&moduleid=").append(host.modelId)
            append("&submoduleid=").append(host.subModelId)
            append("&pin=").append(pinCode)
            append("&ability=").append(ability)
        }
    }

    /** 去掉首尾空白后，把 URI 敏感字符、空白与控制字符全部换 `_`，保证解码后等于我们发出的这串；结果为空则抛异常。 */
    public fun displayName(name: String): String = buildString(name.length) {
        for (char in name.trim()) {
            append(if (char in UNSAFE || char.isWhitespace() || char.isISOControl()) '_' else char)
        }
    }.also { require(it.isNotEmpty()) { "车机名不能为空" } }

    // URI 敏感字符：不替换会截断字段或改字段边界。
    private const val UNSAFE: String = "&=#%+?"
}
