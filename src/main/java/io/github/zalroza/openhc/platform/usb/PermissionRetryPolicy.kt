package io.github.zalroza.openhc.platform.usb

/**
 * 拿到 USB 权限后连接失败时，该不该自动再连一次。
 */
object PermissionRetryPolicy {

    /** 最多自动再连的次数。 */
    const val LIMIT = 2

    /**
     * @param stage       挂掉的阶段。
     * @param carInfoSent carInfo 这一步是否已经交换过。
     * @param retried     之前额外自动重试过几次。
     * @return true 表示静默再连一回。只有"USB_NETWORK 阶段、carInfo 已发出、重试额度没用完"才重试。
     */
    fun shouldRetry(stage: UsbStage, carInfoSent: Boolean, retried: Int): Boolean =
        stage == UsbStage.USB_NETWORK && carInfoSent && retried < LIMIT
}
