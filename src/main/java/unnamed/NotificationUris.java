/*
 * Static wrappers over the Cursor methods that read and set the list of notification URIs, with
 * Kotlin-style checks that reject null arguments.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationUris {
   public static final NotificationUris INSTANCE = new NotificationUris();

   public static final List getNotificationUris(Cursor cursor) {
      Intrinsics.checkNotNullParameter(cursor, "cursor");
      List<Uri> notificationUris = cursor.getNotificationUris();
      // Fails fast if the cursor returns null, so the result handed back is never null.
      Intrinsics.checkNotNull(notificationUris);
      return notificationUris;
   }

   public static final void setNotificationUris(Cursor cursor, ContentResolver cr, List uris) {
      Intrinsics.checkNotNullParameter(cursor, "cursor");
      Intrinsics.checkNotNullParameter(cr, "cr");
      Intrinsics.checkNotNullParameter(uris, "uris");
      cursor.setNotificationUris(cr, uris);
   }
}
