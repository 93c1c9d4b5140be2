/*
 * Test helpers: the app folder on external storage, named after the package; writing zero-filled
 * files into it; and polling the main looper until work done on other threads shows its result.
 */
package com.lambda;

import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app folder and waiting for work that other threads do. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static File appFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getPackageName());
        // mkdirs returns false when the folder already exists, so its result is ignored and
        // repeated calls do no harm.
        folder.mkdirs();
        return folder;
    }

    public static File writeFile(File folder, String name, int size) throws Exception {
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        // The file holds size zero bytes, and a size of 0 gives an empty file.
        out.write(new byte[size]);
        out.close();
        return file;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 100 rounds with a 50 ms sleep give the five-second limit. The looper is idled at the
        // start of each round so that posted results run before the check.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        // One last check after the final sleep; if it fails, the test fails with "timed out".
        assertTrue("timed out", condition.call());
    }
}
