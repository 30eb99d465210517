/*
 * The stages a sent message goes through, each with its German display label.
 */
package com.garvetor.android.data.model

enum class MessageReceiptStatus(val label: String) {
    SENDING("Wird gesendet"),
    SENT("Gesendet"),
    DELIVERED("Zugestellt"),
    READ("Gelesen")
}
