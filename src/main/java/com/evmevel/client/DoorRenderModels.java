/*
 * Turns a packed door metadata value into a model name and keeps one Entry per baked model that
 * the platform's model manager returns for that name. Callers go through get, which is
 * synchronized because the map is shared. An Entry builds its SelectedDoorGeometry once on first
 * request. framed is not cached here and asks FrameDoorModel on every call.
 */
package com.evmevel.client;

import com.evmevel.render.SpaceDoorModels;
import com.evmevel.tiles.FrameAppearance;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;

/**
 * Baked models of the space door parts by the model index of TileEntitySpaceDoor.metadata:
 * the door body (design, detail, slide direction, frame, middle, sliding and hinge flags), then
 * the side, the open pose and the part (0 fixed frame, 1 leaf, 2 and 3 glass).
 */
public final class DoorRenderModels {
    /** One part model with the geometry and framed variants built from it on first use. */
    public static final class Entry {
        public final IBakedModel model;
        private SelectedDoorGeometry selected;

        Entry(IBakedModel model) {
            this.model = model;
        }

        public SelectedDoorGeometry selected() {
            // Built at most once per entry; the first call pays the cost.
            if (selected == null) selected = new SelectedDoorGeometry(model);
            return selected;
        }

        public IBakedModel framed(FrameAppearance appearance, double scale) {
            return FrameDoorModel.get(model, appearance, scale);
        }
    }

    // Keyed by the baked model itself, so a resource reload starts new entries.
    private static final Map<IBakedModel, Entry> ENTRIES = new WeakHashMap<>();

    private DoorRenderModels() {}

    public static synchronized Entry get(Block block, int metadata) {
        IBakedModel model = Minecraft.func_71410_x().func_175599_af().func_175037_a().func_178083_a()
                .func_174953_a(location(metadata));
        // Different metadata values that map to the same name share one Entry.
        return ENTRIES.computeIfAbsent(model, Entry::new);
    }

    /** The part model's name, as the NeoForge port names the same door part. */
    static ModelResourceLocation location(int metadata) {
        // Bits 0-1 give the part and bit 3 the side. Bit 2 is never read, so both of its values
        // name the same model.
        int part = metadata & 3;
        boolean right = (metadata >> 3 & 1) != 0;
        // From bit 4 up: bit 4 hinges, bit 5 sliding, bit 7 framed; bit 6 is skipped. Everything
        // from bit 8 up is divided by 21, and only the quotient becomes the design. Example: 5545
        // gives part 1 (leaf), right, sliding, framed, and 5545 >> 8 = 21, so design 1.
        int body = metadata >> 4;
        boolean hinges = (body & 1) != 0, sliding = (body & 2) != 0;
        body >>= 2;
        boolean framed = (body >> 1 & 1) != 0;
        body >>= 2;
        int design = body / 7 / 3;
        // The no-hinges suffix applies only to non-sliding doors without the hinge flag, and never
        // to part 2. Part 3 can still carry it.
        return new ModelResourceLocation("evmevel:item/detailed_doors/low/"
                + SpaceDoorModels.modelId(design, sliding, framed)
                + (right ? "_right_" : "_left_") + (part == 0 ? "fixed" : part == 1 ? "leaf" : "glass")
                + (!sliding && !hinges && part != 2 ? "_no_hinges" : ""), "inventory");
    }
}
