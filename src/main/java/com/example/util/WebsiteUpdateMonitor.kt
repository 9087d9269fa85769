/*
 * Polls three sections of a web portal (jobs, schemes and store), fingerprints each page and
 * raises a system notification, an in-app banner and a section badge when a fingerprint changes
 * from the one last announced. Each check fetches the HTML with OkHttp, reduces it to titles, a
 * listing count and headlines in extractStableContent, and hashes that with hashString. The hashes
 * and per-section "viewed" flags live in SharedPreferences, so a restart neither re-announces nor
 * loses a badge. Banner and badge state sit in companion StateFlows shared by every instance, and
 * the UI clears them through markSectionViewed or the companion helpers.
 */
package com.example.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.MainActivity
import com.example.R
import com.example.ui.theme.websiteBlue
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Each instance registers the notification channel and copies the stored badge flags into the
 * shared flows when it is built, so it must be constructed before its flows are read.
 */
class WebsiteUpdateMonitor(private val context: Context) {

    /**
     * Holding the flows in the companion lets the UI observe them without a monitor reference, and
     * all instances write to the same values.
     */
    companion object {
        private const val TAG = "WebsiteUpdateMonitor"
        /**
         * The same id is used to register the channel and to build each notification, so changing
         * it in one place orphans the other.
         */
        const val CHANNEL_ID = "eos_updates_channel"

        // Shared state exposing the current update alert to the UI
        private val _currentAlert = MutableStateFlow<UpdateAlert?>(null)
        val currentAlert: StateFlow<UpdateAlert?> = _currentAlert.asStateFlow()

        /**
         * True means the section has an announced update the user has not opened yet.
         */
        private val _hasJobsUpdate = MutableStateFlow(false)
        val hasJobsUpdate: StateFlow<Boolean> = _hasJobsUpdate.asStateFlow()

        private val _hasSchemesUpdate = MutableStateFlow(false)
        val hasSchemesUpdate: StateFlow<Boolean> = _hasSchemesUpdate.asStateFlow()

        private val _hasStoreUpdate = MutableStateFlow(false)
        val hasStoreUpdate: StateFlow<Boolean> = _hasStoreUpdate.asStateFlow()

        fun clearAlert() {
            _currentAlert.value = null
        }

        /**
         * Unknown section names are ignored. Only the in-memory flag is reset; the stored
         * "viewed_" flag stays as it was unless markSectionViewed is called.
         */
        fun clearBadge(section: String) {
            when (section.lowercase()) {
                "jobs" -> _hasJobsUpdate.value = false
                "schemes" -> _hasSchemesUpdate.value = false
                "store" -> _hasStoreUpdate.value = false
            }
        }
    }

    /**
     * Per section, the keys are known_hash_<section>, notified_hash_<section> and
     * viewed_<section>.
     */
    private val prefs = context.getSharedPreferences("eos_update_monitor_prefs", Context.MODE_PRIVATE)
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    init {
        createNotificationChannel()
        // Load badge states from preferences
        _hasJobsUpdate.value = !prefs.getBoolean("viewed_jobs", true)
        _hasSchemesUpdate.value = !prefs.getBoolean("viewed_schemes", true)
        _hasStoreUpdate.value = !prefs.getBoolean("viewed_store", true)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, and older versions use the builder's own
        // priority and sound instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Civic Portal Alerts"
            val descriptionText = "Notifications for newly posted Jobs, Schemes, and Store items"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                enableLights(true)
                lightColor = Color.CYAN
                enableVibration(true)
                // The pattern is a 0 ms wait, 300 ms vibrate, 150 ms pause and 300 ms vibrate.
                vibrationPattern = longArrayOf(0, 300, 150, 300)
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * After a 5-second start delay, checks run every 180 seconds (3 minutes) until the scope is
     * cancelled. An exception from one check is logged so the loop keeps going.
     */
    fun startPeriodicMonitoring(scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            // Initial check on start (wait briefly first)
            delay(5000L)
            while (isActive) {
                try {
                    checkForUpdates()
                } catch (e: Exception) {
                    Log.w(TAG, "Periodic check exception: ${e.message}")
                }
                delay(180000L)
            }
        }
    }

    /**
     * The callback runs on the main thread, so it may touch UI directly. It gets true only if at
     * least one section raised a new alert.
     */
    fun checkForUpdatesAsync(scope: CoroutineScope, onFinished: ((Boolean) -> Unit)? = null) {
        scope.launch(Dispatchers.IO) {
            val hasUpdates = checkForUpdates()
            withContext(Dispatchers.Main) {
                onFinished?.invoke(hasUpdates)
            }
        }
    }

    /**
     * Sections are checked one after another on the IO dispatcher. The result is true if any
     * section produced a new announcement during this call.
     */
    suspend fun checkForUpdates(): Boolean = withContext(Dispatchers.IO) {
        var anyNewUpdateDetected = false
        val targets = listOf(
            Triple("jobs", "https://www.civicportal.example/jobs", UpdateAlert("jobs", "New Job Alert! 💼", "New job opportunities & recruitment lists posted on Civic Portal!", "https://www.civicportal.example/jobs")),
            Triple("schemes", "https://www.civicportal.example/schemes", UpdateAlert("schemes", "New Government Scheme! 🏛️", "Latest government relief scheme & program published on Civic Portal!", "https://www.civicportal.example/schemes")),
            Triple("store", "https://www.civicportal.example/product.php", UpdateAlert("store", "Store Update Available! 🛍️", "Fresh digital services, application forms & products added to the Store!", "https://www.civicportal.example/product.php"))
        )

        // The try sits inside the loop, so a network or parse failure in one section is logged and
        // the remaining sections are still checked.
        for ((section, url, alertData) in targets) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) CivicPortalApp")
                    .build()
                // This is a blocking call, which is why the whole function runs on Dispatchers.IO.
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    // A missing body becomes an empty string, which still gets fingerprinted and
                    // hashed.
                    val rawHtml = response.body?.string() ?: ""
                    val stableContent = extractStableContent(rawHtml)
                    val currentHash = hashString(stableContent)
                    
                    val knownHash = prefs.getString("known_hash_$section", null)
                    val notifiedHash = prefs.getString("notified_hash_$section", null)

                    // The first fetch writes both hashes and marks the section viewed, so no alert
                    // fires for content that was there before monitoring began.
                    if (knownHash == null) {
                        // First time this section is checked - establish baseline silently
                        prefs.edit()
                            .putString("known_hash_$section", currentHash)
                            .putString("notified_hash_$section", currentHash)
                            .putBoolean("viewed_$section", true)
                            .apply()
                    } else if (knownHash != currentHash) {
                        // Baseline content changed
                        prefs.edit().putString("known_hash_$section", currentHash).apply()

                        // An alert fires only when this hash has not already been announced for
                        // the section.
                        if (notifiedHash != currentHash) {
                            // New update: trigger notification, banner and badges
                            anyNewUpdateDetected = true
                            // Setting viewed to false keeps the badge visible after a restart,
                            // because init reads this flag.
                            prefs.edit()
                                .putString("notified_hash_$section", currentHash)
                                .putBoolean("viewed_$section", false)
                                .apply()

                            // Trigger system notification
                            postSystemNotification(alertData)

                            // Trigger UI flows
                            withContext(Dispatchers.Main) {
                                _currentAlert.value = alertData
                                when (section) {
                                    "jobs" -> _hasJobsUpdate.value = true
                                    "schemes" -> _hasSchemesUpdate.value = true
                                    "store" -> _hasStoreUpdate.value = true
                                }
                            }
                        }
                    }
                } else {
                    // For a non-2xx response the stored hashes are left untouched, so the next
                    // successful fetch is compared against the last good baseline.
                    response.close()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed checking update for $section: ${e.message}")
            }
        }
        return@withContext anyNewUpdateDetected
    }

    /**
     * The flag is stored lowercased, matching the keys written by checkForUpdates. The banner is
     * cleared only when it belongs to this section, compared case-insensitively. A null alert
     * compares as not equal, so nothing happens then.
     */
    fun markSectionViewed(section: String) {
        prefs.edit().putBoolean("viewed_${section.lowercase()}", true).apply()
        clearBadge(section)
        
        // If this section is currently shown in the banner, clear the banner alert
        if (_currentAlert.value?.section.equals(section, ignoreCase = true)) {
            clearAlert()
        }
    }

    fun postSystemNotification(alert: UpdateAlert) {
        // A fixed id per section means a newer update replaces that section's earlier notification
        // instead of stacking. Unknown sections share id 100.
        val notificationId = when (alert.section) {
            "jobs" -> 101
            "schemes" -> 102
            "store" -> 103
            else -> 100
        }

        // The extras tell the activity which tab and page to open. CLEAR_TOP with SINGLE_TOP
        // reuses a running MainActivity, which then receives the intent as a new intent.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("TARGET_TAB", alert.section)
            putExtra("TARGET_URL", alert.targetUrl)
        }

        // Using the notification id as the request code gives each section its own PendingIntent,
        // and FLAG_UPDATE_CURRENT replaces the extras of an earlier one.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(alert.title)
            .setContentText(alert.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(alert.message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)
            .setColor(websiteBlue.toArgb())

        with(NotificationManagerCompat.from(context)) {
            try {
                // Without the notification permission, notify can throw SecurityException.
                // Catching it turns the post into a logged no-op rather than a crash.
                notify(notificationId, builder.build())
            } catch (e: SecurityException) {
                Log.w(TAG, "Notification permission not granted: ${e.message}")
            }
        }
    }

    /**
     * Any section other than "jobs" or "schemes" falls through to the store alert. Nothing is
     * written to preferences, so the badge it sets is not restored after a restart.
     */
    fun triggerTestNotification(section: String) {
        val actualSection = section.lowercase()
        val alertData = when (actualSection) {
            "jobs" -> UpdateAlert("jobs", "New Job Alert! 💼", "New recruitment jobs & teacher posts have been listed on Civic Portal!", "https://www.civicportal.example/jobs")
            "schemes" -> UpdateAlert("schemes", "New Government Scheme! 🏛️", "Latest government welfare & relief scheme is now live on Civic Portal!", "https://www.civicportal.example/schemes")
            else -> UpdateAlert("store", "Store Update Available! 🛍️", "New digital packages and official services are now available in the Store!", "https://www.civicportal.example/product.php")
        }

        // Post real OS notification
        postSystemNotification(alertData)

        // Trigger in-app UI flows so badges and banners update immediately
        _currentAlert.value = alertData
        // This writes to the flows on whatever thread calls it, unlike checkForUpdates, which
        // switches to Main first.
        when (alertData.section) {
            "jobs" -> _hasJobsUpdate.value = true
            "schemes" -> _hasSchemesUpdate.value = true
            "store" -> _hasStoreUpdate.value = true
        }
    }

    // Strips scripts, styles and comments, then gathers titles, the listing count and headlines
    internal fun extractStableContent(html: String): String {
        // The lazy [\s\S]*? patterns stop at the first closing tag, so consecutive script or style
        // blocks are removed one by one rather than merged into one match.
        var content = html
        // 1. Remove all script blocks
        content = content.replace(Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), "")
        // 2. Remove all style blocks
        content = content.replace(Regex("<style[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), "")
        // 3. Remove HTML comments
        content = content.replace(Regex("<!--[\\s\\S]*?-->"), "")

        // 4. Extract structured data (data-title attributes and the active listings counter)
        val titlesMatches = Regex("data-title=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE).findAll(content)
        // Titles keep page order, so a reorder alone changes the hash.
        val titles = titlesMatches.map { it.groupValues[1].trim().lowercase() }.joinToString("|")

        // Only the first "Active Listings:" counter is used. If none is found, it becomes an empty
        // string.
        val activeListingsMatch = Regex("Active Listings:[^<]*<strong[^>]*>([^<]+)</strong>", RegexOption.IGNORE_CASE).find(content)
        val activeListingsCount = activeListingsMatch?.groupValues?.get(1)?.trim() ?: ""

        // Find headlines (h2, h3, h4) as a secondary stable identifier
        val headlinesMatches = Regex("<h[234][^>]*>([^<]+)</h[234]>", RegexOption.IGNORE_CASE).findAll(content)
        // Headlines containing "civic portal" are dropped, and so are blank ones.
        val headlines = headlinesMatches.map { it.groupValues[1].trim().lowercase() }
            .filter { it.isNotBlank() && !it.contains("civic portal", ignoreCase = true) }
            .joinToString("|")

        // Combine stable identifiers into the fingerprint to be hashed
        val stableIdentifier = "$titles##$activeListingsCount##$headlines"
        // With every part empty the string is "####", which is 4 characters and so uses the
        // fallback. A single one-letter title gives "a####", 5 characters, which also falls back;
        // at least two characters of real data are needed.
        return if (stableIdentifier.length > 5) {
            stableIdentifier
        } else {
            // Fallback to first 2000 characters of cleaned content if nothing stable was found
            content.take(2000)
        }
    }

    /**
     * The MD5 digest is written as 32 lowercase hex characters, two per byte. It serves only as a
     * change fingerprint for comparison.
     */
    private fun hashString(input: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
