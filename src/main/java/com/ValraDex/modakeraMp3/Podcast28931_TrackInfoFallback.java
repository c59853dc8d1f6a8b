/*
 * Opens dialog 2 for an item with no looked-up tags or stream status, first clearing loadTask and
 * pendingItem so the screen is left with no running request.
 */
package com.ValraDex.modakeraMp3;

final class Podcast28931_TrackInfoFallback implements Runnable {
   final AudioItem item;
   final Podcast28931 podcast;

   Podcast28931_TrackInfoFallback(Podcast28931 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows the dialog with only the item's title and description; every other field is empty.
      podcast.removeDialog(3);
      podcast.loadTask = null;
      podcast.pendingItem = null;
      podcast.trackInfoTitle = item.title;
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.description;
      // refreshAdapter runs before showingTrackInfo is set and the dialog is shown, in the same
      // order as TrackInfoListener.onInfoLoaded.
      podcast.refreshAdapter();
      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
   }
}
