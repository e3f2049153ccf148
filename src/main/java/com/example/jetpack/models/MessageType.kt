/*
 * Lists the kinds of content a chat message can carry.
 */
package com.example.jetpack.models

enum class MessageType { TEXT, IMAGE, VIDEO, AUDIO, VOICE }
