/*
 * Takes a post link typed into the field or handed over in the "url" extra, checks it, and runs
 * FetchTask off the main thread to read the post's JSON into an InstaPost of Media items.
 * onPostExecute stores the shortcode and opens the post dialog for several items, or else the
 * video or image dialog, with this activity as listener. Their onUrlSelected callbacks pass
 * through MainActivityPermissionsDispatcher to downloadFile, which starts DownloadService2, or to
 * downloadFileNew, which uses the system DownloadManager. Both name files after the shortcode, so
 * each download depends on the last successful fetch. The Air switch stores its state under "auto"
 * and starts or stops the Clipboard service.
 */
package com.dranonix.instadownloadernew;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.dranonix.instadownloadernew.Dialogs.InstagramImgDialog;
import com.dranonix.instadownloadernew.Dialogs.InstagramPostDialog;
import com.dranonix.instadownloadernew.Dialogs.InstagramVidDialog;
import com.dranonix.instadownloadernew.Dialogs.MyAdDialog;
import com.dranonix.instadownloadernew.Dialogs.ProgressDialog;
import com.dranonix.instadownloadernew.model.InstaPost;
import com.dranonix.instadownloadernew.model.InstagramImage;
import com.dranonix.instadownloadernew.model.InstagramVideo;
import com.dranonix.instadownloadernew.model.Media;
import com.dranonix.instadownloadernew.services.Clipboard;
import com.dranonix.instadownloadernew.services.DownloadService2;
import com.dranonix.instadownloadernew.utils.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import permissions.dispatcher.PermissionRequest;

/**
 * Main screen: takes an Instagram post link, fetches the post's web JSON, shows the image, video
 * or post dialog and downloads what the user picks.
 */
public class MainActivity extends AppCompatActivity implements InstagramImgDialog.OnUrlSelectedListener,
        InstagramVidDialog.OnUrlSelectedListener, InstagramPostDialog.OnUrlSelectedListener {

    /**
     * Intent extra that carries a download's full destination path to DownloadService2.
     */
    public static final String filename_pref_name = "filename";

    /**
     * The one input field: fetch reads the link from it, and handleUrlExtra writes incoming links
     * into it first.
     */
    EditText url_et;
    /**
     * Each FetchTask sets this before it runs and dismisses it when its result arrives.
     */
    ProgressDialog progressDialog;
    /**
     * Shortcode of the last fetched post, used as the title of its downloads.
     */
    String shortcode;

    /**
     * The layout and url_et must exist before setFont and handleUrlExtra run, because
     * handleUrlExtra writes into the field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        url_et = (EditText) findViewById(R.id.url_et);
        Utility.setFont(MainActivity.this, (ViewGroup) url_et.getRootView());
        // The generated dispatcher calls requestSDPermisssions once storage access is granted and
        // asks for it first if needed.
        MainActivityPermissionsDispatcher.requestSDPermisssionsWithCheck(this);
        // The "fb" preference defaults to false, so the ad dialog shows on every launch until
        // something stores true.
        if (!Utility.getBooleanFromPref(this, "fb", false)) {
            new MyAdDialog().show(getFragmentManager(), "ad");
        }

        findViewById(R.id.download_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetch();
            }
        });
        findViewById(R.id.videos_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, VideosGridActivity.class));
            }
        });
        findViewById(R.id.images_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ImagesGridActivity.class));
            }
        });

        CompoundButton air = (CompoundButton) findViewById(R.id.air_switch);
        // Set before the listener is attached, so showing the stored state changes nothing.
        air.setChecked(Utility.getBooleanFromPref(this, "auto", false));
        air.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utility.addToPref(MainActivity.this, "auto", isChecked);
                if (isChecked) {
                    MainActivityPermissionsDispatcher.showAirWithCheck(MainActivity.this);
                } else {
                    stopService(new Intent(MainActivity.this, Clipboard.class));
                }
            }
        });

        // A link in the launching intent is fetched as soon as the screen is built.
        handleUrlExtra(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When the activity already runs and is started again, the new intent arrives here, not in
        // onCreate; setIntent keeps getIntent in step with it.
        super.onNewIntent(intent);
        setIntent(intent);
        handleUrlExtra(intent);
    }

    /**
     * The Air bubble sends the copied link as the "url" extra: it fills the field and is fetched
     * at once.
     */
    private void handleUrlExtra(Intent intent) {
        String url = intent.getStringExtra("url");
        if (url != null) {
            url_et.setText(url);
            fetch();
        }
    }

    /**
     * The link test is the Clipboard service's own.
     */
    private void fetch() {
        String url = url_et.getText().toString();
        if (url.isEmpty()) {
            Toast.makeText(this, R.string.enter_link, Toast.LENGTH_SHORT).show();
        } else if (!URLUtil.isValidUrl(url) || !url.contains("instagram")) {
            Toast.makeText(this, R.string.invalid_link, Toast.LENGTH_SHORT).show();
        } else if (!Utility.isConnectingToInternet(this)) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
        } else {
            new FetchTask().execute(url);
        }
    }

    /**
     * Shows one of the Instagram dialogs with its model under key, the argument name it reads.
     */
    private void show(DialogFragment dialog, String key, Serializable value) {
        // The same key names the argument and the fragment tag, so the dialog finds its model
        // under the name it was shown with.
        Bundle args = new Bundle();
        args.putSerializable(key, value);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), key);
    }

    /**
     * A node with is_video true becomes a "video" whose src is video_url. Any other node,
     * including one without is_video (optBoolean gives false), becomes an "image" whose src is
     * display_url. The thumb is display_url either way, and a missing key throws JSONException,
     * which FetchTask turns into a null result.
     */
    private static Media toMedia(JSONObject node) throws JSONException {
        boolean video = node.optBoolean("is_video");
        Media media = new Media();
        media.setType(video ? "video" : "image");
        media.setSrc(node.getString(video ? "video_url" : "display_url"));
        media.setThumb(node.getString("display_url"));
        return media;
    }

    /**
     * "jpg" goes to the public Pictures folder and every other ext to Movies; for example ("abc",
     * "mp4") gives Movies/abc.mp4.
     */
    private static File destination(String title, String ext) {
        File folder = Environment.getExternalStoragePublicDirectory("jpg".equals(ext) ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
        return new File(folder, title + "." + ext);
    }

    public void downloadFile(String url, String title, String ext) {
        // DownloadService2 receives the url, the full path under filename_pref_name, and the title
        // and ext as separate extras.
        Intent intent = new Intent(this, DownloadService2.class);
        intent.putExtra("url", url);
        intent.putExtra(filename_pref_name, destination(title, ext).getAbsolutePath());
        intent.putExtra("title", title);
        intent.putExtra("ext", ext);
        startService(intent);
    }

    /**
     * Unlike DownloadService2, the system DownloadManager takes several downloads at once.
     */
    public void downloadFileNew(String url, String title, String ext) {
        // The request writes to the same path that destination gives, and its notification stays
        // up while the download runs and after it completes.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(destination(title, ext)));
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
    }

    public void requestSDPermisssions() {
        // Runs only after the storage permission is granted, and creates the two folders that
        // downloads write into.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs();
    }

    public void showRationaleForSD(final PermissionRequest request) {
        // Shown before the system prompt: OK continues the permission request and Cancel abandons
        // it.
        new AlertDialog.Builder(this)
                .setMessage(R.string.sd_rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .show();
    }

    public void onSDDenied() {
        Toast.makeText(this, R.string.sd_denied, Toast.LENGTH_SHORT).show();
    }

    public void onSDNeverAskAgain() {
        Toast.makeText(this, R.string.sd_never_ask, Toast.LENGTH_SHORT).show();
    }

    public void showAir() {
        Intent intent = new Intent(this, Clipboard.class);
        // From Android O on, the service is started as a foreground service, and the platform then
        // expects it to call startForeground soon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the dispatcher run the pending WithCheck call, or the denied and never-ask
        // callbacks.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dispatcher checks here for permissions that are granted on a settings screen rather
        // than through a prompt.
        MainActivityPermissionsDispatcher.onActivityResult(this, requestCode);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onUrlSelected(String url) {
    }

    @Override
    public void onUrlSelected(String url, String ext) {
        // Comes from the image or video dialog: the file takes the shortcode of the last fetched
        // post as its title.
        MainActivityPermissionsDispatcher.downloadFileWithCheck(this, url, shortcode, ext);
    }

    /**
     * From the post dialog: every checked item goes to the system queue as shortcode_N, N being
     * the item's place in the post counted from 1.
     */
    @Override
    public void onUrlSelected(String url, String ext, InstaPost post) {
        ArrayList<Media> media = post.getMedia();
        for (int i = 0; i < media.size(); i++) {
            if (media.get(i).isChecked()) {
                // The type decides the extension, "video" giving mp4 and anything else jpg, and
                // that in turn picks Movies or Pictures. If items 1 and 3 of post "abc" are
                // checked, they download as abc_1 and abc_3, because the list index sets N, not
                // the count of checked items.
                MainActivityPermissionsDispatcher.downloadFileNewWithCheck(this, media.get(i).getSrc(), shortcode + "_" + (i + 1), "video".equals(media.get(i).getType()) ? "mp4" : "jpg");
            }
        }
    }

    /**
     * Fetches graphql.shortcode_media of the post's web JSON ("?__a=1") and builds an InstaPost.
     * Returns null on an HTTP or IO error or when the JSON has no shortcode_media.
     */
    private class FetchTask extends AsyncTask<String, Void, InstaPost> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it, so the
         * shortcode reaches the activity only on success.
         */
        String code;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work and shows the spinner, which
            // cannot be cancelled.
            progressDialog = new ProgressDialog();
            progressDialog.show(getFragmentManager(), "progress");
        }

        @Override
        protected InstaPost doInBackground(String... params) {
            String url = params[0];
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf('?'));
            }
            if (!url.endsWith("/")) {
                url += "/";
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url + "?__a=1").openConnection();
                // getInputStream throws an IOException on an HTTP error status.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder body = new StringBuilder();
                String line;
                // The whole body is collected before parsing, with a newline after each line.
                while ((line = reader.readLine()) != null) {
                    body.append(line).append('\n');
                }
                reader.close();

                // A missing key anywhere on this path throws JSONException, which is caught below
                // and gives null.
                JSONObject media = new JSONObject(body.toString()).getJSONObject("graphql").getJSONObject("shortcode_media");
                code = media.getString("shortcode");
                InstaPost post = new InstaPost();
                post.setThumb(media.getString("display_url"));
                // A post without the caption edge, or with an empty edges array, gets "" as its
                // caption; otherwise the first edge's text is used.
                JSONArray captions = media.has("edge_media_to_caption") ? media.getJSONObject("edge_media_to_caption").getJSONArray("edges") : new JSONArray();
                post.setCaption(captions.length() > 0 ? captions.getJSONObject(0).getJSONObject("node").getString("text") : "");
                ArrayList<Media> list = new ArrayList<>();
                // A carousel post gives one Media per child, in order. Any other post gives a
                // single Media built from its own node.
                if (media.has("edge_sidecar_to_children")) {
                    JSONArray children = media.getJSONObject("edge_sidecar_to_children").getJSONArray("edges");
                    for (int i = 0; i < children.length(); i++) {
                        list.add(toMedia(children.getJSONObject(i).getJSONObject("node")));
                    }
                } else {
                    list.add(toMedia(media));
                }
                post.setMedia(list);
                return post;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on the success path and on the error path alike; conn stays null only if
                // the URL or openConnection failed.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(InstaPost post) {
            // Unlike dismiss, this does not throw if the activity saved its state while the task
            // ran.
            progressDialog.dismissAllowingStateLoss();
            if (post == null) {
                Toast.makeText(MainActivity.this, R.string.fetch_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            // The shortcode changes only here, so a failed fetch keeps the previous one.
            shortcode = code;
            Media first = post.getMedia().get(0);
            // A post with more than one item goes to the post dialog whole. A single item goes to
            // the video or image dialog according to its type, titled with the shortcode and
            // carrying the caption.
            if (post.getMedia().size() > 1) {
                InstagramPostDialog dialog = new InstagramPostDialog();
                dialog.setListener(MainActivity.this);
                show(dialog, "post", post);
            } else if ("video".equals(first.getType())) {
                InstagramVideo video = new InstagramVideo();
                video.setUrl(first.getSrc());
                video.setImage_url(first.getThumb());
                video.setTitle(shortcode);
                video.setDescription(post.getCaption());
                video.setExt("mp4");
                InstagramVidDialog dialog = new InstagramVidDialog();
                dialog.setListener(MainActivity.this);
                show(dialog, "video", video);
            } else {
                InstagramImage image = new InstagramImage();
                image.setImage_url(first.getSrc());
                image.setTitle(shortcode);
                image.setDescription(post.getCaption());
                InstagramImgDialog dialog = new InstagramImgDialog();
                dialog.setListener(MainActivity.this);
                show(dialog, "img", image);
            }
        }
    }
}
