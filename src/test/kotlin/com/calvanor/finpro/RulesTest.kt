/*
 * Checks the app's top-level formatting and parsing functions, ReportHelper's header parsing and
 * MaskWatcher directly under Robolectric, without the portal server. Each test states its rules
 * through examples: amount rounding and lakh grouping, quantity decimals, conversion between
 * day-first and year-first dates, and slash insertion as digits are typed one at a time.
 */
package com.calvanor.finpro

import android.widget.EditText
import com.calvanor.finpro.models.ReportHelper
import com.calvanor.finpro.models.ReportItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules the jobs rest on: amounts, quantities and dates as the screens show and send them,
 * report header alignment and the cheque date mask.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun amountsRoundToPaiseAndGroupInLakhs() {
        assertEquals("12,34,567.46", formatAmount(1234567.456))
        assertEquals("1,000.00", formatAmount(999.999))
        assertEquals("0.00", formatAmount(0.0))
        assertEquals(1234.5, toDouble(" 1,234.5 "), 0.0)
    }

    @Test
    fun quantitiesShowTheDecimalsTheirFormatAsks() {
        // Without a format, a quantity shows three decimals, or none when whole. With a sample, it
        // takes that sample's decimals: 35.5 gives one, 12 gives none.
        assertEquals("1,500", formatQty(1500.0))
        assertEquals("2.250", formatQty(2.25))
        assertEquals("2.2", formatQty(2.25, "35.5"))
        assertEquals("3", formatQty(3.0, "12"))
    }

    @Test
    fun datesTurnBetweenShownAndSentForms() {
        // Day-first and year-first forms swap both ways, dashes included; an unread form such as
        // dotted text gives empty text.
        assertEquals("2026/12/16", formatDateToSend("16/12/2026"))
        assertEquals("16/12/2026", formatDateToShow("2026/12/16"))
        assertEquals("16/12/2026", formatDateToSend("2026-12-16"))
        assertEquals("", formatDateToSend("16.12.2026"))
        assertEquals("", formatDateToShow(""))
    }

    @Test
    fun headerCaptionsLoseTheirPrefixAndSetAlignment() {
        val helper = ReportHelper()
        // A prefix before '|' sets right alignment for R and left for L, and is stripped. "R:" has
        // no bar, so it stays as is and sets nothing.
        val header = ReportItem().apply { data1 = "L|Name"; data2 = "R|Amount"; data3 = "R:" }
        helper.processData(header)
        assertEquals("Name", header.data1)
        assertEquals("Amount", helper.getColumnHeader(1))
        assertEquals("R:", header.data3)
        assertFalse(helper.data1RightAlignment)
        assertTrue(helper.data2RightAlignment)
        assertFalse(helper.data3RightAlignment)
    }

    @Test
    fun chequeDateMaskAddsTheSlashes() {
        val date = EditText(RuntimeEnvironment.getApplication())
        // Appending one character at a time lets the watcher insert the mask's slashes after the
        // fourth and sixth digits.
        date.addTextChangedListener(MaskWatcher("####/##/##"))
        "20261216".forEach { date.append(it.toString()) }
        assertEquals("2026/12/16", date.text.toString())
    }
}
