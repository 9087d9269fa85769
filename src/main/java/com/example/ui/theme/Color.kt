/*
 * Brand colours that the dialogs, the banner and the theme tint their surfaces with.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// The portal's brand blue, also used as the notification accent colour.
val websiteBlue = Color(0xFF0284C7)
val websiteBlueDark = Color(0xFF0369A1)
val WhatsAppGreen = Color(0xFF25D366)
