/*
 * Holds one NPOptions object for the process, created eagerly with the class, so every getOptions
 * call returns the same mutable settings.
 */
package kr.co.callalin.npaccount.setting;

/**
 * Holds the SDK's options.
 */
public class NPOptionManager {
    private static final NPOptionManager instance = new NPOptionManager();

    private final NPOptions options = new NPOptions();

    public static NPOptionManager getInstance() {
        return instance;
    }

    public NPOptions getOptions() {
        return options;
    }
}
