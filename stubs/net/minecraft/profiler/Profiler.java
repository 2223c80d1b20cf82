// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.profiler;

import java.util.ArrayList;
import java.util.List;

/** Tracks the nested section names; nothing is timed on this host. */
public class Profiler {
    public boolean field_76327_a;
    private final List<String> sections = new ArrayList<>();
    public void func_76317_a() { sections.clear(); }
    /**
     * Records even while field_76327_a is false; Minecraft records only while it is true.
     */
    public void func_76320_a(String name) { sections.add(name); }
    public void func_76319_b() { if (!sections.isEmpty()) sections.remove(sections.size() - 1); }
    public void func_76318_c(String name) { func_76319_b(); func_76320_a(name); }
    public String func_76322_c() { return sections.isEmpty() ? "[UNKNOWN]" : String.join(".", sections); }
    public void startSection(String name) { func_76320_a(name); }
    public void endSection() { func_76319_b(); }
}
