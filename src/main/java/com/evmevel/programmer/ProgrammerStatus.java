/*
 * Lists the programmer's display states. Each state pairs a resource name with whether the screen
 * is lit, and only BLANK is unlit.
 */
package com.evmevel.programmer;

public enum ProgrammerStatus {
    READY("ready", true),
    WRITING("writing", true),
    COMPLETE("complete", true),
    BLANK("blank", false);

    public final String resourceName;
    public final boolean screenLit;

    ProgrammerStatus(String resourceName, boolean screenLit) {
        this.resourceName = resourceName;
        this.screenLit = screenLit;
    }
}
