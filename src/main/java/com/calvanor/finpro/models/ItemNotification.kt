/*
 * Holds a notification's message and code, both nullable, plus tokenExpired.
 */
package com.calvanor.finpro.models

class ItemNotification {
    var tokenExpired = false
    var message: String? = null
    var notificationCode: String? = null
}
