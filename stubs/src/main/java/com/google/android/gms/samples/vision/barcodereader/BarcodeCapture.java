/*
 * Stand-in for the mobile-vision-barcode-scanner library's BarcodeCapture fragment (no registry
 * serves it). The camera is a device: the fragment shows a plain placeholder where the preview
 * would be, and each camera frame is handed to onCameraFrame as a Bitmap. It decodes the QR code
 * in the frame with ZXing and hands the text to the retriever.
 */
package com.google.android.gms.samples.vision.barcodereader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever;

public class BarcodeCapture extends Fragment {

    private BarcodeRetriever retriever;

    public void setRetrieval(BarcodeRetriever retriever) {
        this.retriever = retriever;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView preview = new TextView(getActivity());
        preview.setBackgroundColor(Color.BLACK);
        preview.setTextColor(Color.WHITE);
        preview.setGravity(Gravity.CENTER);
        preview.setText("Camera");
        return preview;
    }

    /** One frame from the camera: its QR code goes to onRetrieved, no code to onRetrievedFailed. */
    public void onCameraFrame(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            String text = new QRCodeReader()
                    .decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))))
                    .getText();
            retriever.onRetrieved(new Barcode(text));
        } catch (ReaderException e) {
            retriever.onRetrievedFailed("No barcode found in the frame");
        }
    }
}
