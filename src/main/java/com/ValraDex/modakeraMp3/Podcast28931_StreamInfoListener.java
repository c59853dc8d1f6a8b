/*
 * Turns a RemoteInfoTask's outcome for one item into a call on its Podcast28931 screen, so the
 * track info dialog opens on success and on every error alike.
 */
package com.ValraDex.modakeraMp3;

final class Podcast28931_StreamInfoListener implements RemoteInfoTask.Listener {
   final AudioItem item;
   final Podcast28931 podcast;

   Podcast28931_StreamInfoListener(Podcast28931 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      podcast.showTrackInfoDialog(item, info);
   }

   @Override
   public final void onError(String streamUrl, int errorCode) {
      // Only these two codes record the URL. Every error shows the title and description only.
      if(errorCode == RemoteInfoTask.ERROR_FORMAT || errorCode == RemoteInfoTask.ERROR_CONNECTION) {
         podcast.lastBadUrl = streamUrl;
      }
      // The shared empty instance lets the screen tell by identity that no stream status was
      // found.
      podcast.showTrackInfoDialog(item, StreamInfo.empty());
   }
}
