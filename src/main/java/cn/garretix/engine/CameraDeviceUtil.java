/*
 * Asks for camera permission on behalf of a native instance and reports the outcome through a
 * native callback keyed by that instance id. On API 23 and later it checks the grant. Only when
 * the grant is missing does it hand the request to a PermissionFragment attached to the
 * initializing activity; otherwise it reports status 0 at once. A nested handler forwards input
 * frames to native code through a pointer that can be swapped under a lock.
 */
package cn.garretix.engine;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import cn.garretix.FunctorOfVoidFromInputFrame;
import cn.garretix.InputFrame;

import java.util.ArrayList;

class CameraDeviceUtil {

    public static void requestPermissions(long instanceId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Activity context = GarreTix.getInitializeActivity().get();
            // With no activity nothing can be asked, so status 2 with "ContextMiss" is reported
            // instead of leaving the instance without an answer.
            if (context == null) {
                onPermissionCallback(instanceId, 2, "ContextMiss");
                return;
            }

            ArrayList<String> permissions = new ArrayList<>();

            if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }

            if (permissions.size() == 0) {
                onPermissionCallback(instanceId, 0, "");
            } else {
                android.app.FragmentManager fragmentManager = context.getFragmentManager();
                PermissionFragment.PermissionCallback callback = new PermissionFragment.PermissionCallback() {
                    @Override
                    public void invoke(long instanceId, int status, String msg) {
                        onPermissionCallback(instanceId, status, msg);
                    }
                };
                android.app.Fragment request = PermissionFragment
                        .newInstance(instanceId, permissions.toArray(new String[0]), callback, fragmentManager);
                android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Container id 0 adds the fragment without a view, so it exists only to run the
                // request and hand its result to the callback.
                fragmentTransaction.add(0, request);
                fragmentTransaction.commit();
            }
        } else {
            // Below API 23 permissions are granted at install time, so success is reported without
            // asking.
            onPermissionCallback(instanceId, 0, "");
        }
    }

    private static native void onPermissionCallback(long instanceId, int status, String msg);

    private static class InputFrameHandler implements FunctorOfVoidFromInputFrame {
        private long rawPointer = 0;
        private final Object lock = new Object();

        public void setRawPointer(long ptr) {
            synchronized (lock) {
                rawPointer = ptr;
            }
        }

        public void invoke(InputFrame inputFrame) {
            // Holding the lock during the native call means setRawPointer waits for an in-flight
            // frame to finish before the pointer changes.
            synchronized (lock) {
                nativeInvoke(rawPointer, inputFrame);
            }
        }

        private static native void nativeInvoke(long rawPointer, InputFrame inputFrame);
    }
}
