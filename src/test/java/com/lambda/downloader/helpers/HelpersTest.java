/*
 * Checks two helpers under Robolectric. XOREncrypt's decryptString must undo encryptString for the
 * same key, and getIt must equal the Base64 of the SHA digest of the host's signing certificate.
 * MediaScannerHelper.scanFile, run on a file already in the media store, must announce that row's
 * URI to video observers. Host.install() comes first in each test.
 */
package com.lambda.downloader.helpers;

import android.app.Application;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;

import com.lambda.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.security.MessageDigest;

import static com.lambda.AppTestSupport.appFolder;
import static com.lambda.AppTestSupport.waitFor;
import static com.lambda.AppTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void xorDecryptUndoesEncryptAndTheKeyIsTheSigningCertificatesSha() throws Exception {
        String secret = "https://m.facebook.com/video";
        String encrypted = XOREncrypt.encryptString(secret, "key");
        // Without this check the round trip below would also pass for an encryption that changed
        // nothing.
        assertNotEquals(secret, encrypted);
        assertEquals(secret, XOREncrypt.decryptString(encrypted, "key"));

        Host.install();
        byte[] sha = MessageDigest.getInstance("SHA").digest(Host.CERTIFICATE.toByteArray());
        // Base64.DEFAULT ends the text with a line break, so a 20-byte SHA-1 digest is expected as
        // 28 characters plus a newline.
        assertEquals(Base64.encodeToString(sha, Base64.DEFAULT), XOREncrypt.getIt(app));
    }

    @Test
    public void aScannedFilesUriIsAnnouncedToObservers() throws Exception {
        Host.install();
        File video = writeFile(appFolder(), "1.mp4", 10);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, video.getAbsolutePath());
        Uri known = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        final Uri[] announced = new Uri[1];
        // Descendants are included because the notification names the row URI; the insert came
        // before registration, so only the scan can fill announced.
        app.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
                new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        announced[0] = uri;
                    }
                });
        MediaScannerHelper.scanFile(app, video.getAbsolutePath());
        waitFor(() -> announced[0] != null);
        // Equality shows the scan reused the row inserted above, since a second row would carry a
        // new id.
        assertEquals(known, announced[0]);
    }
}
