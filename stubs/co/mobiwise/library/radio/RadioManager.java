// Stand-in for the radio streaming library (co.mobiwise.library.radio), which no registry serves: it really reads
// the HTTP stream and its ICY metadata; the audio is dropped (no sound device).
package co.mobiwise.library.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RadioManager {
    private static final Pattern META = Pattern.compile("(\\w+)='(.*?)';");
    private final Context context;
    private RadioListener listener;
    private volatile HttpURLConnection connection;
    private boolean logging;

    private RadioManager(Context context) {
        this.context = context;
    }

    public static RadioManager with(Context context) {
        return new RadioManager(context);
    }

    public void registerListener(RadioListener listener) {
        this.listener = listener;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public void connect() {
        listener.onRadioConnected();
    }

    public void disconnect() {
        stopRadio();
    }

    public boolean isPlaying() {
        return connection != null;
    }

    public void startRadio(String streamURL) {
        listener.onRadioLoading();
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL(streamURL).openConnection();
            c.setRequestProperty("Icy-MetaData", "1");
            connection = c;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    play(c);
                }
            });
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            onError(null, e);
        }
    }

    public void stopRadio() {
        HttpURLConnection c = connection;
        connection = null;
        if (c != null) {
            listener.onRadioStopped();
        }
    }

    public void updateNotification(String singerName, String songName, int smallImage, int artImage) {
        Notification notification = new Notification.Builder(context)
                .setContentTitle(songName)
                .setContentText(singerName)
                .setSmallIcon(smallImage)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), artImage))
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
    }

    private void play(HttpURLConnection c) {
        try {
            DataInputStream in = new DataInputStream(c.getInputStream());
            int metaInt = c.getHeaderFieldInt("icy-metaint", 0);
            if (c != connection) {
                return;
            }
            listener.onRadioStarted();
            byte[] audio = new byte[metaInt > 0 ? metaInt : 4096];
            while (c == connection) {
                in.readFully(audio);
                if (metaInt > 0) {
                    byte[] meta = new byte[in.readUnsignedByte() * 16];
                    in.readFully(meta);
                    Matcher matcher = META.matcher(new String(meta, "UTF-8"));
                    while (c == connection && matcher.find()) {
                        listener.onMetaDataReceived(matcher.group(1), matcher.group(2));
                    }
                }
            }
        } catch (IOException e) {
            onError(c, e);
        } finally {
            c.disconnect();
        }
    }

    private void onError(HttpURLConnection c, IOException e) {
        if (logging) {
            Log.e("RadioManager", "stream failed", e);
        }
        if (c == connection) {
            connection = null;
            listener.onError();
        }
    }
}
