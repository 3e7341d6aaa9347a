package br.com.quadevo.mdm.libs.android.core;

/**
 * A task of one SDK module, run by {@link MDMExecutorService}.
 */
public abstract class MDMRunnable implements Runnable {

    /**
     * MDMExecutorService logs a throwable that escapes this task under this name.
     */
    private final String moduleName;

    public MDMRunnable(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleName() {
        return moduleName;
    }
}
