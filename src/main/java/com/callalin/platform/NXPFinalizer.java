package com.callalin.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A release step of an SDK singleton. Every finalizer made is kept, and finalizeAll runs them
 * all when the SDK is released, so the next start builds everything afresh.
 */
public abstract class NXPFinalizer {
    /**
     * This list is never cleared, so every finalizer runs on each finalizeAll. Because the list
     * holds them, the garbage collector never calls their finalize.
     */
    private static final List<NXPFinalizer> finalizers = new CopyOnWriteArrayList<>();

    protected NXPFinalizer() {
        finalizers.add(this);
    }

    @Override
    public abstract void finalize();

    public static void finalizeAll() {
        for (NXPFinalizer finalizer : finalizers) {
            finalizer.finalize();
        }
    }
}
