/*
 * Formats cent amounts as currency using the cloud-configured currency code and language. Both
 * public functions build a fresh formatter through fmtr, and on any formatter error they fall back
 * to a plain dollar string.
 */
package com.peltelix.app.util

import com.peltelix.app.cloud.Cloud
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** Cents -> locale currency string. */
internal object Money {

    /** `$1.50`, `$0.00`. */
    fun fmt(cents: Int): String = try {
        // Dividing by 100.0 keeps the fraction, so 150 becomes 1.5 and shows as $1.50 for USD.
        fmtr().format(cents / 100.0)
    } catch (_: Exception) {
        "$" + String.format("%.2f", cents / 100.0)
    }

    /** Compact money when it's exactly whole: `$5` not `$5.00`, `$5.50` unchanged. */
    fun short(cents: Int): String =
        if (cents % 100 == 0) {
            try {
                // Integer division is exact here because cents % 100 == 0, so 500 gives 5, shown
                // as $5.
                val f = fmtr(); f.maximumFractionDigits = 0; f.format(cents / 100)
            } catch (_: Exception) { "$" + cents / 100 }
        } else fmt(cents)

    private fun fmtr(): NumberFormat {
        // ISO 4217 code from Cloud.currency() -> a fixed symbol, used instead of the platform's.
        val code = Cloud.currency()
        val f = NumberFormat.getCurrencyInstance(locale())
        // An unknown code throws here, and fmt and short catch it and use the dollar fallback.
        f.currency = Currency.getInstance(code)
        // Codes outside this list use the symbol Currency reports for Locale.US.
        val symbol = when (code) {
            "USD", "AUD", "CAD", "HKD", "SGD", "NZD", "MXN" -> "$"
            "EUR" -> "€"
            "GBP" -> "£"
            "JPY", "CNY" -> "¥"
            "KRW" -> "₩"
            "INR" -> "₹"
            else -> f.currency.getSymbol(Locale.US)
        }
        (f as? DecimalFormat)?.let { df ->
            df.decimalFormatSymbols = df.decimalFormatSymbols.apply { currencySymbol = symbol }
        }
        return f
    }

    /** Locale from the cloud-configured language; en-AU unless it is German or Chinese. */
    private fun locale(): Locale = try {
        when (Cloud.lang()) {
            "zh" -> Locale.SIMPLIFIED_CHINESE
            "de" -> Locale.GERMANY
            else -> Locale("en", "AU")
        }
    } catch (_: Throwable) { Locale("en", "AU") }
}
