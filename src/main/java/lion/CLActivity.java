/*
 * Base activity that routes permission and activity results to one-shot callbacks and styles the
 * status bar on creation. A permission request stores its callback under the fixed request code
 * 1001, which onRequestPermissionsResult matches before invoking it.
 * startActivityForResultWithCallback stores a request code and callback that onActivityResult
 * matches and then clears. Subclasses change the styling through the three protected hooks.
 */
package lion;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import app.ui.StatusBarUtils;

public class CLActivity extends AppCompatActivity {

    /**
     * Sentinel meaning no launch is pending; restored after each matched result.
     */
    private int pendingRequestCode = -11111;
    /**
     * Only one is held; a second launch before the first returns replaces both code and callback.
     */
    private ActivityResultCallback resultCallback;

    /**
     * Not cleared after a result, so it stays set until the next request replaces it.
     */
    private PermissionCallback permissionCallback;

    public interface PermissionCallback {
        public void onResult(String[] permissions, int[] results);
    }

    public interface ActivityResultCallback {
        public void onResult(int resultCode, Intent data);
    }

    // Styles the status bar on Android 6+
    private void requestStartupPermissions() {

        // With the default hooks the bar gets bg_main, then dark mode with rationale false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.isRationaleNeeded()) {
                StatusBarUtils.makeStatusBarTransparent(this);
            } else {
                StatusBarUtils.setStatusBarColor(this, this.getBackgroundColorRes());
            }
            if (this.isPermissionRequired()) {
                StatusBarUtils.setStatusBarDarkMode(this, true, this.isRationaleNeeded());
            }
        }
    }

    public boolean hasPermission(final String permission) {
        return this.getPackageManager().checkPermission(permission, this.getPackageName()) == PackageManager
                .PERMISSION_GRANTED;
    }

    public boolean shouldShowRationale(final String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    public void requestPermissions(final String[] permissions, final PermissionCallback permissionCallback) {
        // A null callback means no permission dialog is shown.
        if (permissionCallback == null) return; // Invalid callback
        this.permissionCallback = permissionCallback;
        ActivityCompat.requestPermissions(this, permissions, 1001);
    }

    public final void startActivityForResultWithCallback(final Intent intent, final int requestCode,
                                                         final ActivityResultCallback resultCallback) {
        this.pendingRequestCode = requestCode;
        this.resultCallback = resultCallback;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.pendingRequestCode) {
            if (this.resultCallback != null) {
                this.resultCallback.onResult(resultCode, data);
            }
            // Reset even when the callback is null, so a stored pair serves at most one result.
            this.pendingRequestCode = -11111;
            this.resultCallback = null;
        }
    }

    protected boolean isRationaleNeeded() {
        return false;
    }

    protected int getBackgroundColorRes() {
        return R.color.bg_main;
    }

    protected boolean isPermissionRequired() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestStartupPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // Results with any other request code are ignored here.
        if (requestCode == 1001) {
            if (this.permissionCallback != null) this.permissionCallback.onResult(permissions, grantResults);
        }
    }

}
