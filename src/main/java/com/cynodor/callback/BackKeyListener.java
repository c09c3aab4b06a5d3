/*
 * Makes a dialog ignore the BACK key by reporting that key as consumed; every other key goes on to
 * the dialog's own handling.
 */
package com.cynodor.callback;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Key listener of the loading dialogs: swallows BACK, so a dialog shown while a request runs
 * stays until the request ends and the screen dismisses it.
 */
public class BackKeyListener implements DialogInterface.OnKeyListener {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // True for BACK consumes both its down and up events, so the dialog's cancel never runs.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
