/*
 * The run harness (README's start command), not a test: starts MainActivity in Robolectric with the
 * KnockBoard stand-in plugged in and the Backend stand-in up, and drives it from a script file
 * (-Drun.script=FILE) or, with -Drun.script=-, from standard input. It does the host's part only:
 * it taps, types and waits like a person would and bypasses no licence or entitlement gate.
 *
 * Commands, one a line (# starts a comment):
 *   tap ID | type ID TEXT | dialog positive|negative|neutral|item N | pick FILE | wait MS | show
 *   shot FILE.png | back | recreate | unplug | plug
 */
package com.norrilia.v3.run

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.norrilia.v3.MainActivity
import com.norrilia.v3.ReplayActivity
import com.norrilia.v3.stubs.Backend
import com.norrilia.v3.stubs.KnockBoard
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Keeps a stack of activity controllers whose top entry is the screen every command acts on.
 * ReplayActivity launches are pushed onto it, finished screens are popped after each settle slice,
 * and recreate swaps the top entry.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The first entry is the MainActivity controller, pushed in run. dropFinished stops at one
     * entry, so that controller stays on the stack; later entries are ReplayActivity screens.
     */
    private val controllers = ArrayDeque<ActivityController<out Activity>>()
    /**
     * Resolves to the top controller's activity on every read. It is read only after run has
     * pushed the first controller.
     */
    private val activity: Activity get() = controllers.last().get()
    /**
     * Counts the toasts already printed. When ShadowToast's running count goes from 3 to 5 within
     * one slice, only the latest text is printed and this becomes 5.
     */
    private var toastsSeen = 0
    private val board = KnockBoard()

    @Test
    fun run() {
        // The trend chart redraws every vsync; frames then run only as the clock is advanced.
        ShadowChoreographer.setPaused(true)
        // With a 16 ms frame delay, each 20 ms settle slice lets about one chart frame run.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // The backend is started, and the board plugged, before MainActivity's onCreate runs. The
        // finally block undoes both, even when reading the script throws.
        val backend = Backend().start()
        try {
            board.plug(app)
            // setup() takes the activity through create, start and resume until it is visible.
            controllers.addLast(Robolectric.buildActivity(MainActivity::class.java).setup())
            // The first settle lets work posted from onCreate and its background threads run
            // before the first command.
            settle(200)
            val script = System.getProperty("run.script") ?: error("set -Drun.script=FILE (or - for stdin)")
            // A script of "-" reads standard input, so commands can be typed one by one.
            val reader = if (script == "-") System.`in`.bufferedReader() else File(script).bufferedReader()
            reader.useLines { lines ->
                for (raw in lines) {
                    // Everything after '#' is dropped, so "tap btnConnect # go" runs as "tap
                    // btnConnect" and a line holding only a comment is skipped.
                    val line = raw.substringBefore('#').trim()
                    if (line.isEmpty()) continue
                    println("> $line")
                    // A failing command prints its exception type and message, and the script goes
                    // on with the next line.
                    try { step(line) } catch (t: Throwable) { println("! ${t.javaClass.simpleName}: ${t.message}") }
                    // Toasts and started activities caused by each command are reported before the
                    // next command runs.
                    settle(50)
                }
            }
        } finally {
            board.unplug()
            backend.stop()
        }
    }

    private fun step(line: String) {
        // The limit of 3 keeps the rest of the line as one word, so "type boreEdit 86 mm" gives
        // the text "86 mm". A missing argument throws, and run reports it.
        val words = line.split(Regex("\\s+"), limit = 3)
        // tap prints a notice for a disabled view instead of clicking it. type with no text clears
        // the field. back dismisses an open dialog when there is one, and otherwise presses back
        // on the top activity.
        when (words[0]) {
            "tap" -> view(words[1]).let { if (it.isEnabled) it.performClick() else println("! ${words[1]} is disabled") }
            "type" -> (view(words[1]) as EditText).setText(words.getOrElse(2) { "" })
            "dialog" -> dialogButton(words.drop(1).joinToString(" "))
            "pick" -> pick(File(words[1]))
            "wait" -> settle(words[1].toLong())
            "show" -> show()
            "shot" -> shot(File(words[1]))
            "back" -> openDialog()?.dismiss() ?: activity.onBackPressed()
            "recreate" -> recreate()
            "unplug" -> board.unplug()
            "plug" -> board.plug(app)
            else -> println("! unknown command")
        }
    }

    /** Runs the main looper and lets background threads work, for about [ms] of both clocks. */
    private fun settle(ms: Long) {
        // Works in slices of at most 20 ms: settle(50) runs slices of 20, 20 and 10. Each slice
        // sleeps for real so background threads progress, then advances the main looper by the
        // same amount. Because of the do-while, settle(0) still makes one pass.
        var left = ms
        do {
            val slice = minOf(left, 20L)
            Thread.sleep(slice)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            left -= slice
            // These checks run after every slice, so a ReplayActivity started by a dialog click is
            // built within the same settle.
            reportToasts()
            launchStartedActivities()
            dropFinished()
        } while (left > 0)
    }

    private fun reportToasts() {
        val count = ShadowToast.shownToastCount()
        if (count > toastsSeen) {
            toastsSeen = count
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    private fun launchStartedActivities() {
        // Intents started from the application are checked before those from the top activity.
        // Each read consumes one intent, so at most one launch is handled per slice.
        val started = shadowOf(app).nextStartedActivity ?: shadowOf(activity).nextStartedActivity ?: return
        // Only ReplayActivity is actually built, with the started intent so its extras arrive. Any
        // other intent is just printed with its data URI.
        if (started.component?.className == ReplayActivity::class.java.name) {
            controllers.addLast(Robolectric.buildActivity(ReplayActivity::class.java, started).setup())
        } else {
            println("started: $started data=${started.data}")
        }
    }

    private fun dropFinished() {
        // Tears down finishing screens from the top through pause, stop and destroy. The size
        // check keeps the bottom screen on the stack even if it is finishing.
        while (controllers.size > 1 && activity.isFinishing) controllers.removeLast().pause().stop().destroy()
    }

    /**
     * Only the latest dialog counts, and only while it is showing.
     */
    private fun openDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * The dialog root comes first, so an id is looked up in an open dialog before the activity.
     */
    private fun roots(): List<View> = listOfNotNull(openDialog()?.window?.decorView, activity.window.decorView)

    private fun view(name: String): View {
        // getIdentifier returns 0 for an unknown name, which gives "no id". A known id that is in
        // neither root gives "is not on screen".
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        require(id != 0) { "no id $name" }
        return roots().firstNotNullOfOrNull { it.findViewById<View>(id) } ?: error("$name is not on screen")
    }

    private fun dialogButton(which: String) {
        val d = openDialog() ?: error("no dialog open")
        if (which.startsWith("item ")) {
            // Tries the AppCompat AlertDialog first, then the framework one. Any other dialog
            // fails the cast, and run reports it.
            val list = (d as? androidx.appcompat.app.AlertDialog)?.listView ?: (d as android.app.AlertDialog).listView
            val pos = which.removePrefix("item ").trim().toInt()
            // N is a zero-based row index. The row's view is built from the adapter and the click
            // is dispatched as if that row were tapped.
            list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos))
            return
        }
        val code = when (which) {
            "positive" -> DialogInterface.BUTTON_POSITIVE
            "negative" -> DialogInterface.BUTTON_NEGATIVE
            "neutral" -> DialogInterface.BUTTON_NEUTRAL
            else -> error("dialog positive|negative|neutral|item N")
        }
        val button = (d as? androidx.appcompat.app.AlertDialog)?.getButton(code) ?: (d as android.app.AlertDialog).getButton(code)
        button.performClick()
    }

    /** Destroys the top activity and creates it again from its intent, as on a rotation. */
    private fun recreate() {
        val old = controllers.removeLast()
        val state = Bundle()
        // State is saved before teardown and passed to setup(state), so the new instance restores
        // from it as after a configuration change.
        old.saveInstanceState(state).pause().stop().destroy()
        // The new activity gets the same class and intent, so a ReplayActivity keeps its path
        // extra.
        controllers.addLast(Robolectric.buildActivity(old.get().javaClass, old.get().intent).setup(state))
    }

    private fun pick(file: File) {
        // Consumes the top activity's pending startActivityForResult request. Its intent is passed
        // back so the result reaches onActivityResult with the original request code.
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("nothing asked for a file")
        val result = Intent().setData(Uri.fromFile(file.absoluteFile))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
    }

    private fun show() {
        println("screen: ${activity.javaClass.simpleName}")
        // Only a framework AlertDialog prints its title; any other dialog prints its class name.
        // The dialog's contents are indented two spaces.
        openDialog()?.let { d ->
            println("dialog: ${(d as? android.app.AlertDialog)?.let { shadowOf(it).title } ?: d.javaClass.simpleName}")
            dump(d.window!!.decorView, "  ")
        }
        dump(activity.window.decorView, "")
    }

    private fun dump(v: View, indent: String) {
        // Views that are not visible are skipped together with all their children.
        if (v.visibility != View.VISIBLE) return
        // Prints TextView subclasses such as buttons, fields and switches, but only those with an
        // id or some text.
        if (v is TextView && (v.id != View.NO_ID || v.text.isNotEmpty())) {
            // Ids that have no resource entry print as "-".
            val name = if (v.id != View.NO_ID && v.id > 0) runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull() else null
            val state = if (v is CompoundButton) " [${if (v.isChecked) "on" else "off"}]" else ""
            println("$indent${name ?: "-"}: ${v.text}$state")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), indent)
    }

    private fun shot(file: File) {
        val root = openDialog()?.window?.decorView ?: activity.window.decorView
        // The root is laid out again at a fixed width of 1080 with no height limit, so the PNG
        // holds the full content height.
        val w = 1080
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        root.layout(0, 0, w, root.measuredHeight)
        // The height is at least 1 because createBitmap rejects a zero height.
        val bmp = Bitmap.createBitmap(w, maxOf(1, root.measuredHeight), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot: ${file.absolutePath} ${w}x${root.measuredHeight}")
    }
}
