/*
 * Holds only a log tag string and declares no methods.
 */
package com.jalvenor.authenticator;

public class JalvenorFirebaseInstanceIdService {

    private String TAG = "com.jalvenor.mobileapp.JalvenorFirebaseInstanceIdService";

} // public class JalvenorFirebaseInstanceIdService {
