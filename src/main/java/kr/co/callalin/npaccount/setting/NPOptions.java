package kr.co.callalin.npaccount.setting;

/**
 * Options the game sets for the SDK.
 */
public class NPOptions {
    /**
     * A Java boolean field, so false until set.
     */
    private boolean useNexonCI;

    /**
     * Whether the SDK's screens show the maker's title image.
     */
    public boolean useNexonCI() {
        return useNexonCI;
    }

    /**
     * False until set, so by default the push-agreement toast is shown.
     */
    private boolean skipPushAgree;

    /**
     * Whether the push-agreement toast is left out after the terms are agreed to.
     */
    public boolean isSkipPushAgree() {
        return skipPushAgree;
    }
}
