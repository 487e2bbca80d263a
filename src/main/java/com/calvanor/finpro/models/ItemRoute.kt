/*
 * Holds a route's id, its nullable name and the tokenExpired flag.
 */
package com.calvanor.finpro.models

class ItemRoute {
    var tokenExpired = false
    var routeId: String = ""
    var routeName: String? = null
}
