/*
 * Asks the user for a set of permissions on behalf of one engine instance, reports the outcome
 * through a callback, then removes itself. newInstance stores the instance id, permissions,
 * callback and fragment manager. Adding the fragment runs onCreate, which starts the request, and
 * the answer arrives in onRequestPermissionsResult.
 */
package cn.garretix.engine;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PermissionFragment extends Fragment {
    public interface PermissionCallback {
        void invoke(long instanceId, int status, String msg);
    }

    private static final int REQUEST_CODE = 1;

    private long instanceId_;
    private String[] permissions_;
    private PermissionCallback callback_;
    private FragmentManager fragmentManager_;

    public static PermissionFragment newInstance(long instanceId, String[] permissions, PermissionCallback callback, FragmentManager fragmentManager) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.instanceId_ = instanceId;
        fragment.permissions_ = permissions;
        fragment.callback_ = callback;
        fragment.fragmentManager_ = fragmentManager;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting the request on creation makes adding the fragment the whole trigger; the
        // request code is not checked when the answer comes back.
        requestPermissions(permissions_, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request arrives with no results, which counts as not granted.
        boolean granted = grantResults.length > 0;
        // One refusal denies the whole set: results {GRANTED, DENIED} report status 1.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback_.invoke(instanceId_, 0, "");
        } else {
            callback_.invoke(instanceId_, 1, "PermissionDenied");
        }
        // Removing itself after reporting means each fragment answers once and none pile up on the
        // manager given to newInstance.
        fragmentManager_.beginTransaction().remove(this).commit();
    }
}
