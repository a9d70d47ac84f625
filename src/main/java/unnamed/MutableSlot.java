/*
 * Holds a mutable status, timestamp, value and retry count around a fixed zzjg config, which is
 * required: a null config throws NullPointerException.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzjg;

public final class MutableSlot {
   public int status;
   public long lastTimestamp;
   public Object value;
   public int retryCount;
   public final zzjg config;

   public MutableSlot(zzjg config) {
      super();
      if(config != null) {
         this.config = config;
      } else {
         throw new NullPointerException();
      }
   }
}
