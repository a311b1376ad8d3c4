/*
 * Test helper that drives the app under Robolectric. start first restores the process-wide
 * singletons to the values captured when this object was first loaded. It then builds the splash
 * activity and follows each started intent until MainActivity appears. Row helpers force a
 * 1080x1920 layout so the RecyclerView has children, then find rows by the text of
 * textView_recycler. Every action ends with idle so that coroutines and looper tasks finish before
 * the assertions run.
 */
package com.zenmevik.explorer

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.activities.splash.SplashActivityWhite
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Drives the app as a user does: the launcher start, taps and long presses on rows, menu items, idling. */
object AppDriver {
    /** Waits for the main looper and for the app's background coroutines. */
    fun idle(seconds: Long = 1) {
        // Four rounds of a real sleep, letting background threads run, each followed by advancing
        // the main looper. With seconds = 1 that is 200 ms of sleeping and four seconds of looper
        // time.
        repeat(4) { Thread.sleep(50 * seconds); ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS) }
    }

    /**
     * Snapshots every field of AppState and FileTypes when AppDriver is first initialised,
     * skipping each object's INSTANCE field. Mutable lists are copied, so later changes to them do
     * not reach the snapshot.
     */
    private val pristine = listOf(AppState, FileTypes).associateWith { o ->
        o.javaClass.declaredFields.filter { it.name != "INSTANCE" }.onEach { it.isAccessible = true }
            .associateWith { f -> f.get(o).let { if (it is MutableList<*>) it.toList() else it } }
    }

    /** The app's process-wide state (AppState, FileTypes, FileProvider's roots, Glide) as a new process has it. */
    fun resetProcessState() {
        // Lists are restored in place, cleared and refilled, so references held elsewhere stay
        // valid. Other non-final fields are set back, and final non-list fields are left as they
        // are.
        pristine.forEach { (o, fields) -> fields.forEach { (f, v) ->
            val now = f.get(o)
            @Suppress("UNCHECKED_CAST")
            if (v is List<*> && now is MutableList<*>) (now as MutableList<Any?>).apply { clear(); addAll(v) }
            else if (!java.lang.reflect.Modifier.isFinal(f.modifiers)) f.set(o, v)
        } }
        // Empties FileProvider's static sCache map through reflection, so roots are built afresh
        // for the next test's storage.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        // Drops the Glide singleton so the next start gets a new one.
        com.bumptech.glide.Glide.tearDown()
    }

    /** Starts the launcher activity and follows what it starts until MainActivity is up. */
    fun start(): MainActivity {
        resetProcessState()
        var activity: Activity = Robolectric.buildActivity(SplashActivityWhite::class.java).setup().get()
        // Each round builds and sets up the activity named by the component of the intent that the
        // current activity started.
        while (activity !is MainActivity) {
            val next = shadowOf(activity).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        idle()
        return activity
    }

    /**
     * Measures and lays out the whole window at a fixed 1080x1920 so the RecyclerView binds its
     * visible rows; rows beyond that height are not children and cannot be found.
     */
    fun layout(activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    /** The texts of the rows shown. */
    fun rows(activity: MainActivity): List<String> {
        idle(); layout(activity)
        val list = activity.findViewById<RecyclerView>(R.id.recycler_main)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textView_recycler).text.toString() }
    }

    private fun row(activity: MainActivity, text: String): View {
        layout(activity)
        val list = activity.findViewById<RecyclerView>(R.id.recycler_main)
        // first throws NoSuchElementException when no shown row has exactly that text.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textView_recycler).text.toString() == text }
    }

    fun tap(activity: MainActivity, text: String) { row(activity, text).performClick(); idle() }

    fun longPress(activity: MainActivity, text: String) { row(activity, text).performLongClick(); idle() }

    /** Picks an options-menu item, as the toolbar's menu does. */
    fun menu(activity: MainActivity, id: Int) {
        // Items missing from the inflated menu are still delivered, as a bare RoboMenuItem
        // carrying only the id.
        val item = activity.menu.findItem(id) ?: RoboMenuItem(id)
        activity.onOptionsItemSelected(item); idle()
    }
}
