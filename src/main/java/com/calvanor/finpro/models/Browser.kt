/*
 * An activity that only runs the base creation step and sets no content view.
 */
package com.calvanor.finpro.models

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class Browser :AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
