/*
 * Carries up to three request ids, each defaulting to an empty string.
 */
package com.calvanor.finpro.models

class ServerRequest : SendDTO {
    var requestId: String = ""
    var requestId2: String = ""
    var requestId3: String = ""
}
