/*
 * Holds the bundle key under which fragments pass a shaver address string.
 */
package com.lanvalio.bic.panelist.model;

public final class BundleKeys {
    //for fragment bundle
    public static final String SHAVER_ADDRESS_KEY = "com.lanvalio.bic.shaver.address";
}
