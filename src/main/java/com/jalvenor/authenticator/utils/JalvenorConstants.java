/*
 * Holds one public string constant, MPIN_SCREEN_TYPE_NAME, shared across the app.
 */
package com.jalvenor.authenticator.utils;

public class JalvenorConstants {
    public static final String MPIN_SCREEN_TYPE_NAME = "com.jalvenor.mobileapp.mpinScreenType";
}
