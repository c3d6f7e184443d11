package start;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's Activity. Robolectric's getCurrentFocus() answers only what a test set with
 * setCurrentFocus, and null otherwise; a device answers the window's focused view, which screens
 * that steer the D-pad themselves read. This one answers that, unless a test set another.
 * robolectric.properties installs it.
 */
@Implements(Activity.class)
public class ShadowFocusedActivity extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Override
    @Implementation
    protected View getCurrentFocus() {
        View set = super.getCurrentFocus();
        return set != null || activity.getWindow() == null ? set : activity.getWindow().getCurrentFocus();
    }
}
