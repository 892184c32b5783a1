/*
 * Resolves the package's launch intent, builds MainActivity from it through resume, and prints its
 * title, each effect in the spinner, whether each of the three buttons is shown, and the latest
 * toast. It asserts nothing, so it passes whatever the screen shows.
 */
package tortemex.voicechnager;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command, not a test: launches the app in its host, Robolectric, as the launcher
 * would, and prints what MainActivity's screen shows. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // The intent names the activity that the manifest marks for the launcher; without one this
        // is null and the next lines fail.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("tortemex.voicechnager");
        // setup goes through resume, so the start toast already exists when it is printed below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Launched: " + launch.getComponent().getClassName());
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        Spinner spinner = activity.findViewById(R.id.frequency);
        for (int i = 0; i < spinner.getCount(); i++) {
            System.out.println("Effect: " + spinner.getItemAtPosition(i));
        }
        show(activity, R.id.startrec, "Record");
        show(activity, R.id.playback, "Play");
        show(activity, R.id.duringplay, "Stop");
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void show(MainActivity activity, int id, String name) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both print hidden.
        boolean shown = activity.findViewById(id).getVisibility() == View.VISIBLE;
        System.out.println(name + " button: " + (shown ? "shown" : "hidden"));
    }
}
