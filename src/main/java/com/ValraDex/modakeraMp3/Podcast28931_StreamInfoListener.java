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
   public final void onError(String html, int errorCode) {
      // Only these two codes keep the HTML. Every error shows the title and description only.
      if(errorCode == -3 || errorCode == -1) {
         podcast.lastBadHtml = html;
      }
      podcast.showTrackInfoDialog(item, StreamInfo.empty());
   }
}
