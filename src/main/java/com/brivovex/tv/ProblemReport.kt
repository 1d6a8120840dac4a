/*
 * Reports a problem with item id using the first value of the chosen reason pair, then shows a
 * long toast with thanks or a readable error.
 */
package com.brivovex.tv

import android.widget.Toast
import com.brivovex.tv.api.Api
import com.brivovex.tv.i18n.t

internal suspend fun PlayerActivity.sendProblemReport(id: Int, reasons: List<Pair<String, String>>, which: Int) {
  try {
    Api.report(id, reasons[which].first)
    Toast.makeText(this, t("Gracias por avisar. Lo revisaremos."), Toast.LENGTH_LONG).show()
  } catch (e: kotlinx.coroutines.CancellationException) {
    // Rethrown so coroutine cancellation isn't swallowed by the generic catch below and shown as a
    // failed report.
    throw e
  } catch (e: Exception) {
    Toast.makeText(this, Api.friendly(e, t("No se pudo enviar el aviso.")), Toast.LENGTH_LONG).show()
  }
}
