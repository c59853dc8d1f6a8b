package com.ValraDex.modakeraMp3;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final List<String> broadcasts = new ArrayList<>();

    private void setAs(final AudioItem item, final int type) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra("com.ValraDex.modakeraMp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ValraDex.modakeraMp3.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.ValraDex.modakeraMp3.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    private static int size(final InputStream in) throws Exception {
        int size = 0;
        try {
            while (in.read() != -1)
                size++;
        } finally {
            in.close();
        }
        return size;
    }

    @Test
    public void copiesAnAssetToSharedStorageAndMakesItTheDefaultAlarmOrBroadcastsError() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter("com.ValraDex.modakeraMp3.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ValraDex.modakeraMp3.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        setAs(new AudioItem(AudioItem.Source.ASSET, "chime.wav", "Chime", null), RingtoneManager.TYPE_ALARM);
        final Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        assertEquals(size(context.getAssets().open("chime.wav")), size(context.getContentResolver().openInputStream(alarm)));

        setAs(new AudioItem(AudioItem.Source.ASSET, "missing.wav", "Missing", null), RingtoneManager.TYPE_RINGTONE);

        assertEquals("[RINGTONE_SET, ERROR]", broadcasts.toString());
    }
}
