package com.tapsdk.tapad;

/** The price a win notice carries: the bid's price in the reply's unit (whole cents), rounded. */
public final class AssetBundle {
    public static String formatPrice(String price) {
        return String.valueOf(Math.round(Double.parseDouble(price.trim())));
    }
}
