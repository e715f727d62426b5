/*
 * Maps a list index to the key of that item.
 */
package pl.valviria.app

class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
