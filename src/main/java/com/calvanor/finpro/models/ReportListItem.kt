/*
 * A list entry with two ids and a token-expiry flag, whose caption is its toString text; clone
 * returns a new instance with all four fields copied.
 */
package com.calvanor.finpro.models

class ReportListItem {
    var tokenExpired = false
    var id: String = ""
    var id2: String = ""
    var caption: String = ""
    override fun toString(): String {
        return caption
    }

    val clone: ReportListItem
        get() {
            val c = ReportListItem()
            c.tokenExpired = tokenExpired
            c.id = id
            c.id2 = id2
            c.caption = caption
            return c
        }
}
