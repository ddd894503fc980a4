/*
 * Stand-in for the old CameraX alpha API (androidx.camera.core), which no registry serves: the
 * base of the use cases that CameraX binds to a lifecycle. Each use case keeps the lens it asks for.
 */
package androidx.camera.core;

public abstract class UseCase {

    private final CameraX.LensFacing mLensFacing;

    UseCase(CameraX.LensFacing lensFacing) {
        mLensFacing = lensFacing;
    }

    CameraX.LensFacing getLensFacing() {
        return mLensFacing;
    }

    /** The bound camera starts: called on the main thread. */
    abstract void onCameraStarted(Frame frame);
}
