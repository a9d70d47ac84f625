/*
 * A stateless transformer that rejects a null tracker and otherwise returns it unchanged; a shared
 * INSTANCE is provided.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class IdentityTrackerTransform implements TrackerTransformer {
   public static final IdentityTrackerTransform INSTANCE = new IdentityTrackerTransform();

   @Override
   public Tracker transform(Tracker tracker) {
      Intrinsics.checkNotNullParameter(tracker, "tracker");
      return tracker;
   }
}
