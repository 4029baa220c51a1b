/*
 * Stand-in for com.goodiebag:pinview's Pinview (no registry serves it): a PIN entry field of four
 * digits that tells its listener when the last digit has been entered.
 */
package com.goodiebag.pinview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

public class Pinview extends EditText {

    public interface PinViewEventListener {
        void onDataEntered(Pinview pinview, boolean fromUser);
    }

    /**
     * The PIN length is fixed at four here, and this stub is a single EditText, whereas the
     * library's Pinview is a row of separate digit boxes whose count comes from the pinLength
     * attribute.
     */
    private static final int PIN_LENGTH = 4;
    private PinViewEventListener listener;
    private boolean settingValue;

    public Pinview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
        setEms(PIN_LENGTH);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == PIN_LENGTH && listener != null)
                    listener.onDataEntered(Pinview.this, !settingValue);
            }
        });
    }

    public String getValue() {
        return getText().toString();
    }

    public void setValue(String value) {
        settingValue = true;
        setText(value);
        settingValue = false;
    }

    /** Masks the digits when true. */
    public void setPassword(boolean password) {
        setTransformationMethod(password ? PasswordTransformationMethod.getInstance() : null);
    }

    public void setPinViewEventListener(PinViewEventListener listener) {
        this.listener = listener;
    }
}
