package io.github.zalroza.openhc

import android.content.Context
import io.github.zalroza.openhc.core.common.identity.IdentityAssets
import java.io.FileNotFoundException

/** 从 APK 的 assets 读用户自己导出的身份文件 [IdentityAssets.ASSET_FILE_NAME]。 */
object IdentityLoader {

    sealed class Result {
        class Loaded(val assets: IdentityAssets) : Result()

        /** APK 里没有身份文件。 */
        object Missing : Result()

        /** 有文件但读不了或内容不对；[reason] 说明原因。 */
        class Invalid(val reason: String) : Result()
    }

    fun load(context: Context): Result {
        val text = try {
            context.assets.open(IdentityAssets.ASSET_FILE_NAME).use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: FileNotFoundException) {
            return Result.Missing
        } catch (e: Exception) {
            return Result.Invalid(e.message ?: e.javaClass.simpleName)
        }
        return try {
            Result.Loaded(IdentityAssets.parse(text))
        } catch (e: IllegalArgumentException) {
            Result.Invalid(e.message ?: e.javaClass.simpleName)
        }
    }
}
