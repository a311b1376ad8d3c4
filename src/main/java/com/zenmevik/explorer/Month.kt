/*
 * Lists the twelve months in calendar order, so January has ordinal 0.
 */
package com.zenmevik.explorer

enum class Month {
    January,
    February,
    March,
    April,
    May,
    June,
    Jule,
    August,
    September,
    October,
    November,
    December
}
