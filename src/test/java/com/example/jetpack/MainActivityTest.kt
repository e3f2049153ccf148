/*
 * Each test launches MainActivity through launchApp, which waits for the get_friends call, then
 * checks the Compose tree by text and content description.
 */
package com.example.jetpack

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home screen and the way to a chat, against stubs/data/users.json. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun listsTheUsersFriends() {
        rule.launchApp("1")
        // User 1's friends include budi and citra, the latter also shown by username with an @;
        // user 1's own name must not be listed.
        assertTrue(rule.shows("budi") && rule.shows("@citra"))
        assertFalse(rule.shows("No friends yet") || rule.shows("alice"))
        // A second launch as user 4, who has no friends, must show the empty-list message.
        rule.launchApp("4")
        assertTrue(rule.shows("No friends yet"))
    }

    @Test
    fun friendOpensChatAndBackReturns() {
        rule.launchApp("1")
        rule.onNodeWithText("budi").performClick()
        rule.onNodeWithText("Budi Santoso").assertExists()
        // Back clears the chosen friend, so the home screen and its list return.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Your Friends").assertExists()
        assertTrue(rule.shows("citra"))
    }

    @Test
    fun logoutFinishes() {
        val scenario = rule.launchApp("1")
        rule.onNodeWithText("Logout").performClick()
        // Logout's callback is finish(), which isFinishing reports.
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
