/*
 * Works out what a church's billing state allows and which German status text to show, from a load
 * phase, a plan string and millisecond timestamps. Every check takes an optional `now`, so a
 * caller can judge them all against one instant. A timestamp of 0 or less counts as unset, so
 * isReadOnly and isHidden stay false until `now` reaches endsAt or exportUntil. allowsFiles builds
 * on both, and message asks allowsFiles before it falls back to plan-specific text.
 */
package com.garvetor.android.data.model

import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

data class ChurchBillingState(
    val phase: Phase = Phase.LOADING,
    val plan: String = "",
    val filesEnabled: Boolean = false,
    val paidThrough: Long = 0,
    val endsAt: Long = 0,
    val exportUntil: Long = 0,
    val deleteAt: Long = 0,
    val filesReadUntil: Long = 0,
) {
    fun isReadOnly(now: Long = System.currentTimeMillis()): Boolean =
        endsAt > 0 && now >= endsAt
    fun isHidden(now: Long = System.currentTimeMillis()): Boolean =
        exportUntil > 0 && now >= exportUntil

    /**
     * Returns null when no end date is set. Otherwise the notice depends on whether the contract
     * end has passed, with dates formatted for the German locale.
     */
    fun closureMessage(now: Long = System.currentTimeMillis()): String? {
        if (endsAt <= 0) return null
        if (isHidden(now)) return "Die Sicherungsfrist dieser Gemeinde ist beendet. Die Gemeinde ist nicht mehr zugänglich."
        val formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.GERMANY)
        val end = formatter.format(Date(endsAt))
        val until = formatter.format(Date(exportUntil))
        // For example, exportUntil 1.5 days after now gives ceil(1.5) = 2 days, and a negative
        // difference becomes 0.
        val days = ceil((exportUntil - now) / 86_400_000.0).toInt().coerceAtLeast(0)
        return if (isReadOnly(now)) "Gemeinde gekündigt · Nur lesen und herunterladen. Noch $days Tage zum Sichern, bis $until. Danach ist die Gemeinde nicht mehr zugänglich; 50 Tage nach Vertragsende werden ihre Daten gelöscht."
        else "Eure Gemeinde wurde zum $end gekündigt. Danach bleiben 30 Tage zum Lesen und Herunterladen, bis $until. Die Daten werden 50 Tage nach Vertragsende gelöscht."
    }

    /**
     * Files are open while the church has paid and the feature is enabled, or on plan "plus" after
     * the contract end until filesReadUntil; they are never open while loading, unavailable or
     * hidden.
     */
    fun allowsFiles(now: Long = System.currentTimeMillis()): Boolean =
        phase == Phase.READY && !isHidden(now) &&
            ((filesEnabled && paidThrough > now) || (plan == "plus" && isReadOnly(now) && filesReadUntil > now))

    fun title(now: Long = System.currentTimeMillis()): String = when {
        phase == Phase.LOADING -> "Tarif wird geladen …"
        phase == Phase.UNAVAILABLE -> "Tarifstatus nicht verfügbar"
        // This is checked before the plan, so a lapsed or zero paidThrough shows no subscription
        // whatever the plan.
        paidThrough <= now -> "Kein aktives Abonnement"
        plan == "basic" -> "Basic"
        plan == "plus" -> "Plus"
        plan == "legacy" -> "Bestandsfreigabe"
        else -> "Gemeindetarif"
    }

    fun message(now: Long = System.currentTimeMillis()): String = when {
        phase == Phase.LOADING -> "Der Dateibereich wird geprüft."
        phase == Phase.UNAVAILABLE -> "Der Zugriff konnte nicht bestätigt werden. Bitte prüfe deine Internetverbindung."
        allowsFiles(now) -> "Der gemeinsame Dateibereich ist freigeschaltet. Die jeweiligen Gruppenrechte gelten weiterhin."
        plan == "basic" && paidThrough > now -> "Für diese Gemeinde ist kein gemeinsamer Dateibereich verfügbar."
        else -> "Für eure Gemeinde ist derzeit kein gemeinsamer Dateibereich freigeschaltet. Bitte wende dich an eure Gemeindeleitung."
    }

    enum class Phase { LOADING, UNAVAILABLE, READY }
}
