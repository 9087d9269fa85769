/*
 * Shows a fixed dialog that names the accepted payment methods and has one Close button; that
 * button and a dismiss request outside the dialog both call onDismiss, so the caller decides when
 * the dialog leaves composition.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Lists the ways to pay that the menu's Payment card names: bank transfer and Easypaisa. */
@Composable
fun PaymentMethodsDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("payment_methods_dialog"),
        title = { Text(text = "Payment Methods", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Plain labels with no click handlers, so choosing one starts nothing.
                Text("Bank Transfer")
                Text("Easypaisa")
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}
