/*
 * Each getter returns 0 below its unit's threshold and subtracts the larger units, taken from the
 * other getters, before truncating.
 */
package com.zenmevik.explorer

// Splits a duration given in milliseconds into its parts
object TimeFormat {
    fun getDays(ms: Double): Int = if (ms >= 86400000) (ms / 1000 / Math.pow(60.0, 2.0) / 24 % 24).toInt() else 0
    fun getHours(ms: Double): Int = if (ms >= 3600000) ((ms / 1000 / 3600 - getDays(ms) * 24) % 60).toInt() else 0
    fun getMinutes(ms: Double): Int = if (ms >= 60000) ((ms / 1000 / 60 - getHours(ms) * 60) % 60).toInt() else 0
    /**
     * For 3723000 ms, hours is 1, minutes is 62.05 - 60, which truncates to 2, and seconds is 3723
     * - 120 - 3600 = 3.
     */
    fun getSeconds(ms: Double): Int = if (ms >= 1000) ((ms / 1000 - getMinutes(ms) * 60 - getHours(ms) * 3600) % 60).toInt() else 0
}
