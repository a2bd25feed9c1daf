/*
 * Writes the current DiagnosticLog snapshot to a place the user can reach and reports the outcome
 * as a localized string or a Toast. There are four routes. The SAF route needs two steps:
 * launchSave, then finishSave with the Uri the host activity receives under REQ_SAVE. saveToVolume
 * and saveToLegacyDir write straight into an OpenHC folder, and saveToVolume takes a volume that
 * writableVolumes has already probed. share writes a cache file and hands out a FileProvider URI.
 * Each route reads the snapshot itself, and every file is named by DiagnosticLog.exportName().
 */
package io.github.zalroza.openhc.settings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.core.content.FileProvider
import io.github.zalroza.openhc.R
import java.io.File
import java.io.IOException

/**
 * ローカル診断ログの書き出し — 手元のスマホで読めるように。
 *
 * 書き出し先:
 *  - [launchSave] — システム文書ピッカー (SAF)。ユーザーが選んだ場所・ファイル名に書き出す。
 *  - [saveToVolume] — 書き込み可能な外部記憶ボリュームの `OpenHC/` に **直接** 書く。
 *  - [saveToLegacyDir] — `<外部ストレージ>/OpenHC/` に書き出し。
 *  - [share] — キャッシュファイル経由でシステム共有シートに渡す。
 *
 * 内容は [DiagnosticLog] のスナップショット、ファイル名は [DiagnosticLog.exportName]。
 */
object LogExport {

    /** SAF の save-document リクエストコード (startActivityForResult) */
    const val REQ_SAVE = 1004

    /**
     * This is a folder under cacheDir. share empties it before each write, so it keeps only the
     * newest exported file.
     */
    private const val CACHE_SUBDIR = "logs"
    /**
     * saveToVolume and saveToLegacyDir create this folder under their root directory; they do not
     * write into the root itself.
     */
    private const val LEGACY_DIR = "OpenHC"

    /**
     * The intent is built fresh on each call, so EXTRA_TITLE always holds the current exportName.
     * The same intent is used for the resolve check and for the launch, so the check matches what
     * is started.
     */
    private fun saveIntent(): Intent =
        Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            // OPENABLE limits results to documents that can be opened as streams, which finishSave
            // needs for openOutputStream.
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "text/plain"
            putExtra(Intent.EXTRA_TITLE, DiagnosticLog.exportName())
        }

    /**
     * システム文書ピッカーがあり、保存インテントを受けるアプリがある場合のみ true。
     * [context] がなければ SDK バージョンだけで判断する。
     */
    fun canSaveToChosenFolder(context: Context? = null): Boolean {
        // For example, SDK 18 returns false even when a context is given, while SDK 19 with a null
        // context returns true.
        if (!systemHasDocumentPicker(Build.VERSION.SDK_INT)) return false
        if (context == null) return true
        // resolveActivity returns null when no installed activity handles ACTION_CREATE_DOCUMENT
        // for text/plain.
        return context.packageManager.resolveActivity(saveIntent(), 0) != null
    }

    /**
     * SAF でユーザーに保存先とファイル名を選ばせる。起動できたら true を返す。
     * 結果は [REQ_SAVE] で返り、[finishSave] で書き込む。
     */
    fun launchSave(activity: Activity): Boolean {
        // Passing the activity turns a device with no handler into a false return instead of an
        // exception.
        if (!canSaveToChosenFolder(activity)) return false
        return try {
            activity.startActivityForResult(saveIntent(), REQ_SAVE)
            true
        } catch (_: android.content.ActivityNotFoundException) {
            false
        }
    }

    /** 保存先として出せる外部記憶ボリューム (書き込み可能なもののみ、重複排除)。 */
    fun writableVolumes(context: Context): List<Volume> {
        // If there is no primary external root, no volume is offered at all.
        val root = Environment.getExternalStorageDirectory() ?: return emptyList()
        // 外部記憶マウントポイントの候補
        val candidates: List<Pair<String, File>> = buildList {
            add(context.getString(R.string.settings_log_volume_internal) to root)
            for (i in 1..2) add(context.getString(R.string.settings_log_volume_sdcard) to File("/storage/sdcard$i"))
            add(context.getString(R.string.settings_log_volume_usb) to File("/storage/usbotg"))
            add(context.getString(R.string.settings_log_volume_usb) to File("/storage/usbhost1"))
            add(context.getString(R.string.settings_log_volume_usb) to File("/storage/udisk"))
            add(context.getString(R.string.settings_log_volume_sdcard) to File(root, "external_sd"))
        }
        val seen = HashSet<String>()
        return candidates.mapNotNull { (kind, dir) ->
            val key = try {
                // canonicalPath resolves symlinks, so an alias of a mount that is already listed
                // collapses into one key. absolutePath is the fallback when resolving fails.
                dir.canonicalPath
            } catch (_: IOException) {
                dir.absolutePath
            }
            // Duplicates are dropped before the write probe and the key is recorded either way, so
            // a later alias of an unwritable directory is also skipped.
            if (!seen.add(key)) return@mapNotNull null
            if (writable(dir)) Volume(label = kind, dir = dir) else null
        }
    }

    /** テストファイルを書いて消せれば書き込み可能とみなす。 */
    private fun writable(dir: File): Boolean = try {
        // A missing mount or a plain file returns false without creating anything.
        if (dir.isDirectory) {
            File(dir, ".openhc-write-test").run {
                // The probe write is what tests permission. The result is true once writeText
                // succeeds, whatever delete() returns.
                writeText("1")
                delete()
            }
            true
        } else {
            false
        }
    } catch (_: IOException) {
        false
    } catch (_: SecurityException) {
        false
    }

    /** 外部記憶の `OpenHC/` フォルダにスナップショットを直接書く。結果テキスト (OK でも失敗でも) を返す。 */
    fun saveToVolume(context: Context, volume: Volume): String {
        // The snapshot is read before touching the filesystem, so an empty log creates no folder.
        val text = DiagnosticLog.snapshot()
        if (text.isEmpty()) return context.getString(R.string.log_export_empty)
        return try {
            val dir = File(volume.dir, LEGACY_DIR)
            // exists() is checked first because mkdirs() returns false for a directory that
            // already exists.
            if (!dir.exists() && !dir.mkdirs()) {
                return context.getString(R.string.log_export_failed, "建不了目录 ${dir.absolutePath}")
            }
            val name = DiagnosticLog.exportName()
            val file = File(dir, name)
            // writeText replaces any existing file with the same exportName.
            file.writeText(text)
            context.getString(R.string.log_export_done, file.absolutePath)
        } catch (e: IOException) {
            // The exception's class name stands in when the message is null.
            context.getString(R.string.log_export_failed, e.message ?: e.javaClass.simpleName)
        } catch (e: SecurityException) {
            context.getString(R.string.log_export_failed, e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * ピッカーがユーザーの選んだ [uri] を返した後、スナップショットをそこに書く。
     * [uri] が null ならキャンセル扱い。結果テキストを返す。
     */
    fun finishSave(context: Context, uri: Uri?): String {
        // A null Uri means the picker was dismissed.
        if (uri == null) return context.getString(R.string.log_export_cancelled)
        return try {
            // Mode "wt" truncates the document when it opens, and this happens before the snapshot
            // is read. A null stream is counted as 0 bytes.
            val bytes = context.contentResolver.openOutputStream(uri, "wt")?.use { out ->
                val text = DiagnosticLog.snapshot()
                // Returning 0 from use still closes the stream.
                if (text.isEmpty()) return@use 0L
                val bytes = text.toByteArray(Charsets.UTF_8)
                out.write(bytes)
                out.flush()
                bytes.size.toLong()
            } ?: 0L
            // Both an empty snapshot and a null stream reach this branch and report the empty
            // message.
            if (bytes == 0L) {
                context.getString(R.string.log_export_empty)
            } else {
                context.getString(R.string.log_export_done, friendlyName(uri))
            }
        } catch (e: IOException) {
            context.getString(R.string.log_export_failed, e.message ?: e.javaClass.simpleName)
        } catch (e: SecurityException) {
            context.getString(R.string.log_export_failed, e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * スナップショットを `<外部記憶>/OpenHC/` に書く。結果テキストを返す。
     */
    fun saveToLegacyDir(context: Context): String {
        val text = DiagnosticLog.snapshot()
        if (text.isEmpty()) return context.getString(R.string.log_export_empty)
        return try {
            // A missing root returns the failure text from inside the try.
            val root = Environment.getExternalStorageDirectory()
                ?: return context.getString(R.string.log_export_failed, "读不到外置存储")
            val dir = File(root, LEGACY_DIR)
            if (!dir.exists() && !dir.mkdirs()) {
                return context.getString(R.string.log_export_failed, "建不了目录 ${dir.absolutePath}")
            }
            val name = DiagnosticLog.exportName()
            val file = File(dir, name)
            file.writeText(text)
            context.getString(R.string.log_export_done, file.absolutePath)
        } catch (e: IOException) {
            context.getString(R.string.log_export_failed, e.message ?: e.javaClass.simpleName)
        } catch (e: SecurityException) {
            context.getString(R.string.log_export_failed, e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * スナップショットを **共有** する。
     * [DiagnosticLog.snapshot] を一時キャッシュファイルに書き、
     * [Intent.ACTION_SEND] で [FileProvider] URI を渡し、システム共有シートを開く。
     * 失敗時は Toast で知らせる。常に true を返す。
     */
    fun share(context: Context): Boolean {
        // Every path returns true; failures are reported only through Toasts.
        val text = DiagnosticLog.snapshot()
        if (text.isEmpty()) {
            android.widget.Toast.makeText(context, R.string.log_export_empty, android.widget.Toast.LENGTH_LONG).show()
            return true
        }
        val file = try {
            // The result of mkdirs is not checked. If the folder is missing, writeText throws
            // FileNotFoundException, which is an IOException and is caught below.
            val dir = File(context.cacheDir, CACHE_SUBDIR).apply { if (!exists()) mkdirs() }
            // 古いファイルを消し、最新の一つだけを残す。
            dir.listFiles()?.forEach { it.delete() }
            // apply yields the File itself, so file is the cache file that was just written.
            File(dir, DiagnosticLog.exportName()).apply { writeText(text) }
        } catch (e: IOException) {
            android.widget.Toast.makeText(
                context,
                context.getString(R.string.log_export_failed, e.message ?: "写不了缓存文件"),
                android.widget.Toast.LENGTH_LONG
            ).show()
            return true
        }
        val uri = try {
            androidx.core.content.FileProvider.getUriForFile(context, authority(context), file)
        } catch (e: IllegalArgumentException) {
            // FileProvider がこのファイルのパスを扱えない場合。
            android.widget.Toast.makeText(
                context,
                context.getString(R.string.log_export_failed, e.message ?: "生成分享链接失败"),
                android.widget.Toast.LENGTH_LONG
            ).show()
            return true
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.log_share_subject))
            // The read grant lets the receiving app open the content URI without any storage
            // permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            val chooser = Intent.createChooser(send, context.getString(R.string.log_share))
            // Starting an activity from a context that is not an Activity requires NEW_TASK.
            if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (_: android.content.ActivityNotFoundException) {
            android.widget.Toast.makeText(context, R.string.log_share_failed, android.widget.Toast.LENGTH_LONG).show()
        }
        return true
    }

    /**
     * For a package named com.example this yields com.example.logfiles. getUriForFile needs this
     * authority to match a registered FileProvider.
     */
    private fun authority(context: Context): String =
        context.packageName + ".logfiles"

    /** ボタン横のステータステキストに出す SAF URI の「読める形式」のラベル。 */
    private fun friendlyName(uri: Uri): String {
        // For a segment of primary:Download/x.txt the label is x.txt. A segment ending in '/'
        // keeps the whole decoded string, and a Uri without a path segment falls back to its full
        // text.
        val last = uri.lastPathSegment ?: return uri.toString()
        val decoded = Uri.decode(last)
        return decoded.substringAfterLast('/').ifEmpty { decoded }
    }

    /** SAF の文書ピッカーは API 19 以降で使える。 */
    internal fun systemHasDocumentPicker(sdkInt: Int): Boolean =
        sdkInt >= Build.VERSION_CODES.KITKAT

    /**
     * dir is the mount root, and the OpenHC folder is created beneath it. label is the localized
     * kind of volume.
     */
    class Volume(val label: String, val dir: File)
}
