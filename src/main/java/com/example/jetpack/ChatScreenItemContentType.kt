/*
 * Adapts an item-based content-type function to an index-based one by looking up each message.
 */
package com.example.jetpack

import com.example.jetpack.models.ChatMessage

class ChatScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
