/*
 * Holds two constant lists of in-app donation product identifiers. extendedSkus repeats skus in
 * the same order and appends one more entry.
 */
package com.galverix.lockrotationp.support;

public class DonationSkus {

    /**
     * final fixes only the array reference, so the elements themselves can still be overwritten by
     * any caller.
     */
    public static final String[] skus = new String[]{
            "com.galverix.lockrotation.donate.fifty_dolar",
            "com.galverix.lockrotation.donate.twenty_dolar",
            "com.galverix.lockrotation.donate.ten_dolar",
            "com.galverix.lockrotation.donate.five_dolar"
    };

    public static final String[] extendedSkus = new String[]{
            "com.galverix.lockrotation.donate.fifty_dolar",
            "com.galverix.lockrotation.donate.twenty_dolar",
            "com.galverix.lockrotation.donate.ten_dolar",
            "com.galverix.lockrotation.donate.five_dolar",
            "com.galverix.lockrotation.donate.two_dolar"
    };

}
