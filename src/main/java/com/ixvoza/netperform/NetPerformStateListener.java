/*
 * Callbacks for start, stop and personalization results; errors signal missing permissions or
 * remote deactivation.
 */
package com.ixvoza.netperform;

public interface NetPerformStateListener {
   void onStarted();

   void onPersonalizedStarted();

   void onPersonalizationUpdated();

   void onStopped();

   void onPersonalizedStopped();

   void onError(Error errorId);

   enum Error {
      MISSING_PERMISSIONS,
      DEACTIVATED_REMOTELY
   }
}
