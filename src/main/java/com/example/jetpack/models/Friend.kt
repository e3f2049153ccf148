/*
 * Holds one friend's id, display name, username and profile image.
 */
package com.example.jetpack.models

data class Friend(
    val id: Int,
    val name: String,
    val username: String,
    val profileImage: String
)
