/*
 * Builds the Android dialogs and toasts for an update flow: offering a new version, showing
 * download progress, then asking the user to install, to allow unknown sources, or to retry after
 * a failure. Each dialog function shows its dialog right away. It reports the user's choice only
 * through the lambdas passed in, so the caller decides each next step. The download dialog is the
 * one piece with state: the caller passes its returned holder to updateProgress for every progress
 * report, then dismisses it. Views are touched directly, so calls belong on the main thread.
 */
package com.norrilia.v3.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.format.Formatter
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.norrilia.v3.R

/**
 * Dialog factories for the update flow. [showDownloading] returns a
 * [ProgressUi] holding the dialog, progress bar and label so the caller
 * can update or dismiss it.
 */
object UpdateUi {

    /**
     * Uses the application context so the toast holds no reference to the activity.
     */
    fun toast(context: Context, text: CharSequence) {
        Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT).show()
    }

    fun toastLong(context: Context, text: CharSequence) {
        Toast.makeText(context.applicationContext, text, Toast.LENGTH_LONG).show()
    }

    fun showAvailable(
        activity: Activity,
        manifest: UpdateManifest,
        currentVersionName: String,
        onUpdate: () -> Unit,
        onLater: () -> Unit,
    ): AlertDialog {
        // The message has a version line, an optional release-date line, a size line, then the
        // notes after a blank line. For example, an empty releaseDate and notes of only spaces
        // leave just the version and size lines.
        val message = buildString {
            append(activity.getString(R.string.update_dialog_version_line,
                manifest.latest, currentVersionName))
            if (manifest.releaseDate.isNotEmpty()) {
                append('\n').append(activity.getString(R.string.update_dialog_released_line,
                    manifest.releaseDate))
            }
            append('\n').append(activity.getString(R.string.update_dialog_size_line,
                Formatter.formatShortFileSize(activity, manifest.sizeBytes)))
            if (manifest.notes.isNotBlank()) append("\n\n").append(manifest.notes)
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.update_dialog_title)
            .setMessage(message)
            .setPositiveButton(R.string.update_action_update) { _, _ -> onUpdate() }
        // A mandatory update has no Later button and cannot be dismissed by back or an outside
        // touch, so Update is the only exit and onLater is never called.
        if (manifest.mandatory) {
            builder.setCancelable(false)       // must respond to a forced update
        } else {
            builder.setNegativeButton(R.string.update_action_later) { _, _ -> onLater() }
        }
        return builder.show()
    }

    /**
     * The bar and label are the views that updateProgress writes to.
     */
    class ProgressUi(
        val dialog: AlertDialog,
        val bar: ProgressBar,
        val label: TextView,
    )

    /** Non-cancelable progress dialog with a background action. */
    fun showDownloading(
        activity: Activity,
        manifest: UpdateManifest,
        onBackground: () -> Unit,
    ): ProgressUi {
        /**
         * Converts 16dp to pixels; at density 2.0 this gives 32px, and the label gets half of it
         * as top padding.
         */
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            // The bar counts in permille, which gives tenth-of-a-percent steps. It must stay 1000
            // to match the scale that updateProgress computes.
            max = 1000
            progress = 0
        }
        val label = TextView(activity).apply {
            text = activity.getString(R.string.update_progress_starting)
            setPadding(0, pad / 2, 0, 0)
        }
        container.addView(bar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        container.addView(label, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        /**
         * Since the dialog is not cancelable, it closes only through the background button, which
         * also dismisses it, or through the caller dismissing ProgressUi.dialog.
         */
        val dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_progress_title, manifest.latest))
            .setView(container)
            .setCancelable(false)
            .setNegativeButton(R.string.update_action_background) { _, _ -> onBackground() }
            .create()
        dialog.show()
        return ProgressUi(dialog, bar, label)
    }

    fun updateProgress(ui: ProgressUi, activity: Activity, downloaded: Long, total: Long) {
        // Permille is downloaded*1000/total, worked in Long and clamped to 0..1000. For example,
        // 2,500,000 of 10,000,000 bytes gives 250. A total of zero or less, as when the size is
        // unknown, shows 0.
        val permille = if (total > 0) ((downloaded * 1000L) / total).toInt().coerceIn(0, 1000) else 0
        ui.bar.progress = permille
        // The percent argument uses integer division, so 250 shows as 25 and 999 as 99.
        ui.label.text = activity.getString(
            R.string.update_progress_text,
            Formatter.formatShortFileSize(activity, downloaded),
            Formatter.formatShortFileSize(activity, total),
            permille / 10,
        )
    }

    /**
     * Not cancelable, so the user must press Install or Cancel, and each button invokes exactly
     * one callback.
     */
    fun showInstallReady(
        activity: Activity,
        onInstall: () -> Unit,
        onCancel: () -> Unit,
    ): AlertDialog = AlertDialog.Builder(activity)
        .setTitle(R.string.update_ready_title)
        .setMessage(R.string.update_ready_message)
        .setPositiveButton(R.string.update_action_install) { _, _ -> onInstall() }
        .setNegativeButton(R.string.update_action_cancel) { _, _ -> onCancel() }
        .setCancelable(false)
        .show()

    fun showUnknownSources(
        activity: Activity,
        onAllow: () -> Unit,
        onCancel: () -> Unit,
    ): AlertDialog = AlertDialog.Builder(activity)
        .setTitle(R.string.update_unknown_sources_title)
        .setMessage(R.string.update_unknown_sources_message)
        .setPositiveButton(R.string.update_action_allow) { _, _ -> onAllow() }
        .setNegativeButton(R.string.update_action_cancel) { _, _ -> onCancel() }
        .setCancelable(false)
        .show()

    /**
     * The reason text is placed into the localized failure message. As in the other prompts, only
     * Retry or Cancel can close it.
     */
    fun showDownloadFailed(
        activity: Activity,
        reason: String,
        onRetry: () -> Unit,
        onCancel: () -> Unit,
    ): AlertDialog = AlertDialog.Builder(activity)
        .setTitle(R.string.update_failed_title)
        .setMessage(activity.getString(R.string.update_failed_message, reason))
        .setPositiveButton(R.string.update_action_retry) { _, _ -> onRetry() }
        .setNegativeButton(R.string.update_action_cancel) { _, _ -> onCancel() }
        .setCancelable(false)
        .show()
}
