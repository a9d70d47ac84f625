/*
 * Wraps one zzawo instance so that running the task later passes it to the static zzawo.zzn
 * method.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzawo;

public final class AdsStaticCallRunnable implements Runnable {
   public final zzawo owner;

   public AdsStaticCallRunnable(zzawo owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      zzawo.zzn(owner);
   }
}
