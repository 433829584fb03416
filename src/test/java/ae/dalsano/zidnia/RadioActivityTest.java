/*
 * Robolectric tests that drive RadioActivity against a local RadioStation whose two streams carry
 * the titles "Lecture - Sheikh" and "Quran". Each test taps views, then checks texts, drawable
 * resources, notifications and started intents. Streaming and HTTP requests run on real background
 * threads, so the helpers sleep between main-looper idles and poll with await until the screen
 * shows the expected state. setUp and tearDown must pair up, because every setUp binds the same
 * fixed ports again.
 */
package ae.dalsano.zidnia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import station.RadioStation;

@RunWith(RobolectricTestRunner.class)
public class RadioActivityTest {
    private RadioStation station;
    private ActivityController<RadioActivity> controller;
    private RadioActivity activity;

    @Before
    public void setUp() throws Exception {
        // The first title contains a dash, and the assertions below expect the screen to show it
        // split into "Lecture " and " Sheikh".
        station = RadioStation.start("Lecture - Sheikh", "Quran");
        controller = Robolectric.buildActivity(RadioActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Clearing the radio's connection first lets its reader thread stop before the server
        // closes underneath it.
        activity.mRadioManager.stopRadio();
        // Without this, the next setUp could not bind ports 8002, 8003 and 2199 again.
        station.stop();
    }

    @Test
    public void launchShowsTheLiveScreenWithTheFirstChannel() throws Exception {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.FLMain) instanceof FragmentLiveView);
        assertEquals(activity.getString(R.string.Channel1), stateOf(R.id.TVTitle));
        // The rebuilt activity must still work. zidni3 is a user the station returns no entry for,
        // and the label is then expected to show randNum[0].
        controller.recreate();
        activity = controller.get();
        activity.fetchListenerCount("zidni3");
        await(R.id.TVAudiance, activity.getString(R.string.Audiance) + " " + activity.randNum[0]);
    }

    @Test
    public void playBuffersThenPlaysTheStreamWithItsTitleAndPauses() throws Exception {
        tap(R.id.IVPlayPause);
        // Right after the tap, before the stream thread reports that it started, the progress bar
        // shows buffering.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        await(R.id.IVPlayPause, R.drawable.ic_pause);
        await(R.id.TVDesc, "Lecture ");
        assertEquals(" Sheikh", stateOf(R.id.TVShehk));
        // get(0) expects the player to have posted at least one notification, carrying the split
        // title.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Lecture ", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(" Sheikh", notification.extras.getString(Notification.EXTRA_TEXT));

        tap(R.id.IVPlayPause);
        await(R.id.IVPlayPause, R.drawable.play_circle);
        assertFalse(activity.mRadioManager.isPlaying());
    }

    @Test
    public void tappingTheChannelSwitchesToTheSecondStream() throws Exception {
        tap(R.id.IVPlayPause);
        await(R.id.TVDesc, "Lecture ");
        // Tapping the container is the channel switch; the assertions right after it need no
        // waiting.
        tap(R.id.container);
        assertEquals(R.drawable.bullet, stateOf(R.id.IVChangeFrag1));
        assertEquals(R.drawable.bullet_active, stateOf(R.id.IVChangeFrag2));
        assertEquals(R.drawable.zidni_radio_2, stateOf(R.id.ziniIcon));
        assertEquals(R.drawable.bg_2_2, stateOf(R.id.imageView8));
        assertEquals(activity.getString(R.string.Channel2), stateOf(R.id.TVTitle));
        await(R.id.TVDesc, "Quran");
        // The station counts open connections per channel, so 1 means the activity opened the
        // second stream exactly once.
        assertEquals(1, station.listeners[1].get());
    }

    @Test
    public void stopWhileBufferingShowsPlayAgain() throws Exception {
        tap(R.id.IVPlayPause);
        // Tapping the progress bar stops while loading. The idle of about one second then checks
        // that a late start callback does not turn the icon back to pause.
        tap(R.id.progressBar);
        assertEquals(R.drawable.play_circle, stateOf(R.id.IVPlayPause));
        idle(20);
        assertEquals(R.drawable.play_circle, stateOf(R.id.IVPlayPause));
        assertFalse(activity.mRadioManager.isPlaying());
    }

    @Test
    public void audienceCountIsAskedAgainEvery30sAfterASwitch() throws Exception {
        tap(R.id.IVPlayPause);
        await(R.id.TVDesc, "Lecture ");
        tap(R.id.container);
        await(R.id.TVDesc, "Quran");
        idle(20);
        // A raw client on the second stream adds one listener, and the loop waits until the
        // station has counted both connections.
        new URL(activity.RADIO_URL[1]).openStream();
        while (station.listeners[1].get() < 2) {
            Thread.sleep(50);
        }
        // This advances Robolectric's clock by 30 s so the periodic audience request fires without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(R.id.TVAudiance, activity.getString(R.string.Audiance) + " 3");
    }

    @Test
    public void aFailedAudienceRequestChangesNothing() throws Exception {
        // With the station down, the request fails, and the label must keep its bare caption.
        station.stop();
        activity.fetchListenerCount("zidni1");
        idle(20);
        assertEquals(activity.getString(R.string.Audiance), stateOf(R.id.TVAudiance));
    }

    @Test
    public void shareSendsTheStreamTitleAndUrl() throws Exception {
        tap(R.id.IVPlayPause);
        await(R.id.TVShehk, " Sheikh");
        tap(R.id.FLShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the two title parts joined by a space, followed by the first
        // channel's URL.
        assertEquals("Lecture  Sheikh http://radio.example:8002/stream", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void liveScreenLinksOpenTheStationPages() {
        tap(R.id.imageView19);
        // getNextStartedActivity pops the started intents in order, so each tap is checked against
        // its own intent.
        assertEquals(activity.youtube, shadowOf(activity).getNextStartedActivity().getDataString());
        tap(R.id.imageView20);
        assertEquals(activity.blog, shadowOf(activity).getNextStartedActivity().getDataString());
        tap(R.id.imageView17);
        assertEquals(activity.soundCloud, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutDialogOpensThePagesInTheAppsOrTheBrowser() {
        tap(R.id.IVInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.FB).performClick();
        assertEquals(activity.FB, shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.whatsapp).performClick();
        // The configured number reaches WhatsApp with digits only.
        assertEquals("https://api.whatsapp.com/send?phone=971500000000", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.twitter).performClick();
        assertEquals("https://twitter.com/intent/user?screen_name=ExampleHandle", shadowOf(activity).getNextStartedActivity().getDataString());

        // Registering the package makes getAppIntent's lookup succeed, so the same tap now yields
        // the app URI aimed at that package.
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(activity.getPackageManager()).installPackage(twitter);
        dialog.findViewById(R.id.twitter).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("twitter://user?screen_name=ExampleHandle", intent.getDataString());
        assertEquals("com.twitter.android", intent.getPackage());
    }

    @Test
    public void destroyStopsTheStreamAndBackCloses() throws Exception {
        tap(R.id.IVPlayPause);
        await(R.id.IVPlayPause, R.drawable.ic_pause);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Driving the lifecycle through to destroy must leave the radio stopped.
        controller.pause().stop().destroy();
        assertFalse(activity.mRadioManager.isPlaying());
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Returns a TextView's text, or else the resource id an ImageView's drawable was created from.
     * Any other view type throws ClassCastException.
     */
    private Object stateOf(int id) {
        View view = activity.findViewById(id);
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Polls for up to 100 rounds of about 50 ms each, roughly 5 s, then asserts so that a failure
     * reports the actual state.
     */
    private void await(int id, Object expected) throws InterruptedException {
        for (int i = 0; i < 100 && !expected.equals(stateOf(id)); i++) {
            idle(1);
        }
        assertEquals(expected, stateOf(id));
    }

    /**
     * The sleep gives background threads real time, and idle() then runs whatever they posted to
     * the main looper.
     */
    private void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
