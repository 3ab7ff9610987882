/*
 * Shows a dialog with an image's preview, title and scrollable description, read from an
 * InstagramImage passed in the arguments under "img". The download button hands the image URL and
 * "jpg" to the listener and then dismisses. A cancel, or any dismiss not caused by the download
 * button, reports onCancel to the listener once. Without a listener set through setListener, the
 * download button does nothing and no cancel is reported.
 */
package com.dranonix.instadownloadernew.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dranonix.instadownloadernew.R;
import com.dranonix.instadownloadernew.model.InstagramImage;

public class InstagramImgDialog extends DialogFragment{

    InstagramImage insta_img;
    OnUrlSelectedListener listener;
    /**
     * Set on download, or once a cancel is reported, so that the dismiss which follows does not
     * also report a cancel.
     */
    boolean imageChosen = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If the fragment was shown without arguments, getArguments() returns null and this line
        // throws.
        insta_img = (InstagramImage) getArguments().getSerializable("img");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.instagram_img_info_dialog, null);
        ImageView iv = (ImageView) view.findViewById(R.id.video_image_view);
        TextView title_tv = (TextView) view.findViewById(R.id.instagram_vid_title_tv);
        TextView desc_tv = (TextView) view.findViewById(R.id.instagram_vid_desc_tv);
        Button download_btn = (Button) view.findViewById(R.id.downloadButtonPanel);

        // The placeholder shows while the image loads and stays if the load fails.
        Picasso.with(getActivity())
                .load(Uri.parse(insta_img.getImage_url()))
                .placeholder(R.drawable.img_placeholder)
                .error(R.drawable.img_placeholder)
                .into(iv);
        title_tv.setText(insta_img.getTitle());
        desc_tv.setText(insta_img.getDescription());
        desc_tv.setMovementMethod(new ScrollingMovementMethod());
        download_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener the click is ignored and the dialog stays open.
                if(listener != null){
                    // Set before dismiss(), so the onDismiss that dismiss() triggers reports no
                    // cancel.
                    imageChosen = true;
                    listener.onUrlSelected(insta_img.getImage_url(),"jpg");
                    dismiss();
                }
            }
        });
        builder.setView(view);
        return builder.create();
    }

    public void setListener(OnUrlSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * For a cancel (back key or touch outside), this runs before onDismiss, so the flag set here
     * keeps onDismiss from reporting a second cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(listener != null && !imageChosen){
            listener.onCancel();
            imageChosen = true;
        }
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The flag is still false only when the dialog closes by a route other than the download
        // button or a cancel.
        if(listener != null && !imageChosen){
            listener.onCancel();
        }
        super.onDismiss(dialog);
    }

    /**
     * The image dialog calls onUrlSelected with the ext "jpg" on download, and onCancel on cancel
     * or dismiss.
     */
    public interface OnUrlSelectedListener{
        void onCancel();
        void onUrlSelected(String url);
        void onUrlSelected(String url, String ext);
    }
}
