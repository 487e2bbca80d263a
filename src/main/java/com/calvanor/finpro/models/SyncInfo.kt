/*
 * Holds a sync window's from and to dates and the last sync date.
 */
package com.calvanor.finpro.models

class SyncInfo {
    var tokenExpired = false
    var fromDate: String = ""
    var toDate: String = ""
    var lastSyncDate: String = ""
}
