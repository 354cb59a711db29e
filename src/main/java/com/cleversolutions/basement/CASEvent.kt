package com.cleversolutions.basement

/**
 * Linked list of listeners. A removed node keeps its next link, so a walk that reads the next
 * node before calling the listener survives the listener removing itself.
 */
class CASEvent<T> {
    class Node<T>(private val value: T) {
        internal var next: Node<T>? = null

        fun getValue(): T = value

        fun getNext(): Node<T>? = next
    }

    @Volatile
    private var root: Node<T>? = null

    fun getRoot(): Node<T>? = root

    @Synchronized
    fun add(value: T) {
        val node = Node(value)
        var last = root ?: run { root = node; return }
        while (true) last = last.next ?: break
        last.next = node
    }

    @Synchronized
    fun remove(value: T) {
        var prev: Node<T>? = null
        var node = root
        while (node != null) {
            if (node.getValue() == value) {
                if (prev == null) root = node.next else prev.next = node.next
                return
            }
            prev = node
            node = node.next
        }
    }
}
