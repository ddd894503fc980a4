/*
 * Stand-in for the old CameraX alpha API (androidx.camera.core): a camera frame.
 */
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {

    Image getImage();

    @Override
    void close();
}
