package pl.valviria.app

import androidx.compose.runtime.DisposableEffectResult

// === POMOCNICZA KLASA DISPOSABLE DLA EFEKTÓW COMPOSE ===
class AspWarningDisposable : DisposableEffectResult { override fun dispose() {} }
