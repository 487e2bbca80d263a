// Stand-in for the SearchableSpinner library, which no registry here serves: a plain Spinner that
// layouts can name. The app uses only what Spinner itself offers (adapter, selection, listener).
package com.toptoche.searchablespinnerlibrary

import android.content.Context
import android.util.AttributeSet
import android.widget.Spinner

class SearchableSpinner(context: Context, attrs: AttributeSet?) : Spinner(context, attrs)
