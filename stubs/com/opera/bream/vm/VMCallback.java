/*
 * Stand-in, not the engine: the callback interface of the bytecode VM that runs the browser's UI
 * program. The real VM cannot be had here; these are the methods that the platform overrides.
 */
package com.opera.bream.vm;

import java.io.IOException;

public interface VMCallback {
    /** A native function of the program: the arguments are on the VM stack, the result goes back there. */
    void invoke(int function) throws Throwable;

    void throwUnhandledException() throws Throwable;

    void closeDebuggerConnection() throws IOException;

    boolean debug(String s);

    void freeMemory(boolean aggressive);

    void loadProgress(int n);

    void markLiveObjects();

    void objectFreed(Object object);

    void objectMoved(int ref, int newRef);

    void objectsMoved();

    void programTerminated();

    void allocatePermanentObjects();
}
