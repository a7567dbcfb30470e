/*
 * Gives every subclass a title-less full-screen dialog style, a dialog title from getTitle() and a
 * status-bar colour from getStatusColor(), both overridable, plus helpers that reach the hosting
 * MainActivity.
 */
package com.obnomex.epaper.base;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;

/**
 * Base of the app's full-screen dialogs: a title and the status bar colour.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the style is in place before onCreateDialog builds the dialog.
        setStyle(STYLE_NO_TITLE, R.style.FullscreenDialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getTitle());
        Window window = dialog.getWindow();
        // getWindow() may return null, so the colour is applied only when a window exists.
        if (window != null)
            window.setStatusBarColor(ContextCompat.getColor(requireContext(), getStatusColor()));
        return dialog;
    }

    protected String getTitle() {
        return null;
    }

    /** the colour resource of the status bar */
    public int getStatusColor() {
        return R.color.colorPrimary;
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Once the fragment is detached, getActivity() is null and the runnable is silently dropped.
     */
    public void runOnUiThread(Runnable runnable) {
        if (getActivity() != null)
            getActivity().runOnUiThread(runnable);
    }
}
