package com.calvanor.finpro.models

/**
 * Any object that is sent to the server as the JSON body of a request.
 */
interface SendDTO
