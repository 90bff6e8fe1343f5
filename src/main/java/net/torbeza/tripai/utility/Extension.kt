/*
 * Collects small helpers: resource text lookup, dp/px conversion by the system display density,
 * great-circle distance, and mapping a language code to a Locale and applying it to a Context. It
 * also packs several small ints into one Int or Long key. checkLocale reads
 * MetroDataStorage.langType and calls updateLocale only when the current locale differs.
 */
package net.torbeza.tripai.utility

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build

import java.util.Locale
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sqrt

import net.torbeza.tripai.struct.MetroDataStorage

fun Int.toText(context: Context): CharSequence {
    return context.getText(this)
}

/**
 * Inverts groupIntPair: 3 * 46340 + 7 = 139027 gives 3 here and 7 from getSecondInPair, valid
 * while second is in 0 until 46340.
 */
fun Int.getFirstInPair(): Int {
    return this / 46340
}

fun Int.getSecondInPair(): Int {
    return this % 46340
}

/**
 * Truncates toward zero, so at density 2.0 the value 15 becomes 7.
 */
fun Int.toDp(): Int {
    return (this / Resources.getSystem().displayMetrics.density).toInt()
}

fun Int.toPx(): Int {
    return (this * Resources.getSystem().displayMetrics.density).toInt()
}

// Haversine distance in kilometres
fun distanceFromLatLon(lat1: Float, lon1: Float, lat2: Float, lon2: Float): Double {

    // (1 - cos x) / 2 equals sin²(x / 2), and PI / 180 converts degrees to radians.
    return 2 * 6371 * asin(
        sqrt(
            (1 - cos((lat2 - lat1) * PI / 180)) / 2 +
                    cos(lat1 * PI / 180) * cos(lat2 * PI / 180) *
                    (1 - cos((lon2 - lon1) * PI / 180)) / 2
        )
    )
}

fun Int.toLocale(): Locale {
    // Code 4 and any unlisted value fall back to Locale.US.
    return when (this) {
        1 -> {
            Locale.KOREAN
        }
        2 -> {
            Locale.SIMPLIFIED_CHINESE
        }
        3 -> {
            Locale.TRADITIONAL_CHINESE
        }
        5 -> {
            Locale.JAPANESE
        }
        else -> {
            Locale.US
        }
    }
}

private fun Context.updateLocale() {
    val config = Configuration()
    val locale = MetroDataStorage.langType.toLocale()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        config.setLocale(locale)
    } else {
        @Suppress("DEPRECATION")
        config.locale = locale
    }
    this.resources.updateConfiguration(config, resources.displayMetrics)
}

fun Context.checkLocale() {
    if (resources.configuration.locale !=
        MetroDataStorage.langType.toLocale()) updateLocale()
}

inline fun groupIntPair(first: Int, second: Int) = first * 46340 + second

inline fun groupIntTriple(first: Int, second: Int, third: Int) = first * 1290 * 1290 + second * 1290 + third

/**
 * Puts the smaller value in the high part, so argument order doesn't matter: (2, 5) and (5, 2)
 * both give 92685.
 */
inline fun groupIntAscendingPair(first: Int, second: Int) =
    if (first < second) first * 46340 + second
    else first + second * 46340

inline fun groupIntQuadruple(first: Int, second: Int, third: Int, fourth: Int) =
    first * 215 * 215 * 215 + second * 215 * 215 + third * 215 + fourth

/**
 * The Long literals make the whole sum use 64-bit arithmetic.
 */
inline fun groupLongTriple(first: Int, second: Int, third: Int) =
    first * 46340L * 46340L + second * 46340L + third
