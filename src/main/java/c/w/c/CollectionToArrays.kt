/*
 * Copies a collection into an array while tolerating a collection whose element count changes
 * during iteration. Both overloads trust the reported size first. They grow the array by about
 * half when more elements appear, and trim it when fewer appear. The second overload fills the
 * caller's array when it is large enough; otherwise it allocates an array of the same runtime
 * component type.
 */
@file:JvmName("CollectionToArrays")

package c.w.c

@JvmField
val EMPTY = arrayOfNulls<Any>(0)

fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    // Empty collections return the shared zero-length array EMPTY instead of allocating a new one.
    if (size == 0) return EMPTY
    val it = collection.iterator()
    if (!it.hasNext()) return EMPTY
    var index = 0
    var result = arrayOfNulls<Any>(size)
    while (true) {
        result[index++] = it.next()
        if (index >= result.size) {
            if (!it.hasNext()) return result
            // the collection holds more than its reported size: grow by half
            val newSize = (index * 3 + 1).ushr(1).let { n -> if (n > index) n else Int.MAX_VALUE - 2 }
            if (newSize <= index) throw OutOfMemoryError()
            result = result.copyOf(newSize)
        } else if (!it.hasNext()) {
            return result.copyOf(index)
        }
    }
}

fun toArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        if (array.size > 0) array[0] = null
        return array
    }
    val it = collection.iterator()
    if (!it.hasNext()) {
        if (array.size > 0) array[0] = null
        return array
    }
    var index = 0
    @Suppress("UNCHECKED_CAST")
    var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    while (true) {
        result[index++] = it.next()
        if (index >= result.size) {
            if (!it.hasNext()) return result
            // the collection holds more than its reported size: grow by half
            val newSize = (index * 3 + 1).ushr(1).let { n -> if (n > index) n else Int.MAX_VALUE - 2 }
            if (newSize <= index) throw OutOfMemoryError()
            result = result.copyOf(newSize)
        } else if (!it.hasNext()) {
            // When fewer elements arrive than the caller's array holds, the slot after the last
            // element is set to null as an end marker.
            if (result === array) {
                array[index] = null
                return array
            }
            return result.copyOf(index)
        }
    }
}
