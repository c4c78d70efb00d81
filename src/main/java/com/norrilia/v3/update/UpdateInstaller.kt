package com.norrilia.v3.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hand a verified APK off to the system PackageInstaller. Two paths:
 *
 *  1. [canInstall] → if the sideloading-permission grant is missing on
 *     API 26+, callers should send the user to the matching settings
 *     screen via [requestUnknownSources].
 *  2. [launchInstall] builds a `FileProvider` URI from the downloaded APK
 *     and fires `ACTION_VIEW` with `application/vnd.android.package-archive`
 *     plus `FLAG_GRANT_READ_URI_PERMISSION`.
 */
object UpdateInstaller {

    /**
     * getUriForFile throws IllegalArgumentException unless this names a FileProvider whose paths
     * cover the updates directory.
     */
    private const val FP_AUTHORITY = "com.norrilia.v3.fileprovider"

    /** True when this app may request package installs; always true below API 26. */
    fun canInstall(activity: Activity): Boolean {
        // Below API 26 there is no per-app grant to check.
        return if (Build.VERSION.SDK_INT >= 26) {
            activity.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    /** Open the per-app "Install unknown apps" toggle screen. */
    fun requestUnknownSources(activity: Activity) {
        // Below API 26 this does nothing and no screen opens.
        if (Build.VERSION.SDK_INT >= 26) {
            val intent = Intent(
                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.packageName)
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        }
    }

    /** Hand the APK to the system PackageInstaller. */
    fun launchInstall(activity: Activity, apk: File) {
        val uri = FileProvider.getUriForFile(activity, FP_AUTHORITY, apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI without access to the file
            // path.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }
}
