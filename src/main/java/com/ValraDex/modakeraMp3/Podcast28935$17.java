package com.ValraDex.modakeraMp3;

final class Podcast28935$17
  implements Runnable
{
  final Podcast28935 owner;
  final AudioItem val$track;

  Podcast28935$17(Podcast28935 owner, AudioItem track)
  {
    this.owner = owner;
    this.val$track = track;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Podcast28935.stopRefreshAnimation(this.owner);
    Podcast28935.saveListState(this.owner);
    this.owner.trackInfoTitle = this.val$track.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.val$track.description;
    Podcast28935.refreshList(this.owner);
    this.owner.showingTrackInfo = true;
    // Shows dialog 2 with the blanked fields, just as the loaded-info path does.
    this.owner.showDialog(2);
  }
}
