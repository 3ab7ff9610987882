/*
 * Shows a post's thumbnail and scrollable caption above a list of its media items, read from an
 * InstaPost passed in the arguments under "post". Each row shows an item's type, thumbnail and a
 * checkbox, plus a size that a getSizeTask fills from a HEAD request. Checkbox changes are written
 * into the Media objects, and the download button reads those flags to require at least one
 * checked item. It then hands the listener the first item's URL and extension together with the
 * whole post, and dismisses. When the first item is a video, the view button and the thumbnail
 * overlay open VideoPlayer on it. A cancel, or a dismiss without download, reports onCancel once.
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
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.dranonix.instadownloadernew.R;
import com.dranonix.instadownloadernew.VideoPlayer;
import com.dranonix.instadownloadernew.model.InstaPost;
import com.dranonix.instadownloadernew.model.Media;
import com.dranonix.instadownloadernew.utils.Utility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class InstagramPostDialog extends DialogFragment {

    InstaPost instaPost;
    OnUrlSelectedListener listener;
    RecyclerView recyclerView;
    TextView size;
    /**
     * Set on download, or once a cancel is reported, so that the dismiss which follows does not
     * also report a cancel.
     */
    boolean mediaChosen = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        instaPost = (InstaPost) getArguments().getSerializable("post");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.instagram_post_info_dialog, null);
        // This local variable, not the field of the same name, holds the list.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.media_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false));
        // The adapter writes check state into the Media objects of the list it is given and marks
        // the first one checked. The post must have at least one media item.
        final MediaAdapter mediaAdapter = new MediaAdapter(instaPost.getMedia());
        recyclerView.setAdapter(mediaAdapter);
        final ImageView iv = (ImageView) view.findViewById(R.id.thumb_image_view);
        ImageView overlay = (ImageView) view.findViewById(R.id.overlay);
        TextView caption = (TextView) view.findViewById(R.id.caption);
        Button download_btn = (Button) view.findViewById(R.id.download_btn);
        Button view_btn = (Button) view.findViewById(R.id.view_btn);

        // Only the first item decides whether the post is treated as a video. For example, a post
        // whose items are [image, video] hides the view button and overlay.
        if (instaPost.getMedia().get(0).getType().equals("video")) {
            view_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), VideoPlayer.class);
                    intent.putExtra("uri", instaPost.getMedia().get(0).getSrc());
                    intent.putExtra("type", "view");
                    startActivity(intent);
                }
            });
            // The overlay on the thumbnail does the same as the view button: it plays the first
            // item's source.
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), VideoPlayer.class);
                    intent.putExtra("uri", instaPost.getMedia().get(0).getSrc());
                    intent.putExtra("type", "view");
                    startActivity(intent);
                }
            });
            view_btn.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the overlay's space in the layout, while GONE removes the view
            // button from it.
            overlay.setVisibility(View.INVISIBLE);
            view_btn.setVisibility(View.GONE);
        }
        // No placeholder is set, so the thumbnail stays blank until the load succeeds.
        Picasso.with(getActivity())
                .load(Uri.parse(instaPost.getThumb()))
                .into(iv);
        caption.setText(instaPost.getCaption());
        caption.setMovementMethod(new ScrollingMovementMethod());

        download_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // At least one item must be checked. The first item starts checked, so this
                    // passes unless the user has unchecked everything.
                    if(isAnyMediaSelected(instaPost)) {
                        mediaChosen = true;
                        // The URL and extension always come from the first item, whichever items
                        // are checked: "mp4" for a video, "jpg" otherwise. The post goes along
                        // with them and carries each item's checked flag.
                        listener.onUrlSelected(instaPost.getMedia().get(0).getSrc(), (instaPost.getMedia().get(0).getType().equals("video") ? "mp4" : "jpg"), instaPost);
                        dismiss();
                    } else {
                        // The dialog stays open, so the user can check an item and press download
                        // again.
                        Toast.makeText(getActivity(), R.string.must_select,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        Utility.setFont(getActivity(), (ViewGroup) view);
        builder.setView(view);
        return builder.create();
    }

    /**
     * Stops at the first checked item. An empty media list returns false.
     */
    private boolean isAnyMediaSelected(InstaPost instaPost) {
        boolean result = false;
        for(Media m : instaPost.getMedia()){
            if(m.isChecked()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void setListener(OnUrlSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null && !mediaChosen) {
            listener.onCancel();
            mediaChosen = true;
        }
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null && !mediaChosen) {
            listener.onCancel();
        }
        super.onDismiss(dialog);
    }

    public interface OnUrlSelectedListener {
        void onCancel();

        void onUrlSelected(String url);

        void onUrlSelected(String url, String ext);

        void onUrlSelected(String url, String ext, InstaPost post);
    }

    private class MediaAdapter extends RecyclerView.Adapter {
        ArrayList<Media> media;

        /**
         * Keeps the list it is given, so onCheckedChanged updates the same Media objects that the
         * download check reads.
         */
        public MediaAdapter(ArrayList<Media> media) {
            this.media = media;
            // Only the first item starts checked.
            media.get(0).setChecked(true);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Inflating with the parent and false gives the row its layout params without
            // attaching it, which RecyclerView does itself.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.media_list_item, viewGroup, false);
            Utility.setFont(getActivity(), (ViewGroup) view);
            return new MediaViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int i) {
            ((MediaViewHolder) viewHolder).type.setText(media.get(i).getType());
            // centerInside scales the thumbnail to fit inside 300 by 200 pixels without cropping.
            Picasso.with(getActivity())
                    .load(Uri.parse(media.get(i).getThumb()))
                    .resize(300, 200)
                    .centerInside()
                    .into(((MediaViewHolder) viewHolder).thumb);
            if (media.get(i).getType().equals("video")) {
                ((MediaViewHolder) viewHolder).overlay.setVisibility(View.VISIBLE);
                ((MediaViewHolder) viewHolder).overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), VideoPlayer.class);
                        // The position is read when the overlay is clicked, not when the row is
                        // bound, so a recycled row plays the item it shows.
                        intent.putExtra("uri", instaPost.getMedia().get(((MediaViewHolder) viewHolder).getAdapterPosition()).getSrc());
                        intent.putExtra("type", "view");
                        startActivity(intent);
                    }
                });
            } else {
                ((MediaViewHolder) viewHolder).overlay.setVisibility(View.INVISIBLE);
            }

            ((MediaViewHolder) viewHolder).size.setText("...");
            ((MediaViewHolder) viewHolder).size.setTag(i);
            // The row shows its item's stored state. The listener of the row's earlier item is
            // removed first, so that showing the state writes nothing back.
            ((MediaViewHolder) viewHolder).checkBox.setOnCheckedChangeListener(null);
            ((MediaViewHolder) viewHolder).checkBox.setChecked(media.get(i).isChecked());
            ((MediaViewHolder) viewHolder).checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Uses the position at click time, because the row may have been rebound since
                    // this listener was created.
                    media.get(viewHolder.getAdapterPosition()).setChecked(b);
                }
            });
            try {
                // Each bind starts a new request, so a row that scrolls back into view fetches its
                // size again. A malformed URL leaves "..." in place.
                new getSizeTask().execute(new URL(media.get(i).getSrc()), ((MediaViewHolder) viewHolder).size, i);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return media.size();
        }
    }

    /**
     * Fetches a content length with a HEAD request. Arguments: [0] is the URL, [1] is the
     * TextView to fill and [2] the item's position. The view is kept so that onPostExecute, which
     * runs on the UI thread, can write to it while its row still shows that item.
     */
    class getSizeTask extends AsyncTask<Object, Void, Integer> {

        /**
         * Set in doInBackground before the request and read in onPostExecute, which AsyncTask runs
         * afterwards on the UI thread.
         */
        TextView textView;
        /**
         * The boxed position passed to execute, compared with the view's tag by value in
         * onPostExecute.
         */
        Object position;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Object... objects) {
            textView = (TextView) objects[1];
            position = objects[2];
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) ((URL)objects[0]).openConnection();
                // HEAD asks for the headers only, so the content length is learned without
                // downloading the media.
                conn.setRequestMethod("HEAD");
                // Sends the request. A connection failure or an error status throws IOException,
                // which becomes -1.
                conn.getInputStream();
                // getContentLength returns -1 when the server sends no length or the length does
                // not fit in an int.
                return conn.getContentLength();
            } catch (IOException e) {
                return -1;
            } finally {
                if(conn != null){
                    conn.disconnect();
                }
            }
        }
        @Override
        protected void onPostExecute(Integer integer) {
            // Writes only if the row still shows the item this task was started for.
            if (textView != null && position.equals(textView.getTag())) {
                // A length of 0 or -1 gives the fixed text, and a positive length is formatted by
                // Utility.getStringByteSize.
                textView.setText(integer > 0 ? Utility.getStringByteSize(integer) : "unkown size");
            }
        }
    }

    /**
     * Looks up a row's views once, so binding does not search the view tree again.
     */
    static class MediaViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb, overlay;
        TextView type,size;
        AppCompatCheckBox checkBox;

        MediaViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.video_image_view);
            overlay = (ImageView) itemView.findViewById(R.id.overlay);
            type = (TextView) itemView.findViewById(R.id.type_tv);
            size = (TextView) itemView.findViewById(R.id.size_tv);
            checkBox = (AppCompatCheckBox)itemView.findViewById(R.id.check);
        }
    }

}
