/*
 * Shows the live-stream screen of RadioActivity and turns its taps into calls on that activity.
 * The activity pushes player state back through the public on* methods and setListenerCount. Taps
 * on play, the progress bar and the channel area drive playAndPause, stopRadio and playSound. The
 * activity then reports loading, started and stopped, which swap the play button, progress bar and
 * imageView4. The fragment shares currentChannel, RADIO_URL and titleResource with the activity,
 * streamTitle keeps the last metadata text for sharing, and each push method returns early while
 * the fragment has no view.
 */
package ae.dalsano.zidnia;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class FragmentLiveView extends Fragment {
    /**
     * Set in onAttach and null before it, so the click handlers and push methods depend on the
     * fragment being attached.
     */
    RadioActivity activity;
    /**
     * Last title built in onNewStreamTitle, later shared together with the channel URL.
     */
    String streamTitle;

    public FragmentLiveView() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be RadioActivity; any other host throws ClassCastException
        // here.
        activity = (RadioActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.FLShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the latest stream title followed by the URL of the selected channel; with
                // channel 1 selected, RADIO_URL[1] is appended.
                ShareSocialNetwork.shareToAllSocialNetworks(getActivity(), streamTitle + " " + activity.RADIO_URL[activity.currentChannel]);
            }
        });
        view.findViewById(R.id.IVPlayPause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playAndPause();

            }
        });
        // The clicked view is passed on, so switchChannel looks up its ids inside this container's
        // subtree.
        view.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchChannel(v);
            }
        });
        // The progress bar is shown only while buffering; tapping it stops the radio and stopRadio
        // restores the play button.
        view.findViewById(R.id.progressBar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.stopRadio();
            }
        });
        view.findViewById(R.id.imageView19).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareSocialNetwork.getOpenYoutubeChannel(activity, activity.youtube);
            }
        });
        view.findViewById(R.id.imageView20).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareSocialNetwork.openURL(activity, activity.blog);
            }
        });
        view.findViewById(R.id.imageView17).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareSocialNetwork.getOpenYoutubeChannel(activity, activity.soundCloud);
            }
        });
    }

    /**
     * Toggles currentChannel between 0 and 1 and swaps the page bullets, icon and background to
     * match. It resets the audience text to the bare label, then restarts playback on the new
     * channel through playSound. Every id looked up here must be a descendant of the clicked
     * container.
     */
    private void switchChannel(View v) {
        if (activity.currentChannel == 0) {
            activity.currentChannel = 1;
            ((ImageView) v.findViewById(R.id.IVChangeFrag1)).setImageResource(R.drawable.bullet);
            ((ImageView) v.findViewById(R.id.IVChangeFrag2)).setImageResource(R.drawable.bullet_active);
            ((ImageView) v.findViewById(R.id.ziniIcon)).setImageResource(R.drawable.zidni_radio_2);
            ((TextView) v.findViewById(R.id.TVAudiance)).setText(getString(R.string.Audiance) + " ");
            ((ImageView) v.findViewById(R.id.imageView8)).setImageResource(R.drawable.bg_2_2);
        } else {
            activity.currentChannel = 0;
            ((ImageView) v.findViewById(R.id.IVChangeFrag1)).setImageResource(R.drawable.bullet_active);
            ((ImageView) v.findViewById(R.id.IVChangeFrag2)).setImageResource(R.drawable.bullet);
            ((ImageView) v.findViewById(R.id.ziniIcon)).setImageResource(R.drawable.zini_icon);
            ((TextView) v.findViewById(R.id.TVAudiance)).setText(getString(R.string.Audiance) + " ");
            ((ImageView) v.findViewById(R.id.imageView8)).setImageResource(R.drawable.bg_2);
        }
        // Runs after currentChannel has changed, so the activity starts the newly selected stream
        // URL.
        activity.playSound();
    }

    /**
     * Spreads the metadata pieces across two labels: with ["Lesson", "Speaker"], TVDesc shows
     * Lesson, TVShehk shows Speaker, and streamTitle becomes "LessonSpeaker" with no separator.
     * One piece fills only TVDesc, and an empty array falls back to the channel's name string.
     * TVShehk keeps its old text unless two pieces arrive.
     */
    public void onNewStreamTitle(String[] title) {
        View v = getView();
        if (v == null) {
            return;
        }
        if (title.length > 1) {
            ((TextView) v.findViewById(R.id.TVDesc)).setText(title[0]);
            ((TextView) v.findViewById(R.id.TVShehk)).setText(title[1]);
            streamTitle = title[0] + title[1];
        } else if (title.length > 0) {
            ((TextView) v.findViewById(R.id.TVDesc)).setText(title[0]);
            streamTitle = title[0];
        } else {
            ((TextView) v.findViewById(R.id.TVDesc)).setText(activity.titleResource[activity.currentChannel]);
            streamTitle = ((TextView) v.findViewById(R.id.TVDesc)).getText().toString();
        }
    }

    /**
     * Restores the play button after a stop; the only difference from onPlayMusic is the icon it
     * sets.
     */
    public void onPauseMusic() {
        View v = getView();
        if (v == null) {
            return;
        }
        v.findViewById(R.id.IVPlayPause).setVisibility(View.VISIBLE);
        v.findViewById(R.id.progressBar).setVisibility(View.GONE);
        v.findViewById(R.id.imageView4).setVisibility(View.GONE);
        ((ImageView) v.findViewById(R.id.IVPlayPause)).setImageResource(R.drawable.play_circle);
    }


    public void onPlayMusic() {
        View v = getView();
        if (v == null) {
            return;
        }
        v.findViewById(R.id.IVPlayPause).setVisibility(View.VISIBLE);
        v.findViewById(R.id.progressBar).setVisibility(View.GONE);
        v.findViewById(R.id.imageView4).setVisibility(View.GONE);
        ((ImageView) v.findViewById(R.id.IVPlayPause)).setImageResource(R.drawable.ic_pause);
    }

    public void onBuffer() {
        View v = getView();
        if (v == null) {
            return;
        }
        // INVISIBLE rather than GONE keeps the button's space in the layout, so nothing shifts
        // while loading.
        v.findViewById(R.id.IVPlayPause).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.imageView4).setVisibility(View.VISIBLE);
        v.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    /**
     * A count of 12 shows the Audiance string followed by " 12".
     */
    public void setListenerCount(int count) {
        View v = getView();
        if (v == null) {
            return;
        }
        ((TextView) v.findViewById(R.id.TVAudiance)).setText(getString(R.string.Audiance) + " " + count);
    }
}
