/*
 * Shows a scrolling text panel filled from a raw text resource. The layout is inflated and the
 * text view is set up to scroll by itself and to keep its parent from taking its touches. The
 * resource bytes are then decoded into the view's text.
 */
package com.jalvenor.authenticator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_about, container, false);
        final TextView aboutTextView = viewGroup.findViewById(R.id.aboutTextView);
        aboutTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Upon touching of Scrollview, ScrollView will take touch functionality
                aboutTextView.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the touch to the text view itself, so its own scrolling
                // still works after the parent has been told not to intercept.
                return false;
            }
        });
        aboutTextView.setMovementMethod(new ScrollingMovementMethod());
        try (InputStream inputStream = getResources().openRawResource(R.raw.info_about)) {
            // The buffer is sized from available(). On any exception the stack trace is printed
            // and the view is returned with no text.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            // The bytes are decoded with the platform's default charset.
            aboutTextView.setText(new String(buffer));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return viewGroup;
    }

}
