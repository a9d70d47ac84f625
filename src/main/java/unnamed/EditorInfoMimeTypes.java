/*
 * Sets the content MIME types an editor accepts onto an EditorInfo.
 */
package unnamed;

import android.view.inputmethod.EditorInfo;

public abstract class EditorInfoMimeTypes {
   public static void setContentMimeTypes(EditorInfo info, String[] mimeTypes) {
      info.contentMimeTypes = mimeTypes;
   }
}
