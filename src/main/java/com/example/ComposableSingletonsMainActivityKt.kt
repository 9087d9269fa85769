/*
 * Keeps each fixed piece of the screen chrome as a composable lambda held by one object, so any
 * caller gets the same lambda instance instead of a new one per use. Icons and labels come in
 * pairs for account, store, jobs, tracking and contact, all drawn in white, and store and jobs
 * also have a bold "NEW" badge text. The offline banner is built from two members: a Surface that
 * takes the Row lambda above it as its content. None of these lambdas takes parameters or reads
 * state, so each draws the same output on every call.
 */
package com.example

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As a Kotlin object it has one instance, and its properties initialize in declaration order when
 * it is first used.
 */
internal object ComposableSingletonsMainActivityKt {
    internal val accountIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AccountCircle,
            contentDescription = "Account",
            tint = Color.White
        )
    }

    /**
     * 11sp Medium white is the shared label style, repeated literally in the store, jobs, tracking
     * and contact labels, so a style change must be made in all five.
     */
    internal val accountLabel: @Composable () -> Unit = {
        Text(
            text = "Account",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * The RowScope receiver lets this fit any slot typed RowScope.() -> Unit; the body never uses
     * the receiver. At 9sp bold it is smaller and heavier than the 11sp labels.
     */
    internal val storeNewBadge: @Composable RowScope.() -> Unit = {
        Text(
            text = "NEW",
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Unlike the account, tracking and contact icons, this one has a BoxScope receiver, so it fits
     * only a Box-scoped slot, and a plain () -> Unit slot will not accept it.
     */
    internal val storeIcon: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Storefront,
            contentDescription = "Store",
            tint = Color.White
        )
    }

    internal val storeLabel: @Composable () -> Unit = {
        Text(
            text = "Store",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * Same body as storeNewBadge but a separate instance, so editing one leaves the other
     * unchanged.
     */
    internal val jobsNewBadge: @Composable RowScope.() -> Unit = {
        Text(
            text = "NEW",
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val jobsIcon: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Work,
            contentDescription = "Jobs",
            tint = Color.White
        )
    }

    internal val jobsLabel: @Composable () -> Unit = {
        Text(
            text = "Jobs",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * The accessibility text "Courier Tracking" differs from the visible label "Tracking", so the
     * two must be kept in step by hand.
     */
    internal val trackingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.LocalShipping,
            contentDescription = "Courier Tracking",
            tint = Color.White
        )
    }

    internal val trackingLabel: @Composable () -> Unit = {
        Text(
            text = "Tracking",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }

    internal val contactIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.SupportAgent,
            contentDescription = "Contact",
            tint = Color.White
        )
    }

    internal val contactLabel: @Composable () -> Unit = {
        Text(
            text = "Contact",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }

    // Offline banner content; must be initialized before the banner surface that uses it
    internal val offlineBannerContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 28dp circle inside a Row with 9dp vertical padding makes the banner at least 46dp
            // tall. The 20% white fill lightens whatever Surface colour lies beneath it.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.20f)),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription marks the icon as decorative; the message Text carries
                // the meaning. Centered at 16dp inside the 28dp circle, it leaves 6dp on each
                // side.
                Icon(
                    imageVector = Icons.Default.WifiOff,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.White
                )
            }
            // This gives a fixed 10dp gap between the circle and the message.
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "You are offline. Connect to internet for live portal.",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    /**
     * The AnimatedVisibilityScope receiver matches the shape of AnimatedVisibility's content
     * lambda, though the body never uses the scope. The banner spans the full width, with 16dp
     * corners, an 8dp shadow and a 1dp border of white at 25% alpha.
     */
    internal val offlineBanner: @Composable AnimatedVisibilityScope.() -> Unit = {
        Surface(
            modifier = Modifier
                .fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFFDC2626),
            tonalElevation = 0.dp,
            shadowElevation = 8.dp,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.25f)),
            content = offlineBannerContent
        )
    }

    /**
     * This is the only icon with no tint, so its colour comes from the surrounding content colour.
     * The explicit 26dp size overrides Icon's default 24dp.
     */
    internal val mainMenuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Apps,
            contentDescription = "Main Menu",
            modifier = Modifier
                .size(26.dp)
        )
    }
}
