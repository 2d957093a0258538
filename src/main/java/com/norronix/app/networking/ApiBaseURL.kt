package com.norronix.app.networking

import com.norronix.app.BuildConfig

/**
 * The one base of every backend URL. The system property `aki.api.base_url` points it at another
 * server, such as the local stand-in in stubs/server.
 */
fun apiBaseURL(): String = (System.getProperty("aki.api.base_url") ?: BuildConfig.AKI_API_BASE_URL).trimEnd('/')
