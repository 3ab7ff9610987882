package com.dranonix.instadownloadernew.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dranonix.instadownloadernew.R;

/**
 * An indeterminate spinner with a short loading text, shown while a post is fetched.
 */
public class ProgressDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_dialog, null);
        builder.setView(view);
        setCancelable(false);
        return builder.create();
    }
}
