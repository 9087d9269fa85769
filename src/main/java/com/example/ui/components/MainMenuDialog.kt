/*
 * Shows a scrollable main-menu dialog whose fixed list of destination cards is laid out two per
 * row. MainMenuDialog builds that list from string-resource URLs, then MenuCard draws each entry.
 * Every card click first calls onDismissRequest and then sends the host to exactly one callback:
 * contact, payment methods or onNavigate with the card's URL. The dialog never navigates by
 * itself, so the caller owns both the dialog's visibility and what each URL or action leads to.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.websiteBlue

/**
 * Renders the menu from four callbacks supplied by the caller. The dialog never hides itself, so
 * the caller must stop showing it when onDismissRequest fires, because every card and the footer
 * call it.
 */
@Composable
fun MainMenuDialog(
    onDismissRequest: () -> Unit,
    onNavigate: (String) -> Unit,
    onOpenContact: () -> Unit,
    onOpenPaymentMethods: () -> Unit
) {
    // Resource lookups happen during composition, so each URL follows the current configuration's
    // string values.
    val portalUrl = stringResource(R.string.portal_url)
    val storeUrl = stringResource(R.string.store_url)
    val jobsUrl = stringResource(R.string.jobs_url)
    val schemesUrl = stringResource(R.string.schemes_url)
    val trackingUrl = stringResource(R.string.tracking_url)
    val servicesUrl = stringResource(R.string.services_url)
    val aboutUrl = stringResource(R.string.about_url)
    val faqsUrl = stringResource(R.string.faqs_url)
    val pricingUrl = stringResource(R.string.pricing_url)

    // Gives eleven entries in display order; this order alone sets each card's row and column in
    // the grid. Entries that leave out isPaymentAction or isContactAction fall back to that
    // parameter's default, and their click goes to onNavigate. The Payment and Contact entries
    // carry a null url, so they rely on their flag to do anything when tapped.
    val items = listOf(
        MainMenuItem(
            title = "Account",
            subtitle = "Portal Home",
            url = portalUrl,
            icon = Icons.Filled.AccountCircle,
            iconColor = Color(0xFF6366F1), // Indigo
            iconBgColor = Color(0xFF6366F1).copy(alpha = 0.14f),
            testTag = "main_menu_account"
        ),
        MainMenuItem(
            title = "Store",
            subtitle = "Products & Cart",
            url = storeUrl,
            icon = Icons.Filled.Storefront,
            iconColor = Color(0xFF10B981), // Money Green / Store emerald
            iconBgColor = Color(0xFF10B981).copy(alpha = 0.14f),
            testTag = "main_menu_store"
        ),
        MainMenuItem(
            title = "Jobs",
            subtitle = "Govt & Private",
            url = jobsUrl,
            icon = Icons.Filled.Work,
            iconColor = Color(0xFF0284C7), // Sky Blue
            iconBgColor = Color(0xFF0284C7).copy(alpha = 0.14f),
            testTag = "main_menu_jobs"
        ),
        MainMenuItem(
            title = "Schemes",
            subtitle = "Govt Programs",
            url = schemesUrl,
            icon = Icons.Filled.AccountBalance,
            iconColor = Color(0xFFF59E0B), // Amber
            iconBgColor = Color(0xFFF59E0B).copy(alpha = 0.14f),
            testTag = "main_menu_schemes"
        ),
        MainMenuItem(
            title = "Courier Track",
            subtitle = "Order Status",
            url = trackingUrl,
            icon = Icons.Filled.LocalShipping,
            iconColor = Color(0xFFEA580C), // Warm Orange
            iconBgColor = Color(0xFFEA580C).copy(alpha = 0.14f),
            testTag = "main_menu_tracking"
        ),
        MainMenuItem(
            title = "Services",
            subtitle = "Online Portals",
            url = servicesUrl,
            icon = Icons.Filled.Public,
            iconColor = Color(0xFF06B6D4), // Cyan
            iconBgColor = Color(0xFF06B6D4).copy(alpha = 0.14f),
            testTag = "main_menu_services"
        ),
        MainMenuItem(
            title = "Packages",
            subtitle = "Pricing & Deals",
            url = pricingUrl,
            icon = Icons.Filled.Sell,
            iconColor = Color(0xFFEC4899), // Pink
            iconBgColor = Color(0xFFEC4899).copy(alpha = 0.14f),
            testTag = "main_menu_packages"
        ),
        MainMenuItem(
            title = "Payment",
            subtitle = "Bank & Easypaisa",
            url = null, // Handled as custom action route
            icon = Icons.Filled.Payments,
            iconColor = Color(0xFF059669), // Emerald Teal
            iconBgColor = Color(0xFF059669).copy(alpha = 0.14f),
            testTag = "main_menu_payment",
            isPaymentAction = true
        ),
        MainMenuItem(
            title = "FAQs",
            subtitle = "Help & Answers",
            url = faqsUrl,
            icon = Icons.Filled.Quiz,
            iconColor = Color(0xFF8B5CF6), // Purple
            iconBgColor = Color(0xFF8B5CF6).copy(alpha = 0.14f),
            testTag = "main_menu_faqs"
        ),
        MainMenuItem(
            title = "About",
            subtitle = "Our Profile",
            url = aboutUrl,
            icon = Icons.Filled.Info,
            iconColor = Color(0xFF3B82F6), // Blue
            iconBgColor = Color(0xFF3B82F6).copy(alpha = 0.14f),
            testTag = "main_menu_about"
        ),
        MainMenuItem(
            title = "Contact",
            subtitle = "Support Helpline",
            url = null, // Handled as custom action
            icon = Icons.Filled.SupportAgent,
            iconColor = Color(0xFF25D366), // Green
            iconBgColor = Color(0xFF25D366).copy(alpha = 0.14f),
            testTag = "main_menu_contact",
            isContactAction = true
        )
    )

    // Puts all content in the text slot. No action buttons are shown, so the dialog closes only
    // through onDismissRequest: the system dismissal, the close button, the footer or any card.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        modifier = Modifier
            .widthIn(max = 500.dp)
            .testTag("main_menu_dialog"),
        shape = RoundedCornerShape(24.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 8.dp,
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The header row places the badge at the start and the close button at the end.
                // SpaceBetween pushes the two to opposite edges.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Mini Accent Badge
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = websiteBlue.copy(alpha = 0.1f),
                        border = BorderStroke(1.dp, websiteBlue.copy(alpha = 0.25f))
                    ) {
                        // Padding goes on this inner Box rather than on the Surface, so the border
                        // and fill wrap tightly around the padded content.
                        Box(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // Marked decorative with a null description, because the "EOSC"
                                // text beside it carries the meaning.
                                Icon(
                                    imageVector = Icons.Filled.Public,
                                    contentDescription = null,
                                    modifier = Modifier.size(12.dp),
                                    tint = websiteBlue
                                )
                                Text(
                                    text = "EOSC",
                                    color = websiteBlue,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.ExtraBold
                                )
                            }
                        }
                    }

                    // Closing simply forwards to onDismissRequest; the dialog has no dismissal
                    // state of its own.
                    IconButton(
                        onClick = onDismissRequest,
                        modifier = Modifier
                            .size(32.dp)
                            .testTag("main_menu_close_button")
                    ) {
                        // Sized at 18dp inside the 32dp button, which keeps the button's touch
                        // area larger than its glyph.
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = "Close Menu",
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // These spacers set the vertical rhythm of the header: title, tagline, divider,
                // then the grid.
                Spacer(modifier = Modifier.height(6.dp))

                // The dialog title is a fixed literal and is not read from resources like the URLs
                // above.
                Text(
                    text = "E Online Service Connect",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.4.sp
                )

                Spacer(modifier = Modifier.height(2.dp))

                // Alpha 0.8 dims the tagline below the onSurfaceVariant colour so it reads as
                // secondary to the title.
                Text(
                    text = "Explore Official Portals & Services",
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                    fontSize = 12.sp
                )

                Spacer(modifier = Modifier.height(14.dp))

                // The divider uses surfaceVariant at 0.6 alpha to separate the header from the
                // grid with a faint line.
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
                )

                Spacer(modifier = Modifier.height(14.dp))

                // Two-column grid built row by row
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Steps through even indices only, so each pass draws items i and i + 1 side
                    // by side. With 11 items, i runs 0, 2, 4, 6, 8, 10, which gives six rows, and
                    // the last row holds only Contact at index 10.
                    for (i in items.indices step 2) {
                        // spacedBy(10.dp) puts a fixed gap between the two cells, and the weights
                        // split the remaining width evenly between them.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Menu 1 (First)
                            val first = items[i]
                            // weight(1f) gives this card half of the row's free width, whatever
                            // its text length.
                            MenuCard(
                                item = first,
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    onDismissRequest()
                                    if (first.isContactAction) {
                                        // The contact flag is checked before the payment flag, so
                                        // an item with both set would open contact only.
                                        onOpenContact()
                                    } else if (first.isPaymentAction) {
                                        onOpenPaymentMethods()
                                    } else {
                                        // Only items with neither flag reach this branch. A null
                                        // url here navigates nowhere, but the dialog is still
                                        // dismissed.
                                        first.url?.let { onNavigate(it) }
                                    }
                                }
                            )

                            // Menu 2 (Second) — Only if exists
                            if (i + 1 < items.size) {
                                // The bounds check prevents an out-of-range read when the list has
                                // an odd size.
                                val second = items[i + 1]
                                // Uses the same dispatch order as the first card: dismiss, then
                                // contact, then payment, otherwise the URL.
                                MenuCard(
                                    item = second,
                                    modifier = Modifier.weight(1f),
                                    onClick = {
                                        onDismissRequest()
                                        if (second.isContactAction) {
                                            onOpenContact()
                                        } else if (second.isPaymentAction) {
                                            onOpenPaymentMethods()
                                        } else {
                                            // onNavigate receives the raw resource string; any
                                            // parsing or opening of that URL is left to the
                                            // caller.
                                            second.url?.let { onNavigate(it) }
                                        }
                                    }
                                )
                            } else {
                                // Padding dummy spacing block to preserve column weights alignment
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }

                // Separates the grid from the footer, which sits at the bottom of the scrollable
                // column.
                Spacer(modifier = Modifier.height(16.dp))

                // Bottom Footer Hint
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onDismissRequest() }
                        .testTag("main_menu_browse_direct"),
                    shape = RoundedCornerShape(12.dp),
                    color = websiteBlue.copy(alpha = 0.08f),
                    border = BorderStroke(1.dp, websiteBlue.copy(alpha = 0.2f))
                ) {
                    // The Row has no fillMaxWidth, so Center takes effect through the Surface
                    // placing the Row at its own alignment. Long text wraps within the available
                    // width.
                    Row(
                        modifier = Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This icon has a description, so screen readers announce it along with
                        // the footer text.
                        Icon(
                            imageVector = Icons.Filled.Storefront,
                            contentDescription = "Shop",
                            modifier = Modifier.size(14.dp),
                            tint = websiteBlue
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        // Despite its wording, tapping the footer only calls onDismissRequest; it
                        // opens no shop or payment screen.
                        Text(
                            text = "Browse Physical Shop or Pre-Pay online on our Website outlet.",
                            color = websiteBlue,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            lineHeight = 15.sp
                        )
                    }
                }
            }
        },
        confirmButton = { }
    )
}

/**
 * Draws one menu entry as a tinted card. The caller supplies the click and the sizing modifier,
 * which in the grid is a half-row weight.
 */
@Composable
private fun MenuCard(
    item: MainMenuItem,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The clip comes before clickable so the press ripple stays inside the 16dp rounded corners.
    // The border reuses the item's icon colour at 0.35 alpha so each card is outlined in its own
    // accent.
    Card(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .testTag(item.testTag),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
        ),
        border = BorderStroke(1.dp, item.iconColor.copy(alpha = 0.35f))
    ) {
        // Fills the card width with equal 10dp padding on every side, keeping the icon box and
        // text vertically centred.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tinted icon box
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(item.iconBgColor),
                contentAlignment = Alignment.Center
            ) {
                // The title doubles as the icon's description, so each card is announced by name.
                Icon(
                    imageVector = item.icon,
                    contentDescription = item.title,
                    modifier = Modifier.size(20.dp),
                    tint = item.iconColor
                )
            }

            // Fixed gap between the 38dp icon box and the text column.
            Spacer(modifier = Modifier.width(9.dp))

            // weight(1f) gives the text column only the width left after the icon and spacer. On a
            // narrow card the text is therefore cut short instead of pushing outside the card.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // maxLines = 1 with an ellipsis keeps every card one title line tall, so both
                // cards in a row match in height.
                Text(
                    text = item.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // The subtitle is likewise held to one line, keeping card heights uniform across
                // the grid.
                Text(
                    text = item.subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
