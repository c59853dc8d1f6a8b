package com.ValraDex.modakeraMp3;

import android.widget.Toast;

final class Podcast28935$18
  implements Runnable
{
  final Podcast28935 owner;

  Podcast28935$18(Podcast28935 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
