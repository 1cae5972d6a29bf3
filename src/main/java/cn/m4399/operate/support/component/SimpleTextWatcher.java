/*
 * Gives the before-change and on-change callbacks empty bodies, so a subclass only writes the
 * abstract afterTextChanged.
 */
package cn.m4399.operate.support.component;

import android.text.TextWatcher;

/**
 * A TextWatcher where only afterTextChanged needs writing.
 */
public abstract class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
