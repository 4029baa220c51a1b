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

public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_help, container, false);
        final TextView helpTextView = viewGroup.findViewById(R.id.helpTextView);
        helpTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Upon touching of Scrollview, ScrollView will take touch functionality
                helpTextView.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the touch to the text view, so its own scrolling still
                // works.
                return false;
            }
        });
        helpTextView.setMovementMethod(new ScrollingMovementMethod());
        try (InputStream inputStream = getResources().openRawResource(R.raw.info_help)) {
            // The buffer is sized from available(). On any exception only the stack trace is
            // printed and the view keeps no text.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            // The bytes are decoded with the platform's default charset.
            helpTextView.setText(new String(buffer));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return viewGroup;
    }

}
