package pl.valviria.app

// === POMOCNICZA KLASA LOOKUP DLA PAMIĘCI LazyColumn ===
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Always returns null, so items use no explicit key.
     */
    override fun invoke(item: Any?) = null
}
