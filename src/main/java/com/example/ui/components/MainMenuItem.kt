package com.example.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One card of the main menu. A card with a url navigates there; the Contact and Payment cards
 * have no url and open their own dialogs instead.
 */
data class MainMenuItem(
    val title: String,
    val subtitle: String,
    val url: String?,
    val icon: ImageVector,
    val iconColor: Color,
    val iconBgColor: Color,
    val testTag: String,
    val isContactAction: Boolean = false,
    val isPaymentAction: Boolean = false
)
