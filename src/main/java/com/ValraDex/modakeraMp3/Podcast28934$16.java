package com.ValraDex.modakeraMp3;

final class Podcast28934$16 implements TrackInfoCallback {
   final AudioItem item;
   final Podcast28934 podcast;

   Podcast28934$16(Podcast28934 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // The loading dialogs are closed before dialog 2 opens.
      podcast.removeDialog(3);
      Podcast28934.dismissLoadingDialog(podcast);
      podcast.trackInfoTitle = item.title;
      // A null trackInfo still shows the dialog, with empty artist, album and year.
      if(trackInfo != null) {
         podcast.trackInfoArtist = trackInfo.artist;
         podcast.trackInfoAlbum = trackInfo.album;
         podcast.trackInfoYear = trackInfo.year;
      } else {
         podcast.trackInfoArtist = "";
         podcast.trackInfoAlbum = "";
         podcast.trackInfoYear = "";
      }

      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.description;
      Podcast28934.refreshAdapter(podcast);
      podcast.showingTrackInfo = true;
      // Unlike Podcast28934$17, this resets after the fields are filled.
      Podcast28934.resetTrackInfo(podcast);
      podcast.showDialog(2);
   }
}
