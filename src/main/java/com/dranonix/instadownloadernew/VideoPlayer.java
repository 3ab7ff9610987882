/*
 * Plays one video. The "uri" extra is parsed and set on a VideoView with a MediaController
 * anchored to it, and playback starts from onPrepared once the source has loaded. The "type" extra
 * decides only the share button: "share_view" wires it to an ACTION_SEND chooser that sends the
 * same uri as a video/mp4 stream, and any other value, or none, hides it.
 */
package com.dranonix.instadownloadernew;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the extra "uri" once prepared. With the extra "type" "share_view" the share
 * button sends the file; with "view" the button is gone.
 */
public class VideoPlayer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        final Uri uri = Uri.parse(getIntent().getStringExtra("uri"));
        String type = getIntent().getStringExtra("type");

        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(uri);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts only after preparation, so it begins as soon as the source can
                // play.
                mp.start();
            }
        });

        Button shareBtn = (Button) findViewById(R.id.share_btn);
        if ("share_view".equals(type)) {
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("video/mp4");
                    // The stream is the same uri being played, so whatever is shown is what gets
                    // shared.
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_with)));
                }
            });
        } else {
            shareBtn.setVisibility(View.GONE);
        }
    }
}
