package com.example.util

/** A detected update of one watched section (jobs, schemes or store) and the page it points at. */
data class UpdateAlert(
    val section: String,
    val title: String,
    val message: String,
    val targetUrl: String
)
