package cn.garretix.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.garretix.FunctorOfVoidFromInputFrame;
import cn.garretix.InputFrame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceUtilTest {
    private Activity activity;

    @Before
    public void setUp() {
        NativeEngine.calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GarreTix.initialize(activity);
    }

    /** Answers the pending permission request as a user would; a null result means the request was interrupted. */
    static void answer(Activity activity, String permission, Integer result) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{permission},
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        Intent data = null;
        if (result != null) {
            data = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        }
        shadowOf(activity).receiveResult(request.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void permissionWithoutActivityOrAlreadyGrantedIsReportedAtOnce() {
        GarreTix.initialize(null);
        CameraDeviceUtil.requestPermissions(1);
        GarreTix.initialize(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraDeviceUtil.requestPermissions(2);

        assertEquals(List.of("camera permission 1: 2 \"ContextMiss\"", "camera permission 2: 0 \"\""), NativeEngine.calls);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void userAnswerIsReported() {
        CameraDeviceUtil.requestPermissions(3);
        answer(activity, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        CameraDeviceUtil.requestPermissions(4);
        answer(activity, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        CameraDeviceUtil.requestPermissions(5);
        answer(activity, Manifest.permission.CAMERA, null);

        assertEquals(List.of("camera permission 3: 0 \"\"", "camera permission 4: 1 \"PermissionDenied\"",
                "camera permission 5: 1 \"PermissionDenied\""), NativeEngine.calls);
    }

    @Test
    public void framesReachTheEngineWithTheLastPointer() throws Exception {
        Class<?> handlerClass = Class.forName("cn.garretix.engine.CameraDeviceUtil$InputFrameHandler");
        Constructor<?> constructor = handlerClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        FunctorOfVoidFromInputFrame handler = (FunctorOfVoidFromInputFrame) constructor.newInstance();
        Method setRawPointer = handlerClass.getMethod("setRawPointer", long.class);
        setRawPointer.setAccessible(true);
        InputFrame first = new InputFrame();
        InputFrame second = new InputFrame();

        setRawPointer.invoke(handler, 7L);
        handler.invoke(first);
        setRawPointer.invoke(handler, 9L);
        handler.invoke(second);

        assertEquals(List.of("frame 7: " + first, "frame 9: " + second), NativeEngine.calls);
    }
}
