// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Filters player text; the stand-in has no filtering service, so every text passes unchanged. */
public interface TextFilter {
    TextFilter DUMMY = new TextFilter() {};

    default CompletableFuture<FilteredText> processStreamMessage(String text) { return CompletableFuture.completedFuture(FilteredText.passThrough(text)); }
    default CompletableFuture<List<FilteredText>> processMessageBundle(List<String> texts) {
        return CompletableFuture.completedFuture(texts.stream().map(FilteredText::passThrough).toList());
    }
}
