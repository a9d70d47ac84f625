/*
 * Builds a MediaCodec encryption pattern from counts of encrypted and skipped blocks.
 */
package unnamed;

import android.media.MediaCodec;

public abstract class CryptoPatterns {
   public static MediaCodec.CryptoInfo.Pattern createPattern(int blocksToEncrypt, int blocksToSkip) {
      return new MediaCodec.CryptoInfo.Pattern(blocksToEncrypt, blocksToSkip);
   }
}
