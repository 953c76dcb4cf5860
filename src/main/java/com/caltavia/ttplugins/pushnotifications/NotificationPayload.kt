/*
 * Holds a push notification's optional title and its key-value data.
 */
package com.caltavia.ttplugins.pushnotifications

/**
 * Being a data class, equality compares both the title and the map entries.
 */
data class NotificationPayload(
    val title: String?,
    val data: Map<String, Any?>
) {

}
