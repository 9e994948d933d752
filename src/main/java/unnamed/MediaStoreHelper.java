/*
 * Builds the MediaStore request that moves the given URIs to trash; the returned PendingIntent
 * must be launched to ask the user.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

public final class MediaStoreHelper {
    public static PendingIntent createTrashRequest(ContentResolver resolver, List<Uri> uris) {
        return MediaStore.createTrashRequest(resolver, uris, true);
    }
}
