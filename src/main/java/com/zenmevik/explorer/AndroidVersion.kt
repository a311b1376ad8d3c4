/*
 * Lists the Android releases as constants, each with a readable label that getDescription returns
 * because the field is private. They run in release order, so ordinal plus one matches the
 * platform API level: Cupcake has ordinal 2 and API level 3, and R has ordinal 29 and API level
 * 30.
 */
package com.zenmevik.explorer

enum class AndroidVersion(private val description: String) {
    One("Android 1.0"),
    Two("Android 1.1"),
    Cupcake("Android 1.5 (Cupcake)"),
    Donut("Android 1.6 (Donut)"),
    Eclair("Android 2.0 (Eclair)"),
    EclairSix("Android 2.0.1 (Eclair)"),
    EclairSeven("Android 2.1 (Eclair)"),
    Froyo("Android 2.2.x (Froyo)"),
    Gingerbread("Android 2.3-2.3.2 (Gingerbread)"),
    GingerbreadTen("Android 2.3.3-2.3.7 (Gingerbread)"),
    Honeycomb("Android 3.0 (Honeycomb)"),
    Honeycomb12("Android 3.1 (Honeycomb)"),
    Honeycomb13("Android 3.2.x (Honeycomb)"),
    IceCreamSandwich("Android 4.0.1-4.0.2 (Ice Cream Sandwich)"),
    IceCreamSandwich15("Android 4.0.3-4.0.4 (Ice Cream Sandwich)"),
    JellyBean("Android 4.1.x (Jelly Bean)"),
    JellyBean17("Android 4.2.x (Jelly Bean)"),
    JellyBean18("Android 4.3.x (Jelly Bean)"),
    KitKat("Android 4.4-4.4.4 (KitKat)"),
    KitKatWear("Android 4.4W (KitKat"),
    Lollipop("Android 5.0 (Lollipop)"),
    Lollipop22("Android 5.1 (Lollipop)"),
    Marshmallow("Android 6.0 (Marshmallow"),
    Nougat("Android 7.0 (Nougat)"),
    Nougat25("Android 7.1 (Nougat"),
    Oreo("Android 8.0.0 (Oreo)"),
    Oreo27("Android 8.1.0 (Oreo)"),
    Pie("Android 9 (Pie)"),
    Q("Android 10 (Q)"),
    R("Android 11 (R)");

    /**
     * Gives the constant's label; for example, Froyo returns "Android 2.2.x (Froyo)".
     */
    fun getDescription() = description
}
