package io.lorralor.sharedmodule.screenShotStore

class FixedSizeQueue<T>(
    private val capacity: Int,
    private val onRemove: (T) -> Unit = {},
) {
    private val items = ArrayDeque<T>(capacity)

    fun add(item: T) {
        // When full, the oldest item is evicted first, so size never exceeds capacity.
        if (items.size == capacity) {
            val removed = items.removeFirst()
            onRemove(removed)
        }

        items.addLast(item)
    }

    fun clear() {
        items.clear()
    }

    // Returns a copy; later adds don't change it.
    val list: List<T>
        get() = items.toList()
}
