package com.ValraDex.modakeraMp3;

/**
 * Listener for a remote info request about one track.
 */
final class Podcast28935$15
  implements RemoteInfoTask.Listener
{
  final Podcast28935 owner;
  final AudioItem val$track;

  Podcast28935$15(Podcast28935 owner, AudioItem track)
  {
    this.owner = owner;
    this.val$track = track;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Keep the response text for these error codes
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = html;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    // Forwards the stream info for the track this listener was created with.
    Podcast28935.showTrackInfo(this.owner, this.val$track, info);
  }
}
