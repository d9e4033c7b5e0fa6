package mag.com.smart.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherWithPermissionGoesToSplash() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Permission_start start = Robolectric.buildActivity(Permission_start.class).create().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(SpActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }
}
