/*
 * Defers a call that hands a Bundle to a zzjq service through the static zzjq.zzb method until the
 * task is run.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.measurement.internal.zzjq;

public final class ServiceBundleRunnable implements Runnable {
   public final Bundle extras;
   public final zzjq service;

   public ServiceBundleRunnable(zzjq service, Bundle bundle) {
      this.extras = bundle;
      this.service = service;
   }

   @Override
   public final void run() {
      zzjq.zzb(this.service, this.extras);
   }
}
