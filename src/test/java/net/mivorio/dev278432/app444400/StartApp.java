/*
 * Resolves the chosen activity class, registers live AudioService and AudioCacheService binders,
 * and builds the activity through its full setup. It then idles the main looper and walks the
 * window's view tree with collect, printing the gathered text under the activity title. The only
 * assertion is that more than one line was gathered.
 */
package net.mivorio.dev278432.app444400;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric, its host, and prints what the screen shows: the launcher, or
 * with -Dscreen=ClassName that screen. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Defaults to the launcher class Dashboard000.
        String screen = System.getProperty("screen", "Dashboard000");
        // A bare name gets this package prefixed, and a dotted name is taken as fully qualified:
        // -Dscreen=Radio87703 loads net.mivorio.dev278432.app444400.Radio87703. asSubclass makes a
        // non-Activity class fail here with ClassCastException.
        Class<? extends Activity> type = Class.forName(screen.contains(".") ? screen
                : StartApp.class.getPackage().getName() + "." + screen).asSubclass(Activity.class);
        // The station screens bind AudioService and AudioCacheService: Robolectric hands them the
        // binders of ones it runs (AudioService's by default, the cache service's for its intent).
        AudioService audioService = Robolectric.setupService(AudioService.class);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audioService.onBind(null));
        AudioCacheService cacheService = Robolectric.setupService(AudioCacheService.class);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, RuntimeEnvironment.getApplication(), AudioCacheService.class),
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), cacheService.onBind(null));
        // setup takes the activity through create, start, postCreate, resume and visible, as a
        // real launch would.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Runs work the activity or its services posted to the main thread, so the views hold
        // their filled-in content before they are read.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        System.out.println("== " + activity.getTitle());
        for (String line : lines) {
            System.out.println(line);
        }
        // Fails when the screen yields one line or none, such as a blank window.
        assertTrue(lines.size() > 1);
    }

    /**
     * Depth-first in child order, so the printed lines follow the order of the view hierarchy.
     */
    private static void collect(View view, List<String> lines) {
        // A view that is not visible hides its whole subtree, so its children are never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Lists are read through their adapter items, including rows not laid out, and their child
        // views are skipped so row text is not printed twice.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                lines.add("- " + list.getItemAtPosition(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), lines);
            }
        }
    }
}
