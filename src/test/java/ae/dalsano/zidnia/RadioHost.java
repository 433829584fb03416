// The start: RadioActivity under Robolectric, its host here. Each line of standard input names a view id to tap (in
// the open dialog where it holds that id); after each tap it prints the visible texts and the activities started.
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.put(line.trim());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add("");
            }
        });
        reader.setDaemon(true);
        reader.start();
        activity = Robolectric.setupActivity(RadioActivity.class);
        show();
        for (String line; !"".equals(line = lines.poll(100, TimeUnit.MILLISECONDS)); ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (line != null) {
                tap(line);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                show();
            }
        }
    }

    private void tap(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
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
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("started " + intent.getAction() + " " + (shared != null ? shared.getStringExtra(Intent.EXTRA_TEXT) : intent.getDataString()));
        }
        System.out.println();
    }

    private void print(View view) {
        if (view instanceof TextView && view.isShown() && view.getId() != View.NO_ID) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
