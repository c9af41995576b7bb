// Stand-in for the native security module (a device library, not to be had here).
package com.callalin.ngsm;

public class Ngsm {
    private static final Ngsm inst = new Ngsm();

    public static Ngsm getInst() {
        return inst;
    }

    public String getNativeVersion() {
        return "stand-in";
    }
}
