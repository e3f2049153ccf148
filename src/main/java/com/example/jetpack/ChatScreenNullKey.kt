package com.example.jetpack

/**
 * Returns null for every item; null is the only Void? value.
 */
object ChatScreenNullKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
