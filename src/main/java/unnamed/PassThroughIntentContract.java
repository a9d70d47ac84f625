/*
 * An activity-result contract whose input is already the Intent to launch. createIntent hands that
 * Intent back unchanged, and parseResult wraps the result code and data Intent into an
 * ActivityResult. The empty Companion is held in COMPANION.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PassThroughIntentContract extends ActivityResultContract {
   public static final PassThroughIntentContract.Companion COMPANION = new PassThroughIntentContract.Companion((DefaultConstructorMarker)null);

   public Intent buildIntent(Context context, Intent input) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(input, "input");
      return input;
   }

   @Override
   public ActivityResult parseResult(int resultCode, Intent intent) {
      return new ActivityResult(resultCode, intent);
   }

   @Override
   public Intent createIntent(Context context, Object input) {
      // The untyped input is cast to Intent, so passing any other type fails with
      // ClassCastException.
      return this.buildIntent(context, (Intent)input);
   }

   public static final class Companion {
      public Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
