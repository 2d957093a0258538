/*
 * Lists the reasons a metric has no value, each carrying the text used to display it.
 */
package com.norronix.app.models

enum class ProviderMetricUnavailableReason(val displayText: String) {
    NOT_MEASURED("Not measured yet"),
    NOT_SUPPORTED("Not supported by this source"),
    NO_CATALOGUE("No catalogue data available"),
    NO_EPG("No EPG data available"),
    PRO_REQUIRED("NorroNix Pro is required"),
    OFFLINE("Unavailable while offline"),
}
