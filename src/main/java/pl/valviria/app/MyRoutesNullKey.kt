/*
 * Singleton function that ignores its argument and always returns null.
 */
package pl.valviria.app

object MyRoutesNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
