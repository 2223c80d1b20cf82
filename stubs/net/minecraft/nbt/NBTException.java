// Stand-in for Minecraft 1.12.2 (no registry serves it): what the launcher calls.
package net.minecraft.nbt;

public class NBTException extends Exception {
    public NBTException(String message, String text, int at) {
        // Minecraft keeps only the last 35 characters, prefixed with "...".
        super(message + " at: " + text.substring(0, Math.min(at, text.length())) + "<--[HERE]");
    }
}
