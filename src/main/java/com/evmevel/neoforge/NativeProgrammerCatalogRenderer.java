/*
 * Draws one page of the programmer catalog: a caption mesh and a slowly turning 3D preview of the
 * design on that page. render looks up a cached Model, by design id for stock pages or by catalog
 * for the "digitized_block" template page. On a miss it builds one through prepare, which picks
 * the preview kind and bounding span from the id and the item found by stockItem. It then draws
 * the caption, sets up a scaled, tilted, rotating pose and hands it to whichever preview kind the
 * model carries. The PoseStack and both caches belong to a single renderer instance.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.evmevel.animation.VisualClock;
import com.evmevel.credentials.CatalogChipPolicy;
import com.evmevel.machines.BuilderRecipeCatalog;
import com.evmevel.neoforge.builders.NativeDriveDesign;
import com.evmevel.neoforge.builders.client.NativeBlockRecipePreview;
import com.evmevel.neoforge.builders.client.NativeBuilderModelCache;
import com.evmevel.neoforge.builders.client.NativeDriveRenderer;
import com.evmevel.neoforge.navigation.observer.NativeObserverDesigns;
import com.evmevel.neoforge.navigation.observer.client.NativeObserverRenderer;
import com.evmevel.neoforge.programmer.NativeProgrammerCatalog;

import java.util.Arrays;
import java.util.LinkedHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4fc;

final class NativeProgrammerCatalogRenderer {
    /**
     * Target preview size; scale = SIZE / span, so a model with the default span of 1.5 is drawn
     * at about 42.7 units per block.
     */
    private static final float SIZE = 64;
    private static final int LIGHT = LightTexture.FULL_BRIGHT;
    /**
     * Shared by all instances; each frame it is sampled with the current nano time and the
     * client's paused flag to get the turntable angle.
     */
    private static final VisualClock CLOCK = new VisualClock();

    /**
     * Cached per-page render data; render uses the first non-null of builder, drive and observer
     * in that order, and otherwise falls back to item. span is the box diagonal that sets the
     * preview scale, and caption is the prebuilt title mesh.
     */
    private record Model(
        String builder,
        NativeDriveDesign drive,
        NativeObserverDesigns.Design observer,
        ItemStack item,
        float span,
        NativeOverlayCanvas.Mesh caption
    ) {
    }

    private final NativeOverlayCanvas canvas;
    /**
     * Access-ordered map (third constructor argument true), so pollFirstEntry removes the least
     * recently used id.
     */
    private final LinkedHashMap<String, Model> stock = new LinkedHashMap<>(32, .75F, true);
    /**
     * Template models keyed by catalog, with a budget of 512 * 1024 and each model weighed as its
     * caption bytes plus a flat 18,000.
     */
    private final NativeOverlayCanvas.Selectors<NativeProgrammerCatalog, Model> learned =
        new NativeOverlayCanvas.Selectors<>(512 * 1024L, model -> (int) model.caption.bytes() + 18_000);
    /**
     * Reused across calls; its base pose is overwritten with the frame on every render, so nothing
     * carries over between pages.
     */
    private final PoseStack poses = new PoseStack();

    NativeProgrammerCatalogRenderer(Font font) {
        canvas = new NativeOverlayCanvas(font);
    }

    void render(NativeProgrammerCatalog catalog, int page, Matrix4fc frame, MultiBufferSource buffers) {
        // page is used directly as an index into catalog.designs.
        String id = catalog.designs.get(page);
        // The template page's content comes from the catalog's stored recipe rather than from the
        // id, so it is cached per catalog instead of per id.
        boolean template = "digitized_block".equals(id);
        Model model = template
            ? learned.get(catalog)
            : stock.get(id);
        if (model == null) {
            // Template pages build from catalog.recipe(); other ids go through stockItem, which
            // returns EMPTY for unknown ids so prepare always gets a stack.
            model = prepare(id, template ? catalog.recipe() : stockItem(id), template);
            if (template) {
                learned.put(catalog, model);
            } else {
                stock.put(id, model);
                // Caps stock models at 48; the check runs after insertion, so the map briefly
                // holds 49 before the least recently used entry is dropped.
                if (stock.size() > 48) {
                    stock.pollFirstEntry();
                }
            }
        }
        NativeOverlayCanvas.draw(model.caption, frame, buffers, LIGHT);

        Minecraft mc = Minecraft.getInstance();
        // Resets the base pose to the caller's frame and an identity normal matrix, discarding
        // whatever the previous call left.
        poses.last().pose().set(frame);
        poses.last().normal().identity();
        // For example, a drive measuring 3 by 2 by 3 gives span sqrt(22) ≈ 4.69 and scale ≈ 13.6.
        float scale = SIZE / model.span;
        poses.pushPose();
        try {
            // Places the preview centre at (160, 66) in the frame, slightly in front of the
            // caption plane.
            poses.translate(160, 66, .24);
            // Flattens depth so the model stays a thin relief on the page; the following negative
            // y scale flips it upright in the page's coordinates.
            poses.scale(1, 1, .004F);
            poses.scale(scale, -scale, scale);
            poses.mulPose(Axis.XP.rotationDegrees(17));
            // A fixed 17-degree tilt about X, then a turn about Y of 1.2 degrees per clock unit.
            poses.mulPose(Axis.YP.rotationDegrees((float) (CLOCK.sample(System.nanoTime(), mc.isPaused()) * 1.2)));
            // The preview kinds are tried in priority order and only the first non-null one is
            // drawn.
            if (model.builder != null) {
                NativeBuilderModelCache.preview(model.builder, poses, buffers, LIGHT);
            } else if (model.drive != null) {
                NativeDriveRenderer.preview(model.drive, poses, buffers, LIGHT);
            } else if (model.observer != null) {
                NativeObserverRenderer.preview(model.observer, poses, buffers, LIGHT);
            } else if (template) {
                // Shifts by half a block so the unit block is centred on the rotation axis before
                // the recipe preview draws it.
                poses.translate(-.5, -.5, -.5);
                NativeBlockRecipePreview.render(
                    model.item, poses, buffers, LIGHT, OverlayTexture.NO_OVERLAY, 1
                );
            } else if (!model.item.isEmpty()) {
                // Non-template items use the vanilla FIXED item display; an empty stack draws
                // nothing beyond the caption.
                mc.getItemRenderer().renderStatic(
                    model.item, ItemDisplayContext.FIXED, LIGHT, OverlayTexture.NO_OVERLAY,
                    poses, buffers, mc.level, 0
                );
            }
        } finally {
            // Popping in finally keeps the stack at its base depth for the next call even when a
            // preview throws.
            poses.popPose();
        }
    }

    private Model prepare(String id, ItemStack item, boolean template) {
        // Strips a trailing "_core" (five characters) to get the core name, e.g. "x_core" becomes
        // "x"; any other id gives an empty core. Builder previews need this core to be a cached
        // builder id.
        String core = id.endsWith("_core") ? id.substring(0, id.length() - 5) : "";
        String builder = NativeBuilderModelCache.IDS.contains(core) ? core : null;
        NativeDriveDesign drive = null;
        // Drive and observer matches need a non-empty item; the loops do not break, so a later
        // matching design overrides an earlier one.
        for (NativeDriveDesign design : NativeDriveDesign.SUPPORTED) {
            if (!item.isEmpty() && design.block.equals(id)) {
                drive = design;
            }
        }
        NativeObserverDesigns.Design observer = null;
        for (NativeObserverDesigns.Design design : NativeObserverDesigns.ALL) {
            if (!item.isEmpty() && design.id().equals(core)) {
                observer = design;
            }
        }
        // Default span for plain items and templates; otherwise the diagonal of the design's
        // extents, with builders given a fixed depth of 3.
        float span = 1.5F;
        if (builder != null) {
            span = extent(NativeBuilderModelCache.width(builder), NativeBuilderModelCache.height(builder), 3);
        } else if (drive != null) {
            span = extent(drive.width, drive.height, drive.depth);
        } else if (observer != null) {
            span = extent(observer.width(), observer.height(), observer.depth());
        }
        // An empty item gets a fallback title, which differs for the template page.
        String title = item.isEmpty()
            ? template ? "Unavailable block recipe" : "Unavailable model"
            : item.getHoverName().getString();
        // Built once and stored in the Model, so text layout runs only on a cache miss.
        NativeOverlayCanvas.Mesh caption = canvas.build(ink ->
            ink.fitted(title, 8, 105, 304, 0xE2EDF5));
        return new Model(builder, drive, observer, item, span, caption);
    }

    /**
     * Looks up only ids known to some catalog-chip machine's builder recipes, in the evmevel
     * namespace; unknown or unregistered ids give EMPTY.
     */
    private static ItemStack stockItem(String id) {
        if (Arrays.stream(CatalogChipPolicy.MACHINES)
            .noneMatch(machine -> BuilderRecipeCatalog.known(machine).contains(id))) {
            return ItemStack.EMPTY;
        }
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
            "evmevel", id);
        return BuiltInRegistries.ITEM.containsKey(location)
            ? new ItemStack(BuiltInRegistries.ITEM.get(location))
            : ItemStack.EMPTY;
    }

    /**
     * Euclidean diagonal of the box, summed in int before the square root, e.g. (3, 2, 3) gives
     * sqrt(22) ≈ 4.69.
     */
    private static float extent(int width, int height, int depth) {
        return (float) Math.sqrt(width * width + height * height + depth * depth);
    }
}
