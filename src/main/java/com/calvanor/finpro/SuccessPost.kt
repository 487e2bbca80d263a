package com.calvanor.finpro

/**
 * Called by Hitter once the server accepts a post.
 */
interface SuccessPost {
    fun succeeded()
}
