/*
 * Lists three MPIN screen types: configure, confirm and enter.
 */
package com.jalvenor.authenticator.utils;

public enum MobilePINScreenType {
    CONFIGURE_MPIN,
    CONFIRM_MPIN,
    ENTER_MPIN
}
