/*
 * Gates MainActivity actions behind permissions: the overlay permission for showAir, and external
 * storage writes for downloadFile, downloadFileNew and requestSDPermisssions. Each WithCheck
 * method runs the action at once if the permission is held. Otherwise it shows a rationale through
 * showRationaleForSD with a request object, or asks the system directly with its own request code.
 * MainActivity must forward onRequestPermissionsResult and onActivityResult here, and the codes
 * route each result back to its action. Download arguments wait in static pending requests until
 * the result arrives.
 */
package com.dranonix.instadownloadernew;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {

  /**
   * Request codes 0 to 3 are distinct so each result can be routed to the right action.
   */
  private static final int REQUEST_SHOWAIR = 0;

  private static final String[] PERMISSION_SHOWAIR = new String[]{"android.permission.SYSTEM_ALERT_WINDOW"};

  private MainActivityPermissionsDispatcher() {
  }

  static void showAirWithCheck(MainActivity target) {
    // The overlay right is not granted through the runtime dialog but in a system settings screen,
    // so the app opens that screen for its own package and checks again in onActivityResult.
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWAIR) || Settings.canDrawOverlays(target)) {
      target.showAir();
    } else {
      Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
              Uri.parse("package:"+target.getPackageName()));
      target.startActivityForResult(intent, REQUEST_SHOWAIR);
    }
  }




  private static final int REQUEST_DOWNLOADFILE = 1;

  private static final String[] PERMISSION_DOWNLOADFILE = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

  /**
   * Holds only one download at a time; a second call before the result arrives replaces it, so
   * only the latest arguments are replayed.
   */
  private static GrantableRequest PENDING_DOWNLOADFILE;

  static void downloadFileWithCheck(MainActivity target, String url, String title, String ext) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_DOWNLOADFILE)) {
      target.downloadFile(url, title, ext);
    } else {
      // Stored before the rationale or the system dialog, so a grant can later replay url, title
      // and ext.
      PENDING_DOWNLOADFILE = new DownloadFilePermissionRequest(target, url, title, ext);
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DOWNLOADFILE)) {
        target.showRationaleForSD(PENDING_DOWNLOADFILE);
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_DOWNLOADFILE, REQUEST_DOWNLOADFILE);
      }
    }
  }

  private static final int REQUEST_REQUESTSDPERMISSSIONS = 2;

  private static final String[] PERMISSION_REQUESTSDPERMISSSIONS = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

  static void requestSDPermisssionsWithCheck(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTSDPERMISSSIONS)) {
      target.requestSDPermisssions();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTSDPERMISSSIONS)) {
      // No pending object is kept here because the action takes no arguments; a grant calls it
      // directly.
      target.showRationaleForSD(new RequestSDPermisssionsPermissionRequest(target));
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_REQUESTSDPERMISSSIONS, REQUEST_REQUESTSDPERMISSSIONS);
    }
  }

  private static final int REQUEST_DOWNLOADFILENEW = 3;

  private static final String[] PERMISSION_DOWNLOADFILENEW = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

  private static GrantableRequest PENDING_DOWNLOADFILENEW;

  static void downloadFileNewWithCheck(MainActivity target, String url, String title, String ext) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_DOWNLOADFILENEW)) {
      target.downloadFileNew(url, title, ext);
    } else {
      PENDING_DOWNLOADFILENEW = new DownloadFileNewPermissionRequest(target, url, title, ext);
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DOWNLOADFILENEW)) {
        target.showRationaleForSD(PENDING_DOWNLOADFILENEW);
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_DOWNLOADFILENEW, REQUEST_DOWNLOADFILENEW);
      }
    }
  }

  /**
   * Called with the request code and grant results that MainActivity receives from the system.
   */
  static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_DOWNLOADFILE:
        // Apps targeting below M get their permissions at install, so the results array is not
        // used; the actual permission is checked instead. This early return skips clearing the
        // pending request.
        if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_DOWNLOADFILE)) {
          target.onSDDenied();
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_DOWNLOADFILE != null) {
            PENDING_DOWNLOADFILE.grant();
          }
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DOWNLOADFILE)) {
          target.onSDNeverAskAgain();
        } else {
          target.onSDDenied();
        }
        // Cleared after every result that reaches this point, so an old request cannot be granted
        // by a later result.
        PENDING_DOWNLOADFILE = null;
        break;
      case REQUEST_REQUESTSDPERMISSSIONS:
        if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTSDPERMISSSIONS)) {
          target.onSDDenied();
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.requestSDPermisssions();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTSDPERMISSSIONS)) {
          target.onSDNeverAskAgain();
        } else {
          target.onSDDenied();
        }
        break;
      case REQUEST_DOWNLOADFILENEW:
        if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_DOWNLOADFILENEW)) {
          target.onSDDenied();
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_DOWNLOADFILENEW != null) {
            PENDING_DOWNLOADFILENEW.grant();
          }
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DOWNLOADFILENEW)) {
          target.onSDNeverAskAgain();
        } else {
          target.onSDDenied();
        }
        PENDING_DOWNLOADFILENEW = null;
        break;
      default:
        break;
    }
  }


  /**
   * There are no grant results for the overlay screen, so the permission is checked again; if it
   * is still missing nothing is called.
   */
  static void onActivityResult(MainActivity target , int requestCode) {
    switch (requestCode) {
      case REQUEST_SHOWAIR:
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWAIR) || Settings.canDrawOverlays(target)) {
          target.showAir();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Holds the activity through a weak reference so the static pending field does not keep a
   * destroyed activity alive; each method does nothing once the activity has been collected.
   */
  private static final class DownloadFilePermissionRequest implements GrantableRequest {

    private final WeakReference<MainActivity> weakTarget;

    private final String url;

    private final String title;

    private final String ext;

    private DownloadFilePermissionRequest(MainActivity target, String url, String title, String ext) {
      this.weakTarget = new WeakReference(target);
        this.url = url;
        this.title = title;
        this.ext = ext;
    }

    /**
     * Called when the user accepts the rationale; it asks the system again with the same code, so
     * the answer comes back through onRequestPermissionsResult.
     */
    @Override
    public void proceed() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_DOWNLOADFILE, REQUEST_DOWNLOADFILE
          );
    }

    /**
     * Refusing the rationale counts as a denial.
     */
    @Override
    public void cancel() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.onSDDenied();
    }

    /**
     * Replays the download with the arguments captured when the request was made.
     */
    @Override
    public void grant() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.downloadFile(url, title, ext);
    }
  }

  /**
   * Implements only proceed and cancel; on a grant the dispatcher calls requestSDPermisssions
   * itself.
   */
  private static final class RequestSDPermisssionsPermissionRequest implements PermissionRequest {

    private final WeakReference<MainActivity> weakTarget;

    private RequestSDPermisssionsPermissionRequest(MainActivity target) {
      this.weakTarget = new WeakReference(target);
    }

    @Override
    public void proceed() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_REQUESTSDPERMISSSIONS, REQUEST_REQUESTSDPERMISSSIONS
          );
    }

    @Override
    public void cancel() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.onSDDenied();
    }
  }

  /**
   * Same flow as DownloadFilePermissionRequest, but it uses code 3 and calls downloadFileNew on a
   * grant.
   */
  private static final class DownloadFileNewPermissionRequest implements GrantableRequest {

    private final WeakReference<MainActivity> weakTarget;

    private final String url;

    private final String title;

    private final String ext;

    private DownloadFileNewPermissionRequest(MainActivity target, String url, String title, String ext) {
      this.weakTarget = new WeakReference(target);
        this.url = url;
        this.title = title;
        this.ext = ext;
    }

    @Override
    public void proceed() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_DOWNLOADFILENEW, REQUEST_DOWNLOADFILENEW
          );
    }

    @Override
    public void cancel() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.onSDDenied();
    }

    @Override
    public void grant() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.downloadFileNew(url, title, ext);
    }
  }
}
