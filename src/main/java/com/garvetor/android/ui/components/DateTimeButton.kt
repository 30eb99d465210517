package com.garvetor.android.ui.components

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Shows the label with date and time; the date dialog opens the time dialog, and the value
 *  changes only after both are confirmed. */
@Composable
fun DateTimeButton(label: String, value: Timestamp, onValueChange: (Timestamp) -> Unit) {
    val context = LocalContext.current
    OutlinedButton(onClick = {
        val cal = Calendar.getInstance().apply { time = value.toDate() }
        DatePickerDialog(context, { _, y, m, d ->
            TimePickerDialog(context, { _, h, mi ->
                // Seconds and milliseconds are cleared, so equal picked times compare as equal.
                onValueChange(Timestamp(Calendar.getInstance().apply {
                    set(y, m, d, h, mi, 0)
                    set(Calendar.MILLISECOND, 0)
                }.time))
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }) {
        Text("$label: ${SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(value.toDate())}")
    }
}
