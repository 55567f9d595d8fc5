/*
 * Drives the library the way a host game would, under Robolectric, and prints what the shadows
 * recorded rather than asserting anything. run() makes an activity Unity's current activity,
 * registers the game's launcher activity, and starts a SignInServer whose base URL goes into the
 * sso.base_url system property. It then runs the alarm, archive and sign-in steps in that order
 * and stops the server. Printed results include toasts, scheduled alarms, notifications, media
 * player state, archive entries, and messages logged under the Unity tag.
 */
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.cynonix.chanyut.hellolibrary.HelloLib
import com.cynonix.chanyut.hellolibrary.UnityAlarmReceiver
import com.cynonix.chanyut.hellolibrary.Zipper
import com.example.threeplusconnectlib.ThreePlusAuthenManager
import com.seltelor.ch3plussso.WebViewActivity
import com.seltelor.ch3plussso.networking.model.UserProfileModel
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import signin.SignInServer
import java.io.File
import java.nio.file.Files
import java.util.Calendar
import java.util.Date

/**
 * Does what the Unity game and the device would do with this library, under Robolectric, and prints
 * what each call gives back. It asserts nothing: run it with mvn -B test -Dtest=UnityHostExample.
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // Echoes every Log call to standard output, so log lines appear beside the printed
        // results.
        ShadowLog.stream = System.out
        // the device: the game is installed, and its activity is Unity's current activity
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = game
        val launcher = ComponentName("com.galvetec.STAR3CONNECT", "com.unity3d.player.UnityPlayerActivity")
        // The launcher component with a MAIN/LAUNCHER filter lets package manager queries find the
        // game's launch activity; the notification printed later names this package.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val server = SignInServer("game-client", "game-secret",
            UserProfileModel(id = "42", email = "ann@example.com", name = "Ann", lastname = "Lee"))
        // server.start() returns the base URL, and the sign-in code reads it from this property,
        // so it has to be set before signIn runs.
        System.setProperty("sso.base_url", server.start())

        alarms(game)
        zips()
        signIn(server)
        server.stop()
    }

    private fun alarms(game: Activity) {
        val audio = File.createTempFile("alarm", ".mp3").path
        // ShadowMediaPlayer can only prepare a data source that has media info registered: here
        // 3000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), ShadowMediaPlayer.MediaInfo(3000, 0))
        val hello = HelloLib.getInstance()
        hello.setContext(game)
        hello.helloAndroid()
        hello.showMessage("Hello from Unity")
        println("toast: " + ShadowToast.getTextOfLatestToast())
        // Id 1 is set 5 seconds ahead, id 2 weekly on Monday at 07:30, and id 3 one-time on Friday
        // at 21:00; id 3 is canceled at once, so only ids 1 and 2 are listed below.
        hello.setAlarmInNextSeconds(1, 5, audio)
        hello.setAlarmAt(2, Calendar.MONDAY, 7, 30, 0, 0, false, audio)
        hello.setAlarmAt(3, Calendar.FRIDAY, 21, 0, 0, 0, true, audio)
        hello.cancelAlarm(3)
        val alarmManager = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        for (alarm in alarmManager.scheduledAlarms) {
            val id = shadowOf(alarm.operation).savedIntent.getIntExtra("alarmId", -1)
            // intervalMs / 3_600_000 gives whole hours: 86,400,000 ms is 24 for the alarm set in
            // seconds, and 604,800,000 ms is 168 for the weekly one.
            println("alarm $id at ${Date(alarm.triggerAtMs)}, every ${alarm.intervalMs / 3_600_000} h")
        }

        // the device fires the alarm that is due first
        alarmManager.fireAlarm(alarmManager.scheduledAlarms.first())
        // idle() runs what the broadcast queued on the main looper, so the notification and the
        // player exist before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        for (notification in notifications.allNotifications) {
            // The full-screen intent's saved Intent shows which package the notification opens and
            // the extras it passes. The alarm id goes in as the int alarmId and comes back as the
            // string alarmID.
            val opens = shadowOf(notification.fullScreenIntent).savedIntent
            println("notification: ${notification.extras.getString(Notification.EXTRA_TITLE)} / " +
                "${notification.extras.getString(Notification.EXTRA_TEXT)}, opens ${opens.component?.packageName} " +
                "with startReason=${opens.getStringExtra("startReason")} alarmID=${opens.getStringExtra("alarmID")}")
        }
        // activeMediaPlayers is a static list on the receiver; index 0 is the player started by
        // the fired alarm.
        val player = UnityAlarmReceiver.activeMediaPlayers[0]
        println("ringtone: ${shadowOf(player).state}, looping ${player.isLooping}")
        // Alarms set in seconds are one-time, and the receiver cancels a fired one-time alarm, so
        // firing id 1 leaves only the weekly alarm.
        println("alarms left: " + alarmManager.scheduledAlarms.size)
        UnityAlarmReceiver.stopRingtone()
        // stopRingtone stops and releases each player and empties the list, so the kept player
        // reads END and the count is 0.
        println("after stopRingtone: ${shadowOf(player).state}, players kept ${UnityAlarmReceiver.activeMediaPlayers.size}")
    }

    private fun zips() {
        val dir = Files.createTempDirectory("zips").toFile()
        // Both files sit under save/, which is their common root, so Zipper names the entries
        // slot1.json and photos/me.txt.
        val files = listOf("save/slot1.json", "save/photos/me.txt").map { name ->
            File(dir, name).apply { parentFile.mkdirs(); writeText("content of $name") }.path
        }.toTypedArray()
        Zipper.zip("$dir/save.zip", files)
        println("save.zip entries: " + java.util.zip.ZipFile("$dir/save.zip").use { zip -> zip.entries().toList().map { it.name } })
        // The tests expect an empty string back when the archive is written; zip4j's ZipFile then
        // reports whether it is encrypted.
        println("zipWithPassword: '" + Zipper.zipWithPassword("s3cret", "$dir/locked.zip", files) + "', encrypted " +
            net.lingala.zip4j.core.ZipFile("$dir/locked.zip").isEncrypted)
        Zipper.unzip("$dir/save.zip", "$dir/restored")
        File(dir, "restored").walk().filter { it.isFile }.forEach { println("unzipped ${it.relativeTo(dir)}: ${it.readText()}") }
    }

    private fun signIn(server: SignInServer) {
        ThreePlusAuthenManager.init("game-client", "game-secret", false)
        ThreePlusAuthenManager.login("SignInPanel")
        // the sign-in page: the user signs in, and the page redirects with a code for its challenge
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // WebViewActivity sets a bare WebView as its content view, so the WebView is the first
        // child of the content frame.
        val webView = page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        println("sign-in page: " + shadowOf(webView).lastLoadedUrl)
        // The page URL carries the PKCE code_challenge; server.authorize returns a code issued for
        // it, which the token request pairs with the activity's code_verifier.
        val code = server.authorize(Uri.parse(shadowOf(webView).lastLoadedUrl).getQueryParameter("code_challenge"))
        // Calling the client's URL hook directly plays the redirect: a URL with a code query
        // parameter makes the activity request tokens.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://game.example/done?code=$code")
        val login = awaitUnityMessage(1)

        // The message has the form SignInPanel.OnLoginSuccess({...}), so the JSON lies between the
        // first '(' and the final ')'.
        val accessToken = JSONObject(login.substringAfter("(").removeSuffix(")")).getString("accessToken")
        ThreePlusAuthenManager.getProfile(accessToken, "ProfilePanel")
        // Each call adds one Unity message, so counts 2 and 3 wait in turn for the profile answer
        // and the logout answer.
        awaitUnityMessage(2)
        ThreePlusAuthenManager.logout(accessToken, "SignInPanel")
        awaitUnityMessage(3)
    }

    /** Runs the main looper, where the answers arrive, until Unity has received that many messages. */
    private fun awaitUnityMessage(count: Int): String {
        // The 10-second limit keeps a missing answer from hanging the run; in that case the result
        // reads "(no answer)".
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowLog.getLogsForTag("Unity").size < count && System.currentTimeMillis() < deadline) {
            // The short sleep lets network threads finish before idle() runs the callbacks they
            // posted to the main looper.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // count is 1-based, so message n sits at index n - 1.
        return ShadowLog.getLogsForTag("Unity").getOrNull(count - 1)?.msg ?: "(no answer)"
    }
}
