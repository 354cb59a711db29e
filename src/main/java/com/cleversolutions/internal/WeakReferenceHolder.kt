/*
 * Property delegate that reads a weak reference and yields null once the referent is collected.
 */
package com.cleversolutions.internal

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

class WeakReferenceHolder<T>(private val ref: WeakReference<T>) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = ref.get()
}
