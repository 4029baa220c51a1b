/*
 * Three notification types, each carrying a fixed string in strVal.
 */
package com.jalvenor.authenticator;

public enum NotifType {
    TYPE_1("1"),
    TYPE_2("2"),
    TYPE_3("3");

    public String strVal;

    NotifType(String str) {
        this.strVal = str;
    }
}
