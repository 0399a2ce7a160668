package com.zenretec.amazingfastbrowsing;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The phone's part, for the start and the tests: Os.readlink reads this machine's links, and a
 * missing one fails with ENOENT as on Android (the USB tether check reads /sys/class/net).
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowPhoneLinux extends ShadowLinux {
    @Implementation
    public String readlink(String path) throws ErrnoException {
        try {
            return Files.readSymbolicLink(Path.of(path)).toString();
        } catch (IOException | UnsupportedOperationException missing) {
            throw new ErrnoException("readlink", OsConstants.ENOENT);
        }
    }
}
