/*
 * Holds one chat message between a sender and a receiver.
 */
package com.example.jetpack.models

data class ChatMessage(
    val senderId: String,
    val receiverId: String,
    val content: String,
    val type: MessageType,
    val timestamp: String
)
