package com.brivovex.tv

import com.brivovex.tv.api.Api
import com.brivovex.tv.api.ApiException
import com.brivovex.tv.i18n.t

import java.util.concurrent.CancellationException

/** PIN introducido: lo valida en el backend y arranca la reproducción. Si el
 *  PIN no es correcto se vuelve a pedir; si la API está en pausa se cierra;
 *  en otro caso se muestra el error. */
internal suspend fun PlayerActivity.unlockParentalAndStart(pin: String, id: Int) { try {
        Api.unlockParental(pin)
        start(id)
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled coroutine stays cancelled instead of being reported as a
        // PIN error.
        throw e
    } catch (e: Exception) {
        val code = (e as? ApiException)?.code
        // The paused check comes before the error code, so a paused API always closes the screen
        // even when the PIN was wrong.
        if (Api.paused) {
            finish()
        } else if (code == "PARENTAL_PIN_INVALID") {
            askPin(id, t("El PIN no es correcto. Inténtalo de nuevo."))
        } else {
            showError(Api.friendly(e, t("No se pudo comprobar el PIN.")))
        }
    }
}
