/*
 * Hosts the radio player: it owns the RadioManager, places FragmentLiveView in FLMain and relays
 * player events to it. User actions reach playAndPause, playSound and stopRadio. The manager
 * answers through the RadioListener callbacks, which move to the UI thread and update the fragment
 * while isAlive is true. currentChannel indexes RADIO_URL, titleResource and channelUsers alike,
 * so all three need two entries in the same order. Listener counts come from a POST to
 * listenerUrl, fetched on each start and then every 30 seconds once playSound has started the
 * polling loop.
 */
package ae.dalsano.zidnia;

import ae.dalsano.zidnia.rx.AppSchedulerProvider;
import ae.dalsano.zidnia.rx.SchedulerProvider;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import co.mobiwise.library.radio.RadioListener;
import co.mobiwise.library.radio.RadioManager;

import com.rx2androidnetworking.Rx2AndroidNetworking;

import io.reactivex.functions.Consumer;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioActivity extends AppCompatActivity implements RadioListener {
    public final String[] RADIO_URL = new String[]{"http://radio.example:8002/stream", "http://radio.example:8003/stream"};
    /**
     * Index 0 or 1, shared with FragmentLiveView, which flips it in switchChannel.
     */
    public int currentChannel = 0;
    /**
     * String ids of the channel names, filled in initializeUI; both are zero until then.
     */
    int[] titleResource = new int[2];
    /**
     * Random values set in initializeUI; randNum[0] is the count shown when the server returns no
     * entry.
     */
    int[] randNum = new int[2];
    RadioManager mRadioManager;
    FragmentLiveView fragmentLiveView;
    WebView browser;
    final String FB = "https://www.facebook.com/example.page";
    final String youtube = "https://www.youtube.com/user/examplechannel";
    final String telegram = "https://t.me/examplechannel";
    final String blog = "https://blog.example/?m=1";
    final String listenerUrl = "http://radio.example:2199/external/rpc.php";
    final String soundCloud = "https://m.soundcloud.com/example-user";
    private SchedulerProvider schedulerProvider;
    /**
     * Account names sent as username and rid in the listener query, indexed by currentChannel.
     */
    private String[] channelUsers = new String[]{"zidni1", "zidni2"};
    /**
     * Prevents a second polling loop from being posted; onPause clears it after removing the
     * handler callbacks.
     */
    private boolean schedulerIsStarted = false;
    /**
     * Polling interval: 1000 ms × 30 = 30 000 ms.
     */
    int delay = 1000 * 30;
    final Handler handler = new Handler();
    /**
     * True from onCreate to onDestroy; the radio callbacks skip fragment updates outside that
     * window.
     */
    public boolean isAlive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio);
        schedulerProvider = new AppSchedulerProvider();
        isAlive = true;
        mRadioManager = RadioManager.with(this);
        mRadioManager.registerListener(this);
        mRadioManager.setLogging(true);
        // Reuses a fragment the FragmentManager restored under its class-name tag, the same tag
        // replaceCurrentFragment uses, so recreation does not create a second instance.
        fragmentLiveView = (FragmentLiveView) getSupportFragmentManager().findFragmentByTag(FragmentLiveView.class.getName());
        if (fragmentLiveView == null) {
            fragmentLiveView = new FragmentLiveView();
        }
        // The fragment is added to the back stack, which is why onBackPressed finishes instead of
        // popping it.
        replaceCurrentFragment(R.id.FLMain, fragmentLiveView, true, false);
        initializeUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the pending poll so it does not run while paused; the next playSound posts it
        // again.
        handler.removeCallbacksAndMessages(null);
        schedulerIsStarted = false;
    }

    /**
     * Posts a runnable that, every delay ms, fetches the current channel's listener count when the
     * radio is playing and then reposts itself. It keeps running until onPause removes all handler
     * callbacks. Only playSound calls this.
     */
    private void scheduleListenerCountUpdates() {
        if (schedulerIsStarted) {
            return;
        }
        schedulerIsStarted = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRadioManager.isPlaying()) {
                    fetchListenerCount(channelUsers[currentChannel]);
                }
                // Reposted whether or not the radio was playing, so the loop outlasts pauses in
                // playback.
                handler.postDelayed(this, delay);
            }
        }, delay);
    }

    public void initializeUI() {
        titleResource[0] = R.string.Channel1;
        titleResource[1] = R.string.Channel2;
        findViewById(R.id.IVInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        Random rand = new Random();
        // nextInt(50) yields 0..49, so each value falls in 10..59.
        randNum[0] = rand.nextInt(50) + 10;
        randNum[1] = rand.nextInt(50) + 10;
        ((TextView) findViewById(R.id.TVTitle)).setText(titleResource[currentChannel]);
    }

    /**
     * When stopped, starts the current channel, fetches its count at once and resets the header
     * title; otherwise stops the stream. The button states follow later from the listener
     * callbacks.
     */
    public void playAndPause() {
        if (!mRadioManager.isPlaying()) {
            mRadioManager.startRadio(RADIO_URL[currentChannel]);
            fetchListenerCount(channelUsers[currentChannel]);
            ((TextView) findViewById(R.id.TVTitle)).setText(titleResource[currentChannel]);
        } else {
            mRadioManager.stopRadio();
        }
    }

    public void stopRadio() {
        mRadioManager.stopRadio();
        // Updates the fragment directly as well as through onRadioStopped, so the play button
        // returns without waiting for the callback.
        fragmentLiveView.onPauseMusic();
    }

    /**
     * Restarts playback on currentChannel: it stops any running stream first, makes sure polling
     * is scheduled, then starts the URL and fetches its count.
     */
    public void playSound() {
        if (mRadioManager.isPlaying()) {
            mRadioManager.stopRadio();
        }
        scheduleListenerCountUpdates();
        mRadioManager.startRadio(RADIO_URL[currentChannel]);
        fetchListenerCount(channelUsers[currentChannel]);
        ((TextView) findViewById(R.id.TVTitle)).setText(titleResource[currentChannel]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with disconnect in onDestroy; this runs on every resume.
        mRadioManager.connect();
    }

    //    Radio Listener
    @Override
    public void onRadioConnected() {
    }

    @Override
    public void onRadioStarted() {
        // Posts to the UI thread because the fragment update touches views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAlive) {
                    fragmentLiveView.onPlayMusic();
                }
            }
        });
    }

    @Override
    public void onRadioStopped() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAlive) {
                    fragmentLiveView.onPauseMusic();
                }
            }
        });
    }

    @Override
    public void onRadioLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAlive) {
                    fragmentLiveView.onBuffer();
                }
            }
        });
    }

    @Override
    public void onMetaDataReceived(final String key, final String value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (key != null) {
                    if (key.contentEquals("StreamTitle")) {
                        // Splits on every hyphen: "Lesson-Speaker" gives two pieces, while a value
                        // of only hyphens gives an empty array and reaches the last branch. Extra
                        // hyphens give more pieces, of which only the first two are used.
                        final String arr[] = value.split("-");
                        if (arr != null) {
                            if (isAlive) {
                                fragmentLiveView.onNewStreamTitle(arr);
                            }
                            if (arr.length > 1) {
                                // With two or more pieces, the second is passed before the first,
                                // the same pairing as TVShehk and TVDesc in the fragment.
                                mRadioManager.updateNotification(arr[1], arr[0], R.drawable.bg_default_album_art, R.drawable.bg_default_album_art);
                            } else if (arr.length > 0) {
                                mRadioManager.updateNotification(arr[0], arr[0], R.drawable.bg_default_album_art, R.drawable.bg_default_album_art);
                            } else {
                                mRadioManager.updateNotification("", "", R.drawable.bg_default_album_art, R.drawable.bg_default_album_art);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onError() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRadioManager.disconnect();
        // Cleared so that callbacks still queued on the UI thread skip the fragment.
        isAlive = false;
    }

    /**
     * Builds a borderless, cancelable about dialog whose items open social pages;
     * requestWindowFeature is called before setContentView.
     */
    private void showDialog() {
        final Dialog dialog = new Dialog(this);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_about);
        dialog.findViewById(R.id.FB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(ShareSocialNetwork.getOpenFacebookIntent(RadioActivity.this, FB));
            }
        });
        dialog.findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareSocialNetwork.openTwitterPage(RadioActivity.this, null, "ExampleHandle");
            }
        });
        dialog.findViewById(R.id.youtube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareSocialNetwork.getOpenYoutubeChannel(RadioActivity.this, youtube);
            }
        });
        dialog.findViewById(R.id.telegram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareSocialNetwork.openURL(RadioActivity.this, telegram);
            }
        });
        dialog.findViewById(R.id.whatsapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is read from the item's own visible text, so the layout string is the
                // number passed on.
                ShareSocialNetwork.chatWhatsappUnSavedNum(RadioActivity.this, ((TextView) dialog.findViewById(R.id.whatsapp)).getText().toString());
            }
        });
        dialog.findViewById(R.id.blog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareSocialNetwork.openURL(RadioActivity.this, blog);
            }
        });
        dialog.show();
    }

    /**
     * If a back-stack entry named after the fragment's class exists, pops back to it (flags 0
     * keeps that entry) and stops. Otherwise, when no fragment with that tag is present either, it
     * replaces the container's contents under the class-name tag. A fragment already present under
     * the tag is left as is.
     */
    public void replaceCurrentFragment(int frameLayoutResourceId, Fragment fragment, boolean isBack, boolean animate) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        boolean fragmentPopped = fragmentManager.popBackStackImmediate(fragment.getClass().getName(), 0);
        if (!fragmentPopped && fragmentManager.findFragmentByTag(fragment.getClass().getName()) == null) {
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(android.R.anim.fade_in,
                        android.R.anim.fade_out,
                        android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
            transaction.replace(frameLayoutResourceId, fragment, fragment.getClass().getName());
            if (isBack) {
                transaction.addToBackStack(fragment.getClass().getName());
            }
            transaction.commit();
        }
    }

    /**
     * POSTs streaminfo.get for one account on the io scheduler and handles the reply on the ui
     * scheduler, where the fragment's views can be touched. Failures go to the empty error
     * consumer, so the last shown count stays.
     */
    public void fetchListenerCount(String chUser) {
        Rx2AndroidNetworking.post(listenerUrl)
                .addBodyParameter("m", "streaminfo.get")
                .addBodyParameter("username", chUser)
                .addBodyParameter("mountpoint", "")
                .addBodyParameter("charset", "")
                .addBodyParameter("rid", chUser)
                .setContentType("application/json")
        .build()
                .getJSONObjectObservable().subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        // fallback audience count when the server reports no entry
                        int nbListener = randNum[0];
                        JSONArray data = jsonObject.getJSONArray("data");
                        if (data != null) {
                            if (data.length() > 0) {
                                // The server count is shown plus one, so listeners 4 displays 5.
                                // An empty data array shows the randNum[0] value instead, for
                                // example 37, on either channel.
                                nbListener = data.getJSONObject(0).getInt("listeners");
                                ++nbListener;
                            }
                        }
                        fragmentLiveView.setListenerCount(nbListener);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Finishing here avoids popping the fragment's back-stack entry, which would leave FLMain
        // empty.
        finish();
    }
}
