/*
 * Holds the initial and party strings sent with a report request.
 */
package com.calvanor.finpro.models

class DtoReport : SendDTO {
    var initial: String = ""
    var party: String = ""
}
