package com.ValraDex.modakeraMp3;

final class Podcast28934$15 implements RemoteInfoTask.Listener {
   final AudioItem item;
   final Podcast28934 podcast;

   Podcast28934$15(Podcast28934 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onInfo(StreamInfo info) {
      Podcast28934.showTrackInfoDialog(podcast, item, info);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only these two codes keep the HTML. Any other error shows no dialog and no message.
      if(errorCode == -3 || errorCode == -1) {
         podcast.lastBadHtml = html;
      }

   }
}
