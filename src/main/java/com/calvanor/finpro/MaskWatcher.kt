package com.calvanor.finpro

import android.text.Editable
import android.text.TextWatcher

/**
 * Adds the literal mask characters as the user types; '#' stands for a typed character. With
 * "####/##/##", "1234" becomes "1234/".
 */
class MaskWatcher(private val mask: String) : TextWatcher {
    companion object {
		fun buildCpf(): MaskWatcher {
			return MaskWatcher("####/##/##")
		}
    }

	private var isRunning: Boolean = false
	private var isDeleting: Boolean = false

	override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
		// Deletions skip masking so separators can be erased.
		isDeleting = count > after
	}

	override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
	}

	override fun afterTextChanged(s: Editable) {
		// isRunning stops the watcher reacting to its own edits.
		if (isRunning || isDeleting)
			return

		isRunning = true
		val editableText = s.length
		if (editableText < mask.length) {
			if (mask[editableText] != '#')
				s.append(mask[editableText])
			else if (editableText > 0 && mask[editableText - 1] != '#')
				// A character typed where a separator belongs gets the separator put before it:
				// "12345" becomes "1234/5".
				s.insert(editableText - 1, mask, editableText - 1, editableText)
		}

		isRunning = false
	}
}
