/*
 * Draws the home screen: a top app bar, a bottom navigation bar with four actions, and a list of
 * friends below them. The composable keeps no state of its own. Each tap is passed to a lambda
 * from the caller, and the rows are redrawn from whatever `friends` list is passed in. An empty
 * list shows a short placeholder text instead of the scrolling list.
 */
package com.example.jetpack

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.example.jetpack.models.Friend

/**
 * Stateless: every navigation action and friend selection goes through the callbacks, so the
 * caller owns the friend list and must pass a new list for the rows to change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    userId: String,
    friends: List<Friend>,
    onAddFriend: () -> Unit,
    onProfile: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
    onSelectFriend: (Friend) -> Unit
) {
    // Scaffold hands the space taken by its bars to the content lambda as `padding`; that is
    // applied before the extra 16.dp so the list does not slide under the top or bottom bar.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Hangfire") }) },
        bottomBar = {
            NavigationBar(
                modifier = Modifier.height(62.dp),
                containerColor = Color(0xFF6650A4)
            ) {
                // Every item passes selected = false, so none is ever highlighted; the bar works
                // as a row of action buttons rather than a tab indicator. The 40.dp icons sit
                // inside the 62.dp-high bar set above.
                NavigationBarItem(
                    selected = false,
                    onClick = onAddFriend,
                    icon = {
                        Icon(
                            painterResource(R.drawable.ic_add_friend_black_80dp),
                            contentDescription = "Add Friends",
                            modifier = Modifier.size(40.dp)
                        )
                    },
                    label = { Text("Add Friend", style = MaterialTheme.typography.bodySmall) }
                )
                // Same layout as the item above; only the callback, icon, description and label
                // change.
                NavigationBarItem(
                    selected = false,
                    onClick = onProfile,
                    icon = {
                        Icon(
                            painterResource(R.drawable.ic_account),
                            contentDescription = "Profile",
                            modifier = Modifier.size(40.dp)
                        )
                    },
                    label = { Text("My Profile", style = MaterialTheme.typography.bodySmall) }
                )
                // Same layout as the item above; a tap calls onSettings.
                NavigationBarItem(
                    selected = false,
                    onClick = onSettings,
                    icon = {
                        Icon(
                            painterResource(R.drawable.ic_settings_application_setting_tool_svgrepo_com),
                            contentDescription = "Settings",
                            modifier = Modifier.size(40.dp)
                        )
                    },
                    label = { Text("Settings", style = MaterialTheme.typography.bodySmall) }
                )
                // Same layout as the item above; a tap calls onLogout.
                NavigationBarItem(
                    selected = false,
                    onClick = onLogout,
                    icon = {
                        Icon(
                            painterResource(R.drawable.ic_logout_svgrepo_com),
                            contentDescription = "Logout",
                            modifier = Modifier.size(40.dp)
                        )
                    },
                    label = { Text("Logout", style = MaterialTheme.typography.bodySmall) }
                )
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // --- Friend List ---
            Text("Your Friends", style = MaterialTheme.typography.titleLarge)
            // Separates the section heading from the placeholder text or the first row.
            Spacer(modifier = Modifier.height(8.dp))

            // With no friends, a single line of text replaces the LazyColumn, so no empty
            // scrolling area is drawn.
            if (friends.isEmpty()) {
                    Text("No friends yet", style = MaterialTheme.typography.bodyMedium)
            } else {

                // The LazyColumn composes only the rows that are visible, and it fills the height
                // left in the Column after the heading.
                LazyColumn {
                    // No key is given, so rows are tracked by position. For a friend with username
                    // "ana", the headline reads "ana" and the supporting line reads "@ana". The
                    // profileImage is loaded asynchronously by AsyncImage and clipped to a 40.dp
                    // circle. Tapping anywhere on the full-width row calls onSelectFriend with
                    // that row's friend.
                    items(friends) { friend ->

                        ListItem(
                            headlineContent = { Text(friend.username) },
                            supportingContent = { Text("@${friend.username}") },
                            leadingContent = {
                                AsyncImage(
                                    model = friend.profileImage,
                                    contentDescription = "profile image",
                                    modifier = Modifier.size(40.dp).clip(androidx.compose.foundation.shape.CircleShape)
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelectFriend(friend) }
                        )
                    }
                }
            }
        }
    }
}
