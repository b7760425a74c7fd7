package obvovio.calltimer;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * "Starts the app" (mvn -q -Prun, README.md): resolves the LAUNCHER activity from the manifest, runs
 * it, follows the activity it opens before finishing (the launcher only routes), and prints what is
 * on screen: the visible views with their ids and texts.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAppTest {

    @Test
    public void launchAndPrintScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The launcher is taken from the merged manifest, not hard coded.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        assertFalse("no LAUNCHER activity in AndroidManifest.xml", found.isEmpty());
        // Sets an explicit component so start() can load the class by name.
        intent.setClassName(app, found.get(0).activityInfo.name);

        Activity activity = start(intent);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Follow the chain only while an activity finishes and has started another. The first one
        // that stays open, or starts nothing, is the one printed.
        while (activity.isFinishing() && next != null) {
            activity = start(next);
            next = shadowOf(activity).getNextStartedActivity();
        }

        StringBuilder out = new StringBuilder();
        out.append("=== ").append(activity.getClass().getName())
                .append(" — title: ").append(activity.getTitle()).append(" ===\n");
        dump(activity.getWindow().getDecorView(), 0, out);
        System.out.print(out);
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs work posted during setup so the screen is complete before it is printed.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void dump(View v, int depth, StringBuilder out) {
        // A hidden view, or one with no on-screen area, is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return; // on screen only
        String text = null;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) text = ((TextView) v).getText().toString();
        if (v instanceof Toolbar && ((Toolbar) v).getTitle() != null) text = "title=" + ((Toolbar) v).getTitle();
        String id = "";
        if (v.getId() != View.NO_ID) {
            // Resources.NotFoundException, a RuntimeException, is thrown for ids that are not
            // resource entries, such as generated ones. Those print without an id.
            try { id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { id = ""; }
        }
        boolean interesting = text != null || !id.isEmpty();
        if (interesting) {
            for (int i = 0; i < depth; i++) out.append("  ");
            out.append(v.getClass().getSimpleName()).append(id);
            if (text != null) out.append("  \"").append(text).append('"');
            out.append("  [").append(v.getWidth()).append('x').append(v.getHeight()).append("]\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Views that are not printed add no indentation, so depth counts printed ancestors
            // only.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), interesting ? depth + 1 : depth, out);
        }
    }
}
