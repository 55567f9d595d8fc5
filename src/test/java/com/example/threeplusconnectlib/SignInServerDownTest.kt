/*
 * Points the sign-in base URL at a loopback port that was just opened and closed, so requests from
 * the SSO code cannot connect. The tests check that this failure reaches both the profile listener
 * and Unity. The listener records which callback fired, and awaitMain runs the main looper until
 * it has.
 */
package com.example.threeplusconnectlib

import android.app.Activity
import com.seltelor.ch3plussso.Ch3PlusSSOManager
import com.seltelor.ch3plussso.awaitMain
import com.seltelor.ch3plussso.networking.model.UserProfileModel
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket

/** A failure other than 403 and 404: the sign-in server can't be reached. */
@RunWith(RobolectricTestRunner::class)
class SignInServerDownTest {
    @Before
    fun setUp() {
        // Binding port 0 picks a free port; use closes the socket straight away, leaving nothing
        // listening there.
        val closedPort = ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty("sso.base_url", "http://127.0.0.1:$closedPort/")
        // currentActivity is static, so it is only set when no earlier test in the run has set it.
        if (UnityPlayer.currentActivity == null) {
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        }
        ThreePlusAuthenManager.init("game-client", "game-secret", false)
    }

    @Test
    fun getProfileReportsAFailure() {
        var result: String? = null
        Ch3PlusSSOManager.getInstance().getProfile("token", object : Ch3PlusSSOManager.OnProfileListener {
            override fun onGetProfileSuccess(response: UserProfileModel?) { result = "success" }
            override fun onGetProfileLoggedOut() { result = "logged out" }
            override fun onGetProfileUnAuthorized() { result = "unauthorized" }
            override fun onGetProfileFail() { result = "fail" }
        })
        awaitMain { result != null }
        // A refused connection maps to the generic fail callback, not to logged out or
        // unauthorized.
        assertEquals("fail", result)
    }

    @Test
    fun unityIsToldThatGetProfileFailed() {
        ThreePlusAuthenManager.getProfile("token", "Player")
        awaitMain { ShadowLog.getLogsForTag("Unity").isNotEmpty() }
        // single() also checks that exactly one message reached Unity.
        assertEquals("Player.OnGetProfileFailed()", ShadowLog.getLogsForTag("Unity").single().msg)
    }
}
