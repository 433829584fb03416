// The start: RadioActivity under Robolectric; taps the view ids read from standard input and prints the screen.
package ae.dalsano.zidnia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RadioHost {
    private RadioActivity activity;

    @Test
    public void run() throws Exception {
        // Each input line names one view id, and an empty line or end of input ends the session.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        activity = Robolectric.setupActivity(RadioActivity.class);
        show();
        for (String line; (line = in.readLine()) != null && !line.trim().isEmpty(); ) {
            tap(line.trim());
            // Twenty rounds of 50 ms sleep plus 50 ms of looper time give background threads about
            // a second, and advance the clock by as much. This lets stream and network callbacks
            // land before the screen is printed.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            show();
        }
    }

    private void tap(String name) {
        // getIdentifier gives 0 for an unknown name, which no view matches, so "no view" is
        // printed.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first, so its views win over views with the same id in the
        // activity.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        view = view != null ? view : activity.findViewById(id);
        if (view != null) {
            view.performClick();
        } else {
            System.out.println("no view " + name);
        }
    }

    private void show() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print(dialog.getWindow().getDecorView());
        }
        print(activity.getWindow().getDecorView());
        // Drains every intent started since the last print. For a chooser it prints the wrapped
        // intent's text, otherwise the data URI.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("started " + intent.getAction() + " " + (shared != null ? shared.getStringExtra(Intent.EXTRA_TEXT) : intent.getDataString()));
        }
        System.out.println();
    }

    private void print(View view) {
        // Only visible TextViews that have an id are printed, as "name: text". The recursion below
        // walks the children depth-first in layout order.
        if (view instanceof TextView && view.isShown() && view.getId() != View.NO_ID) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
