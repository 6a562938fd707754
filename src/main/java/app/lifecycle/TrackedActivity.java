/*
 * Logs a "paused" or "resumed" analytics event, tagged with the concrete subclass's simple name,
 * each time any subclassing activity pauses or resumes.
 */
package app.lifecycle;

import android.app.Activity;

import app.core.Analytics;

public class TrackedActivity extends Activity {
    @Override
    protected void onPause() {
        super.onPause();
        Analytics.track(this.getClass().getSimpleName(), "paused", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.track(this.getClass().getSimpleName(), "resumed", null);
    }
}
