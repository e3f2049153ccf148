package com.example.jetpack

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until condition holds; the stand-ins answer on other threads. */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("timed out", condition())
}

/** Starts the app as a sign-in would, for userId, and waits until its home screen has loaded. */
fun ComposeTestRule.launchApp(userId: String): ActivityScenario<MainActivity> {
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    val scenario = ActivityScenario.launch<MainActivity>(intent.putExtra("user_id", userId))
    awaitCalls()
    return scenario
}

/** Waits until NetworkClient's calls are answered and their callbacks have run. */
fun ComposeTestRule.awaitCalls() {
    waitForIdle()
    awaitMain { NetworkClient.client.dispatcher.runningCallsCount() == 0 }
    waitForIdle()
}

fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
