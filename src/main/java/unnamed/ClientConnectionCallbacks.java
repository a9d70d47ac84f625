/*
 * Bridges BaseGmsClient connection callbacks to a zzcas result callback. On connect it fetches a
 * value from the client and reports it through zzc. Failures are reported as exceptions through
 * zzd.
 */
package unnamed;

import android.os.Bundle;
import android.os.DeadObjectException;

import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.internal.ads.zzblt;
import com.google.android.gms.internal.ads.zzcas;

public final class ClientConnectionCallbacks implements BaseGmsClient.BaseConnectionCallbacks {
   public final zzcas callback;
   public final zzblt client;

   @Override
   public final void onConnected(Bundle connectionHint) {
      try {
         this.callback.zzc(zzblt.zzb(this.client).zzp());
      } catch (DeadObjectException e) {
         // A DeadObjectException means the remote process died during the call, so it is forwarded
         // as a failure instead of thrown.
         this.callback.zzd(e);
      }
   }

   @Override
   public final void onConnectionSuspended(int cause) {
      // Suspension is reported as a failure whose message carries the numeric cause code.
      this.callback.zzd(new RuntimeException("onConnectionSuspended: " + cause));
   }

   public ClientConnectionCallbacks(zzblt client, zzcas callback) {
      super();
      this.callback = callback;
      this.client = client;
   }
}
