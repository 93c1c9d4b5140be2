/*
 * Prepares the Robolectric runtime before an activity starts. It writes a signing certificate into
 * the installed package's info and registers a media store provider under the "media" authority.
 * install reads the current application, so it must run inside a Robolectric test.
 */
package com.lambda.host;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.android.providers.media.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the part of Android that Robolectric, the app's host here, leaves out: the package is
 * installed with a signing certificate, and the media store is registered.
 */
public final class Host {

    /** The signing certificate that the installed package carries. */
    public static final Signature CERTIFICATE = new Signature("3082010a0282010100c3a1f0e2");

    private Host() {
    }

    public static MediaStoreProvider install() {
        Application app = RuntimeEnvironment.getApplication();
        // This is the package manager's own mutable record, so the signatures set on it are what
        // later package lookups in the same test see.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{CERTIFICATE};
        // The provider is returned for callers that want to seed or inspect the media store;
        // StartExample ignores it.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }
}
