/*
 * Report option with blank label and id that always reports itself empty and gives an empty value.
 */
package com.calvanor.finpro.models

internal class NoMatch : IRptOption("", "") {
    override fun getClone(): IRptOption {

        return NoMatch()

    }

    override fun getValue(): String {
        return ""
    }

    override fun isEmpty(): Boolean {
        return true
    }
}
