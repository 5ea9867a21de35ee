package com.ll100.leaf

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import leafserver.LeafServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast

/**
 * Base of the job tests: the stand-in server runs at the address of the app's config asset, and
 * each job starts from the launcher activity, as the app does.
 */
abstract class AppTest {
    lateinit var server: LeafServer
    private val controllers = mutableListOf<ActivityController<*>>()
    val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

    @Before
    fun startServer() {
        server = LeafServer.start(port = java.net.URI(app.settings.leafApiBaseUrl).port)
    }

    @After
    fun stopServer() = server.stop()

    /** The microphone is silent unless a test speaks into it. */
    @Before
    fun silentMicrophone() = microphone(speech = false)

    /** Destroys the activities the test started, so none (with its dialogs and EventBus registration) outlives it. */
    @After
    fun destroyActivities() = controllers.asReversed().forEach { runCatching { it.destroy() } }

    /** Starts the launcher activity and returns the activity it opened. */
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return follow(start(intent))
    }

    /** Waits for the activity [from] starts next, then creates and shows it. */
    fun follow(from: Activity): Activity {
        var next: Intent? = null
        waitFor("an activity started from ${from.javaClass.simpleName}") { shadowOf(from).nextStartedActivity.also { next = it } != null }
        return start(next!!)
    }

    fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).also { controllers.add(it) }.setup().get()

    /** Re-creates [activity] as the system does after a configuration change, and returns the new one. */
    fun recreate(activity: Activity): Activity = controllers.first { it.get() === activity }.recreate().get()

    /** Runs the main looper until [condition] holds; requests run on background threads meanwhile. */
    fun waitFor(what: String, timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun Activity.type(id: Int, text: String) {
        findViewById<TextView>(id).text = text
    }

    /** The message of the newest alert dialog while it is showing. */
    fun alertMessage(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Tells Robolectric's MediaPlayer the length of a WAV file the stand-in server serves at [path], so
     * the player can play it from the URL the server hands out; returns that length in milliseconds.
     */
    fun tellMediaPlayer(path: String): Int {
        val wav = java.nio.ByteBuffer.wrap(java.net.URL(server.url + path).readBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        val ms = (wav.getInt(40) * 1000L / wav.getInt(28)).toInt()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url + path), ShadowMediaPlayer.MediaInfo(ms, 0))
        return ms
    }

    /** Signs a seeded user in the way the sign-in screen does, and returns the main screen it opens. */
    fun signIn(login: String, password: String): Activity {
        val session = launch()
        session.type(com.ll100.bang_english.R.id.session_login_edittext, login)
        session.type(com.ll100.bang_english.R.id.session_password_edittext, password)
        session.click(com.ll100.bang_english.R.id.session_login_button)
        return follow(session)
    }

    /**
     * Pages an answer screen to the page of [questionId], or to the submit page for null: forward with its menu
     * button, or back page by page, as a swipe does, when that page lies behind.
     */
    fun goTo(answer: com.ll100.leaf.ui.common.testable.HomeworkAnswerActivity, questionId: Long?) {
        fun holds(page: Int) = answer.presenter.pages.getOrNull(page)?.entries?.any { it.question?.id == questionId } == true
        fun there() = if (questionId == null) answer.isSubmitPage(answer.viewPager.currentItem) else holds(answer.viewPager.currentItem)
        while (!there()) {
            val before = answer.viewPager.currentItem
            if (questionId != null && (0 until before).any(::holds)) {
                answer.viewPager.currentItem = before - 1
                continue
            }
            answer.menuButton!!.performClick()
            waitFor("the page after $before") { answer.viewPager.currentItem > before }
        }
    }

    /**
     * The device's microphone gives speech-like sound from now on: syllables of a 180 Hz voice with
     * two overtones, 200 ms rising and falling, then 100 ms of quiet; or, with [speech] false,
     * silence. Like a microphone, it gives its samples no faster than real time.
     */
    fun microphone(speech: Boolean = true) {
        val sources = java.util.WeakHashMap<android.media.AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { record -> synchronized(sources) { sources.getOrPut(record) { microphoneSource(speech) } } }
    }

    private fun microphoneSource(speech: Boolean): ShadowAudioRecord.AudioRecordSource {
        val started = System.nanoTime()
        var sample = 0L
        return object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size / 2) {
                    val t = sample++ / 16000.0
                    val syllable = (t % 0.3) / 0.2
                    val voice = if (!speech || syllable >= 1) 0.0 else Math.sin(Math.PI * syllable) * 8000 *
                        (Math.sin(2 * Math.PI * 180 * t) + 0.5 * Math.sin(2 * Math.PI * 360 * t) + 0.25 * Math.sin(2 * Math.PI * 540 * t))
                    val value = voice.toInt()
                    data[offset + 2 * i] = value.toByte()
                    data[offset + 2 * i + 1] = (value shr 8).toByte()
                }
                val due = started + sample * 1_000_000_000L / 16000
                Thread.sleep(maxOf(0L, (due - System.nanoTime()) / 1_000_000))
                return size / 2 * 2
            }
        }
    }
}
