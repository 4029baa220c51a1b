/*
 * Stand-in for the Mobile Vision barcode reader's BarcodeGraphic: the outline drawn over a barcode
 * found in the camera preview. Nothing is drawn here: the camera is a device this stand-in has not.
 */
package com.google.android.gms.samples.vision.barcodereader;

public class BarcodeGraphic {
}
