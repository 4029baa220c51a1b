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

public class ThirdPartyFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final ViewGroup myFragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_third_party, container, false);

        final TextView tpTextView =  myFragmentView.findViewById(R.id.tpTextView);

        tpTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Disallow the touch request for parent scroll on touch of child view
                // This prevents the parent scroll when scrolling the child in the correct direction
                tpTextView.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        tpTextView.setMovementMethod(new ScrollingMovementMethod()); // Make the view scrollable

        // Read the raw text resource into a byte buffer and show it

        try (InputStream is = getResources().openRawResource(R.raw.info_tparty)) {
            int size = is.available();

            //Initialize buffer to store binary raw input stream
            byte[] buffer = new byte[size];

            is.read(buffer); // reads whatever is in your text file

            String str = new String(buffer); // buffer is now a string
            tpTextView.setText(str); // place string in your TextView

        }catch(Exception e){
            e.printStackTrace();
        }

        return myFragmentView;
    }
}
