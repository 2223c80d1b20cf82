/*
 * Builds CPU-side meshes from baked models for three builder designs, the gantry parts, the
 * module-rack slot and indicator models, and precombined battery-bar strips. bake() publishes the
 * builder and gantry meshes as one immutable Generation through a volatile field, so a reader sees
 * either the old set or the new one. Rack meshes and battery bars are written straight into static
 * storage during the bake and are not part of the generation. mesh() and gantryMesh() throw for
 * absent keys, ready() tests that the generation is complete, and preview() draws a centred
 * complete mesh.
 */
package com.evmevel.neoforge.builders.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.rack.client.NativeRackBatteryBar;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/** Generation-guarded cache of precombined baked source meshes. */
public final class NativeBuilderModelCache {
    /**
     * These ids also drive model registration and core-model wrapping in the client event
     * handlers.
     */
    public static final List<String> IDS = List.of(
            "synthesis_tower", "assembly_press", "enclosed_gantry");
    static final List<String> GANTRY_PARTS = List.of(
            "static", "gantry_arm", "gantry_head");
    public static final RenderType LAYER =
            RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);

    /**
     * Pairs the published meshes with the byte total counted for the whole bake.
     */
    private record Generation(Map<String, NativeBuilderModel> meshes, long bytes) {}
    private static final Map<String, NativeBuilderModel> rackMeshes = new HashMap<>();
    /**
     * Four bays by 37 fill levels, from 0 to 36 pixels.
     */
    private static final NativeBuilderModel[][] batteryBars = new NativeBuilderModel[4][37];

    /** Precombined fill mesh for one battery bay at the given pixel fill. */
    public static NativeBuilderModel batteryBar(int bay, int pixels) {
        // Only the fill is clamped; a bay outside 0–3 throws ArrayIndexOutOfBoundsException.
        return batteryBars[bay][Math.clamp(pixels, 0, 36)];
    }

    /**
     * Starts empty, so ready() is false until the first successful bake.
     */
    private static volatile Generation generation = new Generation(Map.of(), 0L);

    public static ResourceLocation model(String design, boolean core) {
        // Rejects any design not listed in IDS.
        if (!IDS.contains(design)) throw new IllegalArgumentException("Unknown builder " + design);
        // For example, assembly_press with core gives
        // evmevel:block/builders/assembly_press/core.
        return ResourceLocation.fromNamespaceAndPath("evmevel",
                "block/builders/" + design + "/" + (core ? "core" : "complete"));
    }

    static ResourceLocation gantryPart(String part) {
        return ResourceLocation.fromNamespaceAndPath("evmevel",
                "block/builders/enclosed_gantry/" + part);
    }

    /** Bakes all meshes; the new generation is installed only if every mesh bakes within budget. */
    public static void bake(Map<ModelResourceLocation, BakedModel> models) {
        var meshes = new LinkedHashMap<String, NativeBuilderModel>();
        long bytes = 0L;
        for (String id : IDS) {
            for (boolean core : new boolean[]{false, true}) {
                // A missing baked model throws NullPointerException with the id as its message,
                // before the generation is replaced.
                var source = Objects.requireNonNull(models.get(
                        ModelResourceLocation.standalone(model(id, core))), id);
                var mesh = new NativeBuilderModel(source);
                // The complete mesh is keyed by the bare id and the core mesh by id + "/core";
                // mesh() uses the same scheme.
                meshes.put(id + (core ? "/core" : ""), mesh);
                bytes += mesh.retainedBytes();
            }
        }
        for (String part : GANTRY_PARTS) {
            var source = Objects.requireNonNull(models.get(
                    ModelResourceLocation.standalone(gantryPart(part))), part);
            var mesh = new NativeBuilderModel(source);
            meshes.put(part, mesh);
            bytes += mesh.retainedBytes();
        }
        // Cleared before rebuilding, so an exception partway through leaves it partly filled.
        rackMeshes.clear();
        for (int bay = 0; bay < 4; bay++) {
            for (String name : List.of("slot_empty_" + bay, "indicator_" + bay + "_off",
                    "indicator_" + bay + "_on")) {
                var model = new NativeBuilderModel(Objects.requireNonNull(models.get(
                        ModelResourceLocation.standalone(ResourceLocation.parse(
                                "evmevel:block/module_rack/" + name))), name));
                rackMeshes.put(name, model);
                bytes += model.retainedBytes();
            }
            // Charges 0–4 under both prefixes plus the three fixed names give 13 meshes per bay,
            // 52 in all.
            for (int charge = 0; charge < 5; charge++) {
                for (String prefix : List.of("slot_battery_", "slot_seated_battery_")) {
                    String name = prefix + bay + "_" + charge;
                    var model = new NativeBuilderModel(Objects.requireNonNull(models.get(
                            ModelResourceLocation.standalone(ResourceLocation.parse(
                                    "evmevel:block/module_rack/" + name))), name));
                    rackMeshes.put(name, model);
                    bytes += model.retainedBytes();
                }
            }
        }
        // Precombine the battery fill strip for every bay and fill level.
        for (int bay = 0; bay < 4; bay++) {
            for (int fill = 0; fill <= 36; fill++) {
                // Every bar is built for the SOUTH facing.
                var bar = new NativeBuilderModel(NativeRackBatteryBar.quads(models, Direction.SOUTH, bay, fill));
                batteryBars[bay][fill] = bar;
                bytes += bar.retainedBytes();
            }
        }
        // The 4 MiB limit (4,194,304 bytes) counts rack and bar bytes too, though only the
        // generation depends on passing it.
        if (bytes > 4L * 1024 * 1024)
            throw new IllegalStateException("Builder mesh generation byte budget");
        generation = new Generation(Map.copyOf(meshes), bytes);
    }

    public static boolean ready() {
        // Six entries come from three ids times two variants, plus three gantry parts, for nine in
        // total.
        return generation.meshes.size() == 6 + GANTRY_PARTS.size();
    }

    public static NativeBuilderModel mesh(String id, boolean core) {
        return Objects.requireNonNull(generation.meshes.get(id + (core ? "/core" : "")),
                "Unbaked builder " + id);
    }

    static NativeBuilderModel gantryMesh(String part) {
        return Objects.requireNonNull(generation.meshes.get(part), part);
    }

    /** Seated battery mesh for a charge level, clamped to the five baked stages (0-4). */
    public static NativeBuilderModel battery(int level) {
        // Always uses bay 0's seated battery, with the level clamped.
        return rackMeshes.get("slot_seated_battery_0_" + Math.clamp(level, 0, 4));
    }

    /** Baked control-rack mesh identified by its resource stem. */
    public static NativeBuilderModel rack(String name) {
        // Returns null for a name that was not baked.
        return rackMeshes.get(name);
    }

    public static long retainedBytes() {
        return generation.bytes;
    }

    public static int width(String id) {
        return switch (id) {
            case "synthesis_tower" -> 3;
            case "assembly_press" -> 4;
            case "enclosed_gantry" -> 5;
            default -> throw new IllegalArgumentException(id);
        };
    }

    public static int height(String id) {
        // Unlike width(), unknown ids fall through to 3 instead of throwing.
        return id.equals("synthesis_tower") ? 5 : id.equals("enclosed_gantry") ? 4 : 3;
    }

    /** Renders a centred preview of a builder's complete mesh. */
    public static void preview(String id, PoseStack poses, MultiBufferSource buffers, int light) {
        if (!ready()) return;
        poses.pushPose();
        try {
            // For assembly_press this translates by (-2.0, -1.5, -1.5); dividing by 2.0 keeps the
            // half block for odd sizes.
            poses.translate(-width(id) / 2.0, -height(id) / 2.0, -1.5);
            mesh(id, false).emit(poses.last(), buffers.getBuffer(LAYER), light,
                    OverlayTexture.NO_OVERLAY);
        } finally {
            // Popping in finally keeps the pose stack balanced even when emit throws.
            poses.popPose();
        }
    }

    private NativeBuilderModelCache() {}
}
