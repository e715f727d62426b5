/*
 * Adapts a key-to-content-type function into a lookup by list position.
 */
package pl.valviria.app

class MyRoutesIndexedContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
