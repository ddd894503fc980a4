/*
 * Stand-in for the old CameraX alpha API (androidx.camera.core) and the camera device behind it.
 * A run puts an image in front of a camera with setImage; while a lifecycle that use cases are
 * bound to is started, the camera shows that image to its previews and hands it to its analyses
 * every 100 ms (a black 640x480 frame while no image is set).
 */
package androidx.camera.core;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class CameraX {

    public enum LensFacing {
        FRONT,
        BACK
    }

    private static final Map<LensFacing, Frame> sFrames = new EnumMap<>(LensFacing.class);
    private static final List<Bound> sBound = new CopyOnWriteArrayList<>();
    private static ScheduledExecutorService sCamera = null;

    private CameraX() {
    }

    /** Puts an image in front of the camera facing that way; null takes it away. */
    public static synchronized void setImage(LensFacing lens, @Nullable Bitmap image) {
        if (image == null) {
            sFrames.remove(lens);
        } else {
            sFrames.put(lens, new Frame(image));
        }
    }

    static synchronized Frame frame(LensFacing lens) {
        final Frame frame = sFrames.get(lens);
        return frame != null ? frame : new Frame(640, 480);
    }

    public static void bindToLifecycle(LifecycleOwner owner, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (isBound(owner, useCase)) {
                continue;
            }
            final Bound bound = new Bound(owner, useCase);
            sBound.add(bound);
            owner.getLifecycle().addObserver(bound);
        }
        startCamera();
    }

    /** Unbinds every use case of every lifecycle. */
    public static void unbindAll() {
        for (Bound bound : sBound) {
            bound.unbind();
        }
    }

    /** Whether the use case is bound to a lifecycle that is started. */
    static boolean isStarted(UseCase useCase) {
        for (Bound bound : sBound) {
            if (bound.useCase == useCase && bound.started) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBound(LifecycleOwner owner, UseCase useCase) {
        for (Bound bound : sBound) {
            if (bound.owner == owner && bound.useCase == useCase) {
                return true;
            }
        }
        return false;
    }

    private static synchronized void startCamera() {
        if (sCamera != null) {
            return;
        }
        sCamera = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "CameraX stand-in");
            thread.setDaemon(true);
            return thread;
        });
        sCamera.scheduleWithFixedDelay(() -> {
            for (Bound bound : sBound) {
                if (bound.started && bound.useCase instanceof ImageAnalysis) {
                    ((ImageAnalysis) bound.useCase).deliver(frame(bound.useCase.getLensFacing()));
                }
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    private static final class Bound implements LifecycleEventObserver {
        final LifecycleOwner owner;
        final UseCase useCase;
        volatile boolean started = false;

        Bound(LifecycleOwner owner, UseCase useCase) {
            this.owner = owner;
            this.useCase = useCase;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START) {
                started = true;
                useCase.onCameraStarted(frame(useCase.getLensFacing()));
            } else if (event == Lifecycle.Event.ON_STOP) {
                started = false;
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                unbind();
            }
        }

        void unbind() {
            started = false;
            sBound.remove(this);
            owner.getLifecycle().removeObserver(this);
        }
    }
}
