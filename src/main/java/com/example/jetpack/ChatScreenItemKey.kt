/*
 * Turns an item key function into an index lookup, and an index outside items throws.
 */
package com.example.jetpack

import com.example.jetpack.models.ChatMessage

class ChatScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
