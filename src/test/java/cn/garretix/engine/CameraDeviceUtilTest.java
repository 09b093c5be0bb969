/*
 * Checks how CameraDeviceUtil reports camera permission outcomes and forwards frames, reading each
 * report as one line of NativeEngine.calls, which setUp clears. setUp also sets a fresh activity
 * so a permission dialog has somewhere to start.
 */
package cn.garretix.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import cn.garretix.FunctorOfVoidFromInputFrame;
import cn.garretix.InputFrame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void permissionWithoutActivityOrAlreadyGrantedIsReportedAtOnce() {
        // With no activity, the request fails at once with 2 "ContextMiss". Once the permission is
        // already granted, it succeeds with 0 "" and starts no dialog, as the last assertion
        // checks.
        GarreTix.initialize(null);
        CameraDeviceUtil.requestPermissions(1);
        GarreTix.initialize(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraDeviceUtil.requestPermissions(2);

        assertEquals(List.of("camera permission 1: 2 \"ContextMiss\"", "camera permission 2: 0 \"\""), NativeEngine.calls);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void userAnswerIsReportedAndTheRequestRemoved() {
        long instanceId = 3;
        // Ids 3, 4 and 5 get granted, denied and empty results. The empty, interrupted answer
        // counts as denied, so 5 reports 1 "PermissionDenied" like 4.
        for (int[] results : new int[][]{{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, {}}) {
            CameraDeviceUtil.requestPermissions(instanceId++);
            assertArrayEquals(new String[]{Manifest.permission.CAMERA}, EngineExample.answer(activity, results));
            // After each answer the fragment has removed itself, so none carry over to the next
            // request.
            assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        }

        assertEquals(List.of("camera permission 3: 0 \"\"", "camera permission 4: 1 \"PermissionDenied\"",
                "camera permission 5: 1 \"PermissionDenied\""), NativeEngine.calls);
    }

    @Test
    public void framesReachTheEngineWithTheLastPointer() throws Exception {
        Constructor<?> constructor = Class.forName("cn.garretix.engine.CameraDeviceUtil$InputFrameHandler").getDeclaredConstructor();
        constructor.setAccessible(true);
        FunctorOfVoidFromInputFrame handler = (FunctorOfVoidFromInputFrame) constructor.newInstance();
        Method setRawPointer = handler.getClass().getMethod("setRawPointer", long.class);
        InputFrame first = new InputFrame();
        InputFrame second = new InputFrame();

        // Each frame goes out with the pointer set last: 7 for the first, 9 for the second.
        setRawPointer.invoke(handler, 7L);
        handler.invoke(first);
        setRawPointer.invoke(handler, 9L);
        handler.invoke(second);

        // Frames are recorded by their toString, so the expected lines are built from the same
        // objects.
        assertEquals(List.of("frame 7: " + first, "frame 9: " + second), NativeEngine.calls);
    }
}
