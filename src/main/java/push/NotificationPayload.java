/*
 * Reads a push message's data map into the fields of one notification. Title, text and ticker are
 * copied as sent. The channel falls back to the app's default channel string when
 * FirebaseService.isNonEmpty rejects the sent one. The destination path is read under a key taken
 * from a string resource.
 */
package push;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.taldetix.meteodrome.FirebaseService;
import com.taldetix.meteodrome.R;

import java.util.Map;

/**
 * The notification that a push message's data payload describes.
 */
public class NotificationPayload {
    public final String title;
    public final String text;
    public final String ticker;
    public final String channelId;
    public final String destinationPath;

    public NotificationPayload(Context context, RemoteMessage message) {
        Map<String, String> data = message.getData();
        title = data.get("title");
        text = data.get("text");
        ticker = data.get("ticker");
        String channel = data.get("channelId");
        // Without a channel the one the app creates is used.
        channelId = FirebaseService.isNonEmpty(channel) ? channel : context.getString(R.string.default_channel_id);
        destinationPath = data.get(context.getString(R.string.notifDestinationPathKey));
    }

    /**
     * Only title and text are checked, so ticker and destinationPath may still be null in a valid
     * payload.
     */
    public boolean isValid() {
        return FirebaseService.isNonEmpty(title) && FirebaseService.isNonEmpty(text);
    }
}
