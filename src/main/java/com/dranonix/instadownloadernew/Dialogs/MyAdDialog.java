/*
 * Shows a promotional dialog with a button that opens an app store listing and a close icon. The
 * button stores true under "fb" through Utility.addToPref, opens the listing through a market URI,
 * and dismisses. If no app can handle the URI, a toast is shown instead. The close icon only
 * dismisses, and the dialog reports no result to its caller.
 */
package com.dranonix.instadownloadernew.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dranonix.instadownloadernew.R;
import com.dranonix.instadownloadernew.utils.Utility;

public class MyAdDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.ad_dialog, null);
        Button button = (Button) view.findViewById(R.id.downloadApp);
        ImageView imageView = (ImageView) view.findViewById(R.id.close_iv);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Written before the launch is tried, so the preference is set even when the store
                // cannot be opened.
                Utility.addToPref(getActivity(),"fb",true);
                // The market scheme is handled by an installed store app. Without one,
                // startActivity throws ActivityNotFoundException.
                Uri uri = Uri.parse("market://details?id=com.example.otherapp");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    getActivity().startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Couldn't launch the market", Toast.LENGTH_LONG).show();
                }
                // Runs whether or not the launch succeeded.
                dismiss();

            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        builder.setView(view);
        return builder.create();
    }

    /**
     * This override and onDismiss only call the base class, so closing the dialog does nothing
     * beyond the default.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
