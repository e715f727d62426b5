/*
 * Adapts a per-item key function into a lookup by list position.
 */
package pl.valviria.app

class MyRoutesIndexedKey(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items.get(index))
}
