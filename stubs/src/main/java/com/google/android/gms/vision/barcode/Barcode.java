/*
 * Stand-in for Google Play services Mobile Vision's Barcode (no registry serves it): a barcode read
 * from a camera frame, with its decoded text.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
