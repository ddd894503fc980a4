/*
 * Stand-in for the Android runtime's process start under Robolectric. A phone starts each run in
 * a new process, with the project's singletons unset, and runs the manifest's FirebaseInitProvider
 * before Application.onCreate; Robolectric keeps static fields from one test to the next and runs
 * providers after onCreate. This application clears the project's singletons, makes BleManager's
 * static parts anew, gives it an empty keystore and starts Firebase first, then starts the app's own
 * MainApplication.
 */
package com.lanvalio.stubs;

import com.google.firebase.FirebaseApp;
import com.lanvalio.bic.panelist.MainApplication;
import com.lanvalio.ble.core.BleManager;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Stream;

public class HostApplication extends MainApplication {

    @Override
    public void onCreate() {
        clearSingletons();
        KeyStoreStandIn.install();
        restartBleManager();
        // a new process has no Firebase app of the one before (Robolectric keeps it, with its context)
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }

    /**
     * BleManager's adapter and event dispatcher are static final: a new process makes them anew. As
     * Robolectric instruments ble.core (robolectric.properties), their initialiser runs again here.
     */
    private static void restartBleManager() {
        ReflectionHelpers.callStaticMethod(BleManager.class, "__staticInitializer__");
    }

    /** The names of the project's singletons and of the static fields that cache one. */
    private static final Set<String> SINGLETONS = Set.of("instance", "mTasksManager", "mBackgroundController");

    /** Unsets every static, non-final field of the project's classes named in SINGLETONS. */
    private static void clearSingletons() {
        try {
            Path app = Path.of(MainApplication.class.getClassLoader()
                    .getResource("com/lanvalio/bic/panelist/MainApplication.class").toURI());
            Path root = app.getParent().getParent().getParent().getParent().getParent();
            try (Stream<Path> files = Files.walk(root.resolve("com/lanvalio"))) {
                files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                    String name = root.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    try {
                        for (Field f : Class.forName(name, false, MainApplication.class.getClassLoader()).getDeclaredFields()) {
                            if (SINGLETONS.contains(f.getName()) && Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                                f.setAccessible(true);
                                f.set(null, null);
                            }
                        }
                    } catch (Throwable ignored) {
                        // a class without such a field
                    }
                });
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
