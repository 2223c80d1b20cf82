// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util.text;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class TextComponentBase implements ITextComponent {
    protected List<ITextComponent> field_150264_a = new ArrayList<>();
    Style style;

    /**
     * Appends without making this component's style the sibling's parent style, which 1.12.2 does.
     */
    @Override public ITextComponent func_150257_a(ITextComponent c) { field_150264_a.add(c); return this; }
    @Override public ITextComponent func_150258_a(String text) { return func_150257_a(new TextComponentString(text)); }
    @Override public List<ITextComponent> func_150253_a() { return field_150264_a; }
    @Override public ITextComponent func_150255_a(Style s) { style = s; return this; }
    @Override public Style func_150256_b() { if (style == null) style = new Style(); return style; }
    @Override public String func_150260_c() {
        StringBuilder b = new StringBuilder(func_150261_e());
        for (ITextComponent c : field_150264_a) b.append(c.func_150260_c());
        return b.toString();
    }
    /**
     * Returns plain text with no formatting codes; 1.12.2 inserts codes for each part's style.
     */
    @Override public String func_150254_d() { return func_150260_c(); }
    @Override public Iterator<ITextComponent> iterator() {
        List<ITextComponent> all = new ArrayList<>();
        all.add(this);
        for (ITextComponent c : field_150264_a) c.forEach(all::add);
        return all.iterator();
    }
    protected <T extends TextComponentBase> T copyRest(T c) {
        c.style = style;
        for (ITextComponent s : field_150264_a) c.func_150257_a(s.func_150259_f());
        return c;
    }
    @Override public String toString() { return getClass().getSimpleName() + "{siblings=" + field_150264_a + "}"; }
}
