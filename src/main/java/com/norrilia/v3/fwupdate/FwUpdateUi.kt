/*
 * Builds the dialogs of the firmware update flow: the offer of a server build, confirming a local
 * file, progress, failure and completion. The offer and confirm dialogs are given callbacks that
 * their buttons run, and every dialog except the offer of a non-mandatory build is non-cancelable,
 * so its buttons are the only way out. showProgress shows the dialog once and returns a
 * ProgressUi. The caller then calls render with the byte counts and the current FwStep each time
 * progress changes, and dismisses the dialog itself.
 */
package com.norrilia.v3.fwupdate

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.format.Formatter
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.norrilia.v3.R
import com.norrilia.v3.update.UpdateUi

/**
 * Dialog factories for the firmware update flow. [showProgress] returns a [ProgressUi] holding
 * the dialog and the views [render] fills, so the caller can update, re-host or dismiss it.
 */
object FwUpdateUi {

    /**
     * Both toast helpers delegate to UpdateUi, so firmware and app updates show messages the same
     * way.
     */
    fun toast(context: Context, text: CharSequence) = UpdateUi.toast(context, text)

    fun toastLong(context: Context, text: CharSequence) = UpdateUi.toastLong(context, text)

    fun showAvailable(
        activity: Activity,
        manifest: FwUpdateManifest,
        boardVersionLabel: String?,
        onUpdateNow: () -> Unit,
        onDismiss: () -> Unit,
    ): AlertDialog {
        // The message holds the summary first, then the optional board and release lines, then the
        // notes after a blank line. The unplug warning is always last.
        val message = buildString {
            append(activity.getString(R.string.fwupdate_dialog_available_summary,
                manifest.latest, Formatter.formatShortFileSize(activity, manifest.sizeBytes)))
            // The board line is left out while the board's version is unknown.
            if (boardVersionLabel != null) {
                append('\n').append(activity.getString(R.string.fwupdate_dialog_current_board_version,
                    boardVersionLabel))
            }
            if (manifest.releaseDate.isNotEmpty()) {
                append('\n').append(activity.getString(R.string.fwupdate_dialog_released_on,
                    manifest.releaseDate))
            }
            if (manifest.notes.isNotBlank()) append("\n\n").append(manifest.notes)
            append("\n\n").append(activity.getString(R.string.fwupdate_dialog_no_unplug_warning))
        }
        // The Update button is always present; only the dismiss path depends on mandatory.
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.fwupdate_dialog_available_title)
            .setMessage(message)
            .setPositiveButton(R.string.fwupdate_action_update) { _, _ -> onUpdateNow() }
        // As in the app update: a mandatory build gets no Later button and cannot be dismissed.
        if (manifest.mandatory) {
            builder.setCancelable(false)
        } else {
            builder.setNegativeButton(R.string.fwupdate_action_later) { _, _ -> onDismiss() }
        }
        // show() returns the dialog already on screen, so the caller can dismiss it later.
        return builder.show()
    }

    /**
     * Holds the views so that render can update them on each call without looking them up again;
     * the three step lists are indexed by FwStep.ordinal.
     */
    class ProgressUi(
        val dialog: AlertDialog,
        val title: TextView,
        val bar: ProgressBar,
        val percent: TextView,
        val bytes: TextView,
        val warning: TextView,
        /** Icon, label and sub-line of each [FwStep], in FwStep order. */
        val stepIcons: List<TextView>,
        val stepLabels: List<TextView>,
        val stepSubs: List<TextView>,
    )

    /** Non-cancelable progress dialog with no buttons; the flow dismisses it. */
    fun showProgress(activity: Activity, title: String): ProgressUi {
        /**
         * Converts 16 dp to pixels; for example, a density of 2.0 gives 32 px of padding.
         */
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        // The title is a plain view set as the dialog's custom title, so it can be changed per
        // phase through ProgressUi.title.
        val titleView = TextView(activity).apply {
            text = title
            setTextAppearance(android.R.style.TextAppearance_Material_Title)
            setPadding(pad, pad, pad, 0)
        }
        /**
         * The layout is inflated with no parent, so its views are found through content rather
         * than through the dialog.
         */
        val content = activity.layoutInflater.inflate(R.layout.fwupdate_progress, null)
        val dialog = AlertDialog.Builder(activity)
            .setCustomTitle(titleView)
            .setView(content)
            .setCancelable(false)
            .create()
        dialog.show()
        /**
         * This is a local lookup helper, reused through ::tv to map each id list to its views.
         */
        fun tv(id: Int): TextView = content.findViewById(id)
        /**
         * Each id list is written in FwStep order, because render reaches a step's views by its
         * ordinal.
         */
        return ProgressUi(
            dialog,
            titleView,
            content.findViewById(R.id.fwBar),
            tv(R.id.fwPercent),
            tv(R.id.fwBytes),
            tv(R.id.fwWarning),
            listOf(R.id.fwStep1Icon, R.id.fwStep2Icon, R.id.fwStep3Icon, R.id.fwStep4Icon).map(::tv),
            listOf(R.id.fwStep1Label, R.id.fwStep2Label, R.id.fwStep3Label, R.id.fwStep4Label).map(::tv),
            listOf(R.id.fwStep1Sub, R.id.fwStep2Sub, R.id.fwStep3Sub, R.id.fwStep4Sub).map(::tv),
        )
    }

    /**
     * render calls getValue for every FwStep, which throws for any step missing here.
     */
    private val STEP_LABELS = mapOf(
        FwStep.DOWNLOAD to R.string.fwupdate_step_download,
        FwStep.ENTER to R.string.fwupdate_step_enter,
        FwStep.WRITE to R.string.fwupdate_step_write,
        FwStep.VERIFY to R.string.fwupdate_step_verify,
    )

    /**
     * Fills the bar, percent and byte counts, and marks each step done (before [step]), active
     * ([step]) or pending (after it). The cable warning shows once the board is involved.
     */
    fun render(ui: ProgressUi, done: Long, total: Long, indeterminate: Boolean, step: FwStep) {
        val ctx = ui.dialog.context
        // Per mille as in the app update; a total of zero or less shows no numbers.
        val known = !indeterminate && total > 0
        // For example, done 3500 and total 10000 give 3500000 / 10000 = 350 per mille, so the bar
        // is at 350/1000 and the text reads "35%". The product is a Long, and done above total is
        // clamped to 1000.
        val permille = if (known) ((done * 1000L) / total).toInt().coerceIn(0, 1000) else 0
        ui.bar.isIndeterminate = indeterminate
        ui.bar.max = 1000
        ui.bar.progress = permille
        // Integer division rounds down, so 999 per mille still shows "99%".
        ui.percent.text = if (known) "${permille / 10}%" else ""
        ui.bytes.text = if (known) {
            "${Formatter.formatShortFileSize(ctx, done)} / ${Formatter.formatShortFileSize(ctx, total)}"
        } else ""
        // The warning is hidden only while downloading; every later step shows it.
        ui.warning.visibility = if (step == FwStep.DOWNLOAD) View.GONE else View.VISIBLE
        // The comparisons use the enum's declaration order, so steps before the current one count
        // as done.
        for (s in FwStep.values()) {
            val i = s.ordinal
            ui.stepLabels[i].setText(STEP_LABELS.getValue(s))
            ui.stepIcons[i].text = when {
                s < step -> "✓"
                s == step -> "▶"
                else -> "○"
            }
            // A finished step reads verified and a later step reads nothing. The active WRITE step
            // shows its percent when the total is known, and any other active step gets the
            // generic line.
            ui.stepSubs[i].text = when {
                s < step -> ctx.getString(R.string.fwupdate_step_sub_verified)
                s > step -> ""
                s == FwStep.WRITE && known -> ctx.getString(R.string.fwupdate_step_sub_write, permille / 10)
                else -> ctx.getString(R.string.fwupdate_step_sub_active)
            }
        }
    }

    /**
     * Cancel is always offered and Retry only when canRetry is true; since the dialog cannot be
     * cancelled, one of these buttons must be pressed.
     */
    fun showFailed(
        activity: Activity,
        title: String,
        body: String,
        canRetry: Boolean,
        onRetry: () -> Unit,
        onCancel: () -> Unit,
    ): AlertDialog {
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(body)
            .setNegativeButton(R.string.fwupdate_action_cancel) { _, _ -> onCancel() }
            .setCancelable(false)
        if (canRetry) builder.setPositiveButton(R.string.fwupdate_action_retry) { _, _ -> onRetry() }
        return builder.show()
    }

    /**
     * The size shown is totalSize, the three parts without the preamble. Unlike the server offer,
     * this dialog always keeps both buttons.
     */
    fun showLocalFileConfirm(
        activity: Activity,
        image: KdfwFile,
        fileDisplayName: String,
        boardVersionLabel: String?,
        onFlash: () -> Unit,
        onCancel: () -> Unit,
    ): AlertDialog {
        val message = buildString {
            append(activity.getString(R.string.fwupdate_local_summary, fileDisplayName,
                image.versionString, Formatter.formatShortFileSize(activity, image.totalSize.toLong())))
            if (boardVersionLabel != null) {
                append('\n').append(activity.getString(R.string.fwupdate_dialog_current_board_version,
                    boardVersionLabel))
            }
            append("\n\n").append(activity.getString(R.string.fwupdate_dialog_no_unplug_warning))
        }
        return AlertDialog.Builder(activity)
            .setTitle(R.string.fwupdate_local_title)
            .setMessage(message)
            .setPositiveButton(R.string.fwupdate_action_update) { _, _ -> onFlash() }
            .setNegativeButton(R.string.fwupdate_action_cancel) { _, _ -> onCancel() }
            .setCancelable(false)
            .show()
    }

    /**
     * The only way out is OK, which runs onOk.
     */
    fun showDone(activity: Activity, version: String, onOk: () -> Unit): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(R.string.fwupdate_done_title)
            .setMessage(activity.getString(R.string.fwupdate_done_message_with_version, version))
            .setPositiveButton(R.string.fwupdate_action_ok) { _, _ -> onOk() }
            .setCancelable(false)
            .show()
}
