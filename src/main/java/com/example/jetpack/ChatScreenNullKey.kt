package com.example.jetpack

/**
 * Returns null for every item; null is the only Nothing? value.
 */
object ChatScreenNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
