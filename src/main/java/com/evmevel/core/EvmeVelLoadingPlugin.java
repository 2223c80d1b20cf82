/*
 * Registers three bytecode transformers with FML and excludes its own package from transformation,
 * so the plugin and the transformers are never rewritten themselves; every other hook supplies
 * nothing.
 */
package com.evmevel.core;

import java.util.Map;

import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

/**
 * The coremod: FML finds it by the FMLCorePlugin entry of the mod jar's manifest and runs the
 * transformers it returns on every class it loads afterwards.
 */
@IFMLLoadingPlugin.TransformerExclusions("com.evmevel.core.")
// The transformers match members by their SRG names, which FML's deobfuscation (index 1000) gives.
@IFMLLoadingPlugin.SortingIndex(1001)
public final class EvmeVelLoadingPlugin implements IFMLLoadingPlugin {
    @Override
    public String[] getASMTransformerClass() {
        // The names come from class literals, so renaming a transformer class keeps this list in
        // step.
        return new String[] { CruiseLayerTransformer.class.getName(), CruiseTrackingTransformer.class.getName(),
                FlightViewTransformer.class.getName() };
    }

    @Override
    public String getModContainerClass() { return null; }

    @Override
    public String getSetupClass() { return null; }

    @Override
    public void injectData(Map<String, Object> data) {}

    @Override
    public String getAccessTransformerClass() { return null; }
}
