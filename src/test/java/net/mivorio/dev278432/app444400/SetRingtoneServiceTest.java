/*
 * Runs SetRingtoneService once, on the first item of AudioServiceTest's playlist with the
 * notification ringtone type. It then checks that the system's default notification sound is now a
 * readable content URI.
 */
package net.mivorio.dev278432.app444400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;


@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void anAssetTrackBecomesTheNotificationSound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, AudioServiceTest.buildPlaylist().getItem(0));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, AudioServiceTest.FOLDER);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // The intent service is built and its handler run synchronously, so the setting is already
        // written when the assertions below read it.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();

        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(uri);
        // An authority of "media" shows the sound was registered as a media-store entry.
        assertEquals("media", uri.getAuthority());
        InputStream copy = context.getContentResolver().openInputStream(uri);
        // Reading at least one byte shows the copy has content: read returns -1 on an empty
        // stream.
        assertTrue(copy.read() >= 0);
        copy.close();
    }
}
