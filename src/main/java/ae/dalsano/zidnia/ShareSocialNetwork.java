/*
 * Helpers that start activities for sharing text and for opening social pages.
 * shareToAllSocialNetworks wraps a plain-text ACTION_SEND in a system chooser, and the other
 * methods build ACTION_VIEW intents. The YouTube, Facebook and Twitter helpers go through
 * getAppIntent, which aims the intent at the app's package with an app-specific URI when that
 * package is installed, and otherwise falls back to a web URL. getOpenFacebookIntent only returns
 * its intent, so the caller must start it.
 */
package ae.dalsano.zidnia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class ShareSocialNetwork {

    public static void shareToAllSocialNetworks(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void openURL(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void getOpenYoutubeChannel(Context context, String url) {
        context.startActivity(getAppIntent(context, "com.google.android.youtube", url, url));
    }

    public static Intent getOpenFacebookIntent(Context context, String url) {
        return getAppIntent(context, "com.facebook.katana", "fb://facewebmodal/f?href=" + url, url);
    }

    public static void openTwitterPage(Context context, String userId, String screenName) {
        String user = userId == null ? "screen_name=" + screenName : "user_id=" + userId;
        context.startActivity(getAppIntent(context, "com.twitter.android", "twitter://user?" + user, "https://twitter.com/intent/user?" + user));
    }

    public static void chatWhatsappUnSavedNum(Context context, String number) {
        // Every non-digit is stripped, so "+971 50-000" becomes 97150000; a null number throws
        // NullPointerException.
        openURL(context, "https://api.whatsapp.com/send?phone=" + number.replaceAll("[^0-9]", ""));
    }

    private static Intent getAppIntent(Context context, String appPackage, String appUrl, String url) {
        try {
            // Only this lookup picks the branch: getPackageInfo throws NameNotFoundException when
            // the package is not installed.
            context.getPackageManager().getPackageInfo(appPackage, 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)).setPackage(appPackage);
        } catch (PackageManager.NameNotFoundException e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
    }
}
