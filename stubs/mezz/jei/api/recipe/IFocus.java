// Stand-in for the JEI mod's API (no registry serves it): only what the mod calls.
package mezz.jei.api.recipe;

public interface IFocus<V> {
    enum Mode { INPUT, OUTPUT }
}
