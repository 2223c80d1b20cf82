/*
 * Runs the registry check on the integrated server and blocks until it ends, so any leftover
 * registration throws out of tick before the pass line prints.
 */
package com.evmevel.client;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.util.math.BlockPos;

final class MachineryVisualChecks {

    /**
     * Returns true whenever it returns; failure shows only as a thrown exception.
     */
    static boolean tick(Minecraft mc, File work) throws Exception {
        // Runs on the integrated server thread against the overworld.
        mc.func_71401_C().func_152344_a(() -> MachineryRuntimeChecks.run(mc.func_71401_C().func_71218_a(0),
                BlockPos.field_177992_a)).get();
        System.out.println("[evmevel] machinery-render-live PASS all four families absent");
        return true;
    }

}
