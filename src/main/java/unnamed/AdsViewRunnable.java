/*
 * Captures a zzazu owner and a View so that running the task later calls zzc on that view.
 */
package unnamed;

import android.view.View;

import com.google.android.gms.internal.ads.zzazu;

public final class AdsViewRunnable implements Runnable {
   public final View view;
   public final zzazu owner;

   public AdsViewRunnable(zzazu owner, View view) {
      this.view = view;
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.zzc(view);
   }
}
