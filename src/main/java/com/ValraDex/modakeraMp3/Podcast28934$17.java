package com.ValraDex.modakeraMp3;

final class Podcast28934$17 implements Runnable {
   final AudioItem item;
   final Podcast28934 podcast;

   Podcast28934$17(Podcast28934 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows the dialog with only the item's title and description; every other field is empty.
      podcast.removeDialog(3);
      Podcast28934.dismissLoadingDialog(podcast);
      Podcast28934.resetTrackInfo(podcast);
      podcast.trackInfoTitle = item.title;
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.description;
      Podcast28934.refreshAdapter(podcast);
      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
   }
}
