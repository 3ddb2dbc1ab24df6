package org.cydavia;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's gap: ParcelFileDescriptor.detachFd asks the JVM's FileDescriptor for libcore members
 * that it lacks. This hands the raw descriptor on the JVM's way and leaves the closed
 * ParcelFileDescriptor owning none; Robolectric's own shadow does the rest.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() throws IOException {
        int raw = getFd();
        FileDescriptor descriptor = getFileDescriptor();
        ReflectionHelpers.setField(descriptor, "fd", -1);
        close();
        return raw;
    }
}
