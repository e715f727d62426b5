package pl.valviria.app

// Domyślna funkcja dla elementów listy, zawsze zwraca null
object NullItemFunction : Function1<Any?, Void?> {
    /**
     * The item is ignored; the result is always null.
     */
    override fun invoke(item: Any?): Void? = null
}
