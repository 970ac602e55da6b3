/*
 * Checks that PermissionNames.requiredPermissions returns the exact, ordered array of runtime
 * permissions for a given API level. Phone state always comes first, followed by the storage
 * permissions used at that level.
 */
package jp.alvono.android.store.permission;

import static org.junit.Assert.assertArrayEquals;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Which runtime permissions the app asks for at start, by Android version. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PermissionNamesTest {

    @Test
    public void storagePermissionsFollowTheAndroidVersion() {
        // At level 33 the per-media read permissions for audio and video take the place of the
        // external-storage permissions.
        assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO }, PermissionNames.requiredPermissions(33));
        assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, PermissionNames.requiredPermissions(30));
        // At level 29, write access follows read access. Level 30 keeps only read access, so the
        // change happens between 29 and 30.
        assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE }, PermissionNames.requiredPermissions(29));
    }
}
