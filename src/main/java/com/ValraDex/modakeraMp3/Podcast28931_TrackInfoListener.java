/*
 * Receives a TrackInfoTask's result for one item on its Podcast28931 screen. On success it copies
 * the title, tags and description into the screen's fields and opens dialog 2. On failure it
 * clears the request and hands over to Podcast28931_TrackInfoError.
 */
package com.ValraDex.modakeraMp3;

final class Podcast28931_TrackInfoListener implements TrackInfoListener {
   final AudioItem item;
   final Podcast28931 podcast;

   Podcast28931_TrackInfoListener(Podcast28931 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(TrackInfo trackInfo) {
      // The loading dialog is closed before dialog 2 opens.
      podcast.removeDialog(3);
      podcast.trackInfoTitle = item.title;
      // A null trackInfo still shows the dialog, with empty artist, album and year.
      if(trackInfo != null) {
         // A tag the file lacks is null in TrackInfo and is copied as null, unlike the "" used
         // when trackInfo itself is null.
         podcast.trackInfoArtist = trackInfo.artist;
         podcast.trackInfoAlbum = trackInfo.album;
         podcast.trackInfoYear = trackInfo.year;
      } else {
         podcast.trackInfoArtist = "";
         podcast.trackInfoAlbum = "";
         podcast.trackInfoYear = "";
      }

      // The tags come from a file, so the stream status part stays empty.
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.description;
      podcast.refreshAdapter();
      podcast.showingTrackInfo = true;
      // Clearing loadTask and pendingItem records that no request is running any more.
      podcast.loadTask = null;
      podcast.pendingItem = null;
      podcast.showDialog(2);
   }

   @Override
   public final void onTaskFailed(Exception exception) {
      podcast.loadTask = null;
      podcast.pendingItem = null;
      new Podcast28931_TrackInfoError(podcast).run();
   }
}
