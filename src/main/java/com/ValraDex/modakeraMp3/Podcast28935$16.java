package com.ValraDex.modakeraMp3;

final class Podcast28935$16
  implements TrackInfoListener
{
  final Podcast28935 owner;
  final AudioItem val$track;

  Podcast28935$16(Podcast28935 owner, AudioItem track)
  {
    this.owner = owner;
    this.val$track = track;
  }

  @Override
  public final void onInfoLoaded(TrackInfo info)
  {
    // Dismisses dialog 3 before the info dialog 2 opens below.
    this.owner.removeDialog(3);
    Podcast28935.stopRefreshAnimation(this.owner);
    this.owner.trackInfoTitle = this.val$track.title;
    // Blanking the fields on null stops the previous track's artist, album and year from showing.
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Always cleared on this path.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.val$track.description;
    Podcast28935.refreshList(this.owner);
    this.owner.showingTrackInfo = true;
    Podcast28935.saveListState(this.owner);
    // The fields are filled in before this, so dialog 2 reads current values.
    this.owner.showDialog(2);
  }
}
