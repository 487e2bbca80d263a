/*
 * Adds the mask's fixed characters as the user types, such as the slashes of "####/##/##".
 * Deletions are left alone, and isRunning stops its own edits from triggering it again.
 */
package com.calvanor.finpro

import android.text.Editable
import android.text.TextWatcher

class MaskWatcher(private val mask: String) : TextWatcher {
    companion object {
		fun buildDateMask(): MaskWatcher {
			return MaskWatcher("####/##/##")
		}
    }

	private var isRunning: Boolean = false
	private var isDeleting: Boolean = false

	override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
		isDeleting = count > after
	}

	override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
	}

	override fun afterTextChanged(s: Editable) {
		if (isRunning || isDeleting)
			return

		isRunning = true
		val length = s.length
		if (length < mask.length) {
			// For example, "20245" has length 5 and mask[4] is "/", so "/" goes in before the last
			// digit, giving "2024/5".
			if (mask[length] != '#')
				s.append(mask[length])
			else if (length > 0 && mask[length - 1] != '#')
				s.insert(length - 1, mask, length - 1, length)
		}

		isRunning = false
	}
}
