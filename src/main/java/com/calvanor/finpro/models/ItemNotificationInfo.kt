/*
 * Holds one message string together with the tokenExpired flag.
 */
package com.calvanor.finpro.models

class ItemNotificationInfo {
    var tokenExpired = false
    var message: String = ""
}
