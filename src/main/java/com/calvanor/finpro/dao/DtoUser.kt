/*
 * Declares five text columns on tbl_user and keeps what addColumn returns for each, so the getters
 * can hand it out. Only portalRoute passes PORTAL_ROUTE as an extra argument. getNew supplies a
 * fresh DtoUser.
 */
package com.calvanor.finpro.dao

import com.calvanor.finpro.PORTAL_ROUTE

/**
 * The stored login: one row per portal route.
 */
class DtoUser : BaseContract("tbl_user") {
    private val userName = addColumn("userName", "TEXT")
    private val password = addColumn("password", "TEXT")
    private val id = addColumn("id", "TEXT")
    private val enableNotification = addColumn("enableNotification", "TEXT")
    private val portalRoute = addColumn("portalRoute", "TEXT", PORTAL_ROUTE)

    override fun getNew(): BaseContract {
        return DtoUser()
    }

    fun getUserName() = userName
    fun getPassword() = password
    fun getId() = id
    fun getEnableNotification() = enableNotification
    fun getPortalRoute() = portalRoute
}
