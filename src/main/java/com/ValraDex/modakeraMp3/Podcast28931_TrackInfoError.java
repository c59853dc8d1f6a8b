/*
 * Ends a failed track info request. It must run on the main thread because it shows a Toast;
 * TrackInfoListener.onTaskFailed calls run() directly after clearing loadTask and pendingItem.
 */
package com.ValraDex.modakeraMp3;

import android.widget.Toast;

final class Podcast28931_TrackInfoError implements Runnable {
   final Podcast28931 podcast;

   Podcast28931_TrackInfoError(Podcast28931 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      // Closes dialog 3 and shows a toast instead of dialog 2.
      podcast.removeDialog(3);
      Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
