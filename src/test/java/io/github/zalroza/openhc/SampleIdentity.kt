package io.github.zalroza.openhc

import android.content.Context
import android.content.res.AssetManager
import io.github.zalroza.openhc.core.common.identity.IdentityAssets
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Test side: the made-up sample identity from stubs/. The test APK carries no identity (the app ships
 * none); [install] adds one more asset path holding the sample to the app's AssetManager, as if the
 * user had put the file into src/main/assets. Robolectric makes a fresh AssetManager for each test.
 */
object SampleIdentity {
    val file = File("stubs/openhc-identity.json")

    fun assets(): IdentityAssets = IdentityAssets.parse(file.readText())

    fun install(context: Context) {
        val zip = File.createTempFile("openhc-identity", ".zip").apply { deleteOnExit() }
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("assets/" + IdentityAssets.ASSET_FILE_NAME))
            out.write(file.readBytes())
            out.closeEntry()
        }
        AssetManager::class.java.getMethod("addAssetPath", String::class.java)
            .invoke(context.applicationContext.assets, zip.absolutePath)
    }
}
