/*
 * Shows a video's thumbnail, title, scrollable description, extension and a fixed quality label,
 * read from an InstagramVideo passed in the arguments under "video". On creation it starts a
 * getSizeTask, whose HEAD request fills the size label on the UI thread through the dialog's size
 * field. The view button opens VideoPlayer on the video URL with type "view". The download button
 * hands the URL and extension to the listener and dismisses. A cancel, or a dismiss without
 * download, reports onCancel once.
 */
package com.dranonix.instadownloadernew.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dranonix.instadownloadernew.R;
import com.dranonix.instadownloadernew.VideoPlayer;
import com.dranonix.instadownloadernew.model.InstagramVideo;
import com.dranonix.instadownloadernew.utils.Utility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class InstagramVidDialog extends DialogFragment{

    InstagramVideo insta_video;
    OnUrlSelectedListener listener;
    /**
     * Kept as a field so that getSizeTask can write the fetched size to it after onCreateDialog
     * returns.
     */
    TextView size;
    /**
     * Set on download, or once a cancel is reported, so that the dismiss which follows does not
     * also report a cancel.
     */
    boolean videoChosen = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If the fragment was shown without arguments, getArguments() returns null and this line
        // throws.
        insta_video = (InstagramVideo) getArguments().getSerializable("video");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.instagram_vid_info_dialog, null);
        ImageView iv = (ImageView) view.findViewById(R.id.video_image_view);
        TextView title_tv = (TextView) view.findViewById(R.id.instagram_vid_title_tv);
        TextView desc_tv = (TextView) view.findViewById(R.id.instagram_vid_desc_tv);
        TextView type = (TextView) view.findViewById(R.id.ext_tv);
        size = (TextView) view.findViewById(R.id.size_tv);
        TextView quality = (TextView) view.findViewById(R.id.quality_tv);
        Button download_btn = (Button) view.findViewById(R.id.download_btn);
        Button view_btn = (Button) view.findViewById(R.id.view_btn);

        view_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), VideoPlayer.class);
                intent.putExtra("uri",insta_video.getUrl());
                intent.putExtra("type","view");
                startActivity(intent);
            }
        });
        Picasso.with(getActivity())
                .load(Uri.parse(insta_video.getImage_url()))
                .into(iv);
        title_tv.setText(insta_video.getTitle());
        desc_tv.setText(insta_video.getDescription());
        desc_tv.setMovementMethod(new ScrollingMovementMethod());
        type.setText(insta_video.getExt());
        // Stays as "..." until the size request finishes, and stays for good if the URL cannot be
        // parsed.
        size.setText("...");
        try {
            new getSizeTask().execute(new URL(insta_video.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // The label is fixed text and is not read from the video.
        quality.setText("medium");
        download_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    // Set before dismiss(), so the onDismiss it triggers reports no cancel.
                    videoChosen = true;
                    listener.onUrlSelected(insta_video.getUrl(),insta_video.getExt());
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
     * For a cancel, this runs before onDismiss, so the flag set here keeps onDismiss from
     * reporting a second cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(listener != null && !videoChosen){
            listener.onCancel();
            videoChosen = true;
        }
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(listener != null && !videoChosen){
            listener.onCancel();
        }
        super.onDismiss(dialog);
    }

    public interface OnUrlSelectedListener{
        void onCancel();
        void onUrlSelected(String url);
        void onUrlSelected(String url, String ext);
    }

    /**
     * An inner, non-static class, so onPostExecute can reach the dialog's size field.
     */
    class getSizeTask extends AsyncTask<URL, Void, Integer> {


        @Override
        protected Integer doInBackground(URL... params) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) params[0].openConnection();
                // HEAD asks for the headers only, so the length is learned without downloading the
                // video.
                conn.setRequestMethod("HEAD");
                conn.getInputStream();
                // Gives -1 when the server sends no length. An IOException also gives -1.
                return conn.getContentLength();
            } catch (IOException e) {
                return -1;
            } finally {
                conn.disconnect();
            }
        }
        @Override
        protected void onPostExecute(Integer integer) {
            if (size != null) {
                // A length of 0 or -1 gives the fixed text, and a positive length is formatted by
                // Utility.getStringByteSize.
                size.setText(integer > 0 ? Utility.getStringByteSize(integer) : "unkown size");
            }
        }
    }
}
