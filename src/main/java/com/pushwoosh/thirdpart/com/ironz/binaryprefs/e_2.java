package com.pushwoosh.thirdpart.com.ironz.binaryprefs;

/**
 * The binary-preferences store that PreferencesMigrator copies into; its caller hands it in.
 */
public interface e_2 {
    /**
     * Opens an editor on the store.
     */
    f_2 a();
}
