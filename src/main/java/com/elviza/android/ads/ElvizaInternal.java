/*
 * Holds two static package-wide flags in a class that cannot be instantiated.
 */
package com.elviza.android.ads;

class ElvizaInternal {
    static boolean enabled = true;
    static boolean debug = false;

    private ElvizaInternal() { }
}
