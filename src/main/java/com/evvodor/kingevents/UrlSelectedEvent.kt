package com.evvodor.kingevents

/** Sent on the bus when a panel URL is chosen in UrlPickerDialog. */
class UrlSelectedEvent(val url: String)
