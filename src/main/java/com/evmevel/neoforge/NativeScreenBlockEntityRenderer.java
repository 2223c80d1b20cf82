/*
 * Renders screen block entities on the client. Each frame, render checks that the entity is
 * installed and sits on a screen block, and prepare rebuilds every sub-renderer whenever the
 * shared panel bake object changes. Yokes draw their control faces directly. Other screens draw
 * either an arm or the main projection plus an optional chip tray, and dynamic fragments come back
 * through surface, which picks a sub-renderer by the fragment's binding. drawingOwner holds the
 * entity being drawn for one draw so those callbacks can reach it. Block-state lookups and
 * bounding boxes are cached in maps that are replaced wholesale once they grow past fixed sizes.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.credentials.NativeCredentialReaderEntity;
import com.evmevel.neoforge.screen.NativeScreenBlock;
import com.evmevel.neoforge.screen.NativeScreenChipGroups;
import com.evmevel.neoforge.screen.NativeScreenChipView;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.screen.NativeScreenRenderGroups;
import com.evmevel.neoforge.screen.NativeScreenRenderPlan;
import com.evmevel.neoforge.screen.NativeScreenRenderProjection;
import com.evmevel.neoforge.screen.NativeScreenRenderQueries;
import com.evmevel.neoforge.screen.NativeScreenSettings;
import com.evmevel.neoforge.screen.NativeYokeGeometry;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.ScreenChipMount;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.VehicleInstrument;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class NativeScreenBlockEntityRenderer implements BlockEntityRenderer<NativeScreenEntity> {
    /**
     * Set only inside render's try block and read by surface, so surface callbacks are valid only
     * while a render call is running.
     */
    private NativeScreenEntity drawingOwner;
    private NativeReservesRenderer reserves;
    private NativeVehicleStatusRenderer status;
    /**
     * Scratch matrices for the vehicle status surface, overwritten on every such fragment rather
     * than allocated.
     */
    private final Matrix4f statusUi = new Matrix4f();
    private final Matrix4f statusWorld = new Matrix4f();
    private NativeSpeedAutopilotRenderer speedAutopilot;
    private NativeFlightInstrumentRenderer instruments;
    private final Font font;
    private NativeFlatWallModel.Bake source;
    private NativeScreenRenderer.Bake bake;
    private NativeScreenRowsRenderer rows;
    private NativeScreenJournalRenderer journals;
    private NativeScreenCatalogRenderer catalogs;
    /**
     * Handed to NativeScreenRenderer so dynamic fragments are routed back into surface on this
     * instance.
     */
    private final NativeScreenSurfaceConsumer surfaces = this::surface;
    /**
     * Weak keys let unloaded entities drop out of the box cache; block states are keyed by
     * instance identity, not equals.
     */
    private Map<NativeScreenEntity, Bounds> bounds = new WeakHashMap<>();
    private Map<BlockState, ScreenFamily.State> states = new IdentityHashMap<>();

    /**
     * Memoizes block.screenState per BlockState. When the map reaches 4096 entries it is replaced
     * with an empty one instead of evicting single entries, so the following lookups recompute.
     */
    private ScreenFamily.State state(NativeScreenBlock block, BlockState raw) {
        ScreenFamily.State found = states.get(raw);
        if (found == null) {
            found = block.screenState(raw);
            if (states.size() >= 4096) states = new IdentityHashMap<>();
            states.put(raw, found);
        }
        return found;
    }

    public NativeScreenBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
        // Registers a client-thread check with the chip group registry for its own use.
        NativeScreenChipGroups.bindClientThread(NativeScreenBlockEntityRenderer::clientThread);
    }
    private static boolean clientThread(){return Minecraft.getInstance().isSameThread();}
    /**
     * Returns false until a panel bake exists. When the bake reference differs from the last one
     * seen, all sub-renderers are recreated and the render group and query caches are cleared, so
     * nothing built against the old bake survives. Render groups are re-bound on every successful
     * call.
     */
    private boolean prepare() {
        NativeFlatWallModel.Bake next = NativePanelPlaybackRenderer.currentBake();
        if (next == null) return false;
        if (source != next) {
            source = next;
            bake = new NativeScreenRenderer.Bake(next, Minecraft.getInstance().getResourceManager());
            rows = new NativeScreenRowsRenderer(font);
            reserves=new NativeReservesRenderer(font);
            status=new NativeVehicleStatusRenderer(font);
            instruments=new NativeFlightInstrumentRenderer(font);
            speedAutopilot=new NativeSpeedAutopilotRenderer(font);
            journals = new NativeScreenJournalRenderer(font, next);
            catalogs = new NativeScreenCatalogRenderer(font);
            NativeScreenRenderGroups.clear();
            NativeScreenRenderQueries.clear();
        }
        NativeScreenRenderGroups.bind();
        return true;
    }

    /**
     * Packs block and sky brightness at the owner's position, or 0 when the entity has no level.
     * Calling it off the client thread throws.
     */
    public static int ownerLight(NativeScreenEntity owner) {
        if (!Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException("Screen owner light off client thread");
        }
        Level level = owner.getLevel();
        return level == null ? 0 : LightTexture.pack(
                level.getBrightness(LightLayer.BLOCK, owner.getBlockPos()),
                level.getBrightness(LightLayer.SKY, owner.getBlockPos()));
    }

    @Override
    public void render(NativeScreenEntity owner, float partialTick, PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
        // Cheap checks come first, and prepare runs only once the entity is known to be an
        // installed screen block.
        if (!NativeScreenRenderGroups.installed(owner)
                || !(owner.getBlockState().getBlock() instanceof NativeScreenBlock block)
                || !prepare()) return;
        // A yoke draws up to two control slots at full brightness and then stops; an inert yoke
        // draws nothing.
        if (owner.yoke()) {
            if (!owner.inert())
                for (int slot = 0; slot < 2; ++slot)
                    if (owner.controls(slot).enabled()) rows.emitYoke(NativeYokeGeometry.face(owner.getBlockState(), slot), owner.controls(slot), poses, buffers, LightTexture.FULL_BRIGHT, owner.getLevel().getGameTime());
            return;
        }
        // The query prepares a visual and the projection is derived from it, but the drawing below
        // uses the owner's current visual read afterwards.
        NativeScreenEntity.Visual visual = NativeScreenRenderQueries.prepare(owner);
        NativeScreenRenderProjection projection = NativeScreenRenderQueries.projection(owner, visual);
        visual = owner.visual();
        // A nested render while a draw is active throws; the finally block clears the owner even
        // when drawing fails, so the next frame is not blocked.
        if (drawingOwner != null) throw new IllegalStateException("Reentrant Screen draw");
        drawingOwner = owner;
        try {
            ScreenFamily.State pose = state(block, owner.getBlockState());
            // Light is recomputed from the level instead of using the light argument passed to
            // render.
            int actualLight = ownerLight(owner);
            // Arm displays skip the main projection and the chip tray.
            if (owner.displayArm()) {
                NativeScreenRenderer.renderArmAt(bake, visual, pose, owner.armShape().geometry(), owner.getLevel(),
                        owner.getBlockPos(), poses, buffers, actualLight, overlay, owner.getLevel().getGameTime(), surfaces);
                return;
            }
            NativeScreenRenderer.renderAt(bake, visual, pose, projection, owner.getLevel(),
                    owner.getBlockPos(), poses, buffers, actualLight, overlay, owner.getLevel().getGameTime(), surfaces);
            tray(owner, visual, pose, poses, buffers, actualLight, overlay);
        } finally { drawingOwner = null; }
    }

    /**
     * Draws the chip reader tray only when the visual is live, the family has an integrated chip
     * mount, the chosen surface is -4 or -5, that slot's controls are disabled and a reader bake
     * is loaded. For example, HALF_CONSOLE checks slot 1 with secondarySurface, and every other
     * family checks slot 0 with primarySurface.
     */
    private void tray(NativeScreenEntity owner, NativeScreenEntity.Visual visual, ScreenFamily.State state, PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
        ScreenFamily family = visual.family();
        if (visual.inert() || !ScreenChipMount.integrated(family)) return;
        int slot = family == ScreenFamily.HALF_CONSOLE ? 1 : 0;
        int choice = slot == 0 ? visual.settings().primarySurface() : visual.settings().secondarySurface();
        if ((choice != -4 && choice != -5) || visual.controls().get(slot).enabled()) return;
        NativeReaderRenderer.Bake readers = NativeDoorRenderer.currentReaderBake();
        if (readers == null) return;
        // A missing chip is drawn as an empty view, so the tray still renders without contents.
        NativeScreenChipView contents = visual.chip() == null ? NativeScreenChipView.empty() : visual.chip();
        // Upper and inverted states share one frame flag; a negative ceiling position is treated
        // as 1.
        ScreenChipMount.Frame frame = ScreenChipMount.frame(family, state.facing, state.upper || state.inverted,
                visual.settings().ceilingMounted(), visual.settings().ceilingPosition() < 0 ? 1 : visual.settings().ceilingPosition(),
                visual.settings().shallowDiagonal());
        NativeScreenChipTrayRenderer.render(readers, frame, contents.reader, contents.motion, owner.getLevel(),
                owner.getBlockPos(), poses, buffers, light, overlay);
    }

    private void surface(NativeScreenRenderPlan.Fragment fragment, NativeScreenEntity.Visual visual, ScreenFamily.State state,
            int slot, ScreenSurface.Quad content, Matrix4fc pixelToOwner, PoseStack ownerPoses, MultiBufferSource buffers,
            int light, int overlay, long time) {
        NativeScreenRenderPlan.Binding binding = fragment.binding();
        // A whole fragment (half 0) on a slot that is not a half slot is 128 pixels tall; any half
        // fragment or half slot gets 64.
        int height = fragment.half()==0&&!visual.family().half(slot)?128:64;
        // Status: the UI matrix for a 128-wide canvas goes into statusUi, then the world matrix is
        // owner pose times pixelToOwner times statusUi.
        if(binding==NativeScreenRenderPlan.Binding.VEHICLE_STATUS){NativeOverlayCanvas.uiMatrix(content,128,height,statusUi);statusWorld.set(ownerPoses.last().pose()).mul(pixelToOwner).mul(statusUi);status.renderParked(drawingOwner,reserves,height,statusWorld,buffers,1f);return;}
        if(binding==NativeScreenRenderPlan.Binding.INSTRUMENT){instruments.draw(VehicleInstrument.forChoice(fragment.material()),height,content,pixelToOwner,ownerPoses,buffers,null,drawingOwner.getBlockPos(),1f,false,false,false);return;}
        if(binding==NativeScreenRenderPlan.Binding.SPEED_AUTOPILOT){speedAutopilot.draw(null,height,content,pixelToOwner,ownerPoses,buffers);return;}
        if(binding==NativeScreenRenderPlan.Binding.RESERVES){reserves.draw(reserves.parked(drawingOwner),height,content,pixelToOwner,ownerPoses,buffers);return;}
        if (binding == NativeScreenRenderPlan.Binding.ROWS) {
            rows.emit(fragment, visual, state, slot, content, pixelToOwner, ownerPoses, buffers, light, overlay, time);
            return;
        }
        if (binding == NativeScreenRenderPlan.Binding.NAVIGATION) {
            NativeScreenNavigationClient.render(drawingOwner, slot, content, pixelToOwner, ownerPoses, buffers);
            return;
        }
        // Every binding not handled above except CHIP is rejected with an exception.
        if (binding != NativeScreenRenderPlan.Binding.CHIP) throw new IllegalArgumentException("Unsupported dynamic Screen surface");
        NativeScreenEntity owner=drawingOwner; if(owner==null) throw new IllegalStateException("Missing Screen draw owner");
        if (visual.family() == ScreenFamily.SCREEN) {
            // Only the block that owns its group draws, so a joined group of screens renders its
            // chip once, spread over the group's columns and rows.
            NativeScreenChipGroups.Group group=NativeScreenChipGroups.group(owner); if(group==null||!group.owner().equals(owner.getBlockPos())) return;
            NativeScreenChipView contents=NativeScreenChipView.empty();
            // The reader is looked up with getChunkNow using chunk coordinates (block x and z
            // shifted right by 4). An unloaded chunk, a missing, removed or inert reader all leave
            // the contents empty, and no chunk is loaded.
            if(group.reader()!=null){LevelChunk chunk=owner.getLevel().getChunkSource().getChunkNow(group.reader().getX()>>4,group.reader().getZ()>>4);if(chunk!=null&&chunk.getBlockEntities().get(group.reader()) instanceof NativeCredentialReaderEntity reader&&!reader.isRemoved()&&!reader.inert())contents=reader.chipView();}
            NativeScreenChipView displayed=owner.chipDisplay(contents);
            if(displayed.catalog())catalogs.render(displayed,content,pixelToOwner,ownerPoses,buffers,light,group.columns(),group.rows());
            else journals.render(displayed,content,pixelToOwner,ownerPoses,buffers,light,group.columns(),group.rows());
        } else {
            // Families other than SCREEN use their own chip without grouping; columns 0 selects
            // the single-surface layout.
            NativeScreenChipView displayed = visual.chip() == null ? NativeScreenChipView.empty() : visual.chip();
            if (displayed.catalog()) catalogs.render(displayed,content,pixelToOwner,ownerPoses,buffers,light,0,0);
            else journals.render(displayed,content,pixelToOwner,ownerPoses,buffers,light);
        }
    }

    @Override
    public boolean shouldRender(NativeScreenEntity owner, Vec3 camera) {
        // Grouped chip screens (surface -4 or -5 with slot 0 controls disabled) always render,
        // whatever the default distance test would say, because their group box can extend beyond
        // this block.
        if (NativeScreenRenderGroups.installed(owner) && owner.family() == ScreenFamily.SCREEN
                && (owner.screenSettings().primarySurface() == -4 || owner.screenSettings().primarySurface() == -5)
                && !owner.controls(0).enabled()) return true;
        return BlockEntityRenderer.super.shouldRender(owner, camera);
    }

    @Override
    public AABB getRenderBoundingBox(NativeScreenEntity owner) {
        // Entities that are not installed get a one-block box.
        if (!NativeScreenRenderGroups.installed(owner)) return new AABB(owner.getBlockPos());
        // A live arm uses its shape bounds grown by 0.01 on every side.
        if (owner.displayArm() && !owner.inert()) return owner.armShape().bounds().inflate(0.01);
        if (owner.family() == ScreenFamily.SCREEN && (owner.screenSettings().primarySurface() == -4 || owner.screenSettings().primarySurface() == -5) && !owner.controls(0).enabled()) {
            // A grouped chip screen uses the whole group's box; with no group it falls through to
            // the normal box.
            NativeScreenChipGroups.Group group = NativeScreenChipGroups.group(owner); if (group != null) return group.bounds();
        }
        BlockState state = owner.getBlockState();
        // meta is the encoded family state, or -1 when the block is not a screen block.
        int meta = state.getBlock() instanceof NativeScreenBlock block ? block.family().encode(state(block, state)) : -1;
        // A cached box is reused while meta and every recorded setting still match.
        Bounds previous = bounds.get(owner); if (previous != null && previous.matches(owner, meta)) return previous.box;
        BlockPos pos = owner.getBlockPos(); NativeScreenSettings settings = owner.screenSettings(); AABB box;
        // Inert or non-screen blocks get a unit box. Ceiling mounts get a 3 by 1 by 3 box centred
        // on the block, e.g. pos (10,64,10) gives (9,64,9) to (12,65,12). Otherwise the block
        // geometry's bounds are moved to the position.
        if (owner.inert() || meta < 0) box = new AABB(pos);
        else if (settings.ceilingMounted()) box = new AABB(pos.getX()-1, pos.getY(), pos.getZ()-1, pos.getX()+2, pos.getY()+1, pos.getZ()+2);
        else box = ((NativeScreenBlock) state.getBlock()).geometry(state, owner.getLevel(), pos).bounds().move(pos);
        // Replaced wholesale at 8192 entries, like the state cache.
        if (bounds.size() >= 8192) bounds = new WeakHashMap<>();
        bounds.put(owner, new Bounds(meta, settings.scalar().smallInput, settings.scalar().wallPosition, settings.ceilingMounted(), settings.ceilingPosition(), owner.inert(), owner.visual().chip()!=null, box));
        return box;
    }

    /**
     * These counters report 0 until the first successful prepare.
     */
    public long journalBuilds() { return journals == null ? 0L : journals.builds(); }
    public long meshBuilds() { return bake == null ? 0L : bake.meshBuilds(); }
    /**
     * An estimate: the sub-renderers' own byte counts plus a flat 192 bytes per cached box and 128
     * per cached state. For example, 100 boxes and 10 states add 20,480 bytes.
     */
    public long retainedBytes() {
        return (bake == null ? 0L : bake.retainedBytes()) + (rows == null ? 0L : rows.retainedBytes())
                + (journals == null ? 0L : journals.retainedBytes()) + (catalogs == null ? 0L : catalogs.retainedBytes())
                + bounds.size() * 192L + states.size() * 128L;
    }
    /**
     * Drops caches but keeps the current bake reference, so prepare reuses the existing
     * sub-renderers until the bake changes.
     */
    public void clear() {
        if (bake != null) bake.clear();
        if (rows != null) rows.clear();
        if (journals != null) journals.clear();
        if (catalogs != null) catalogs.clear();
        bounds = new WeakHashMap<>();
        states = new IdentityHashMap<>();
        NativeScreenRenderGroups.clear();
        NativeScreenRenderQueries.clear();
    }
    /**
     * Snapshot of every input that decided a cached box, compared by matches before reuse.
     */
    private record Bounds(int meta, boolean small, int wall, boolean ceiling, int ceilingPosition, boolean inert, boolean chip, AABB box) {
        boolean matches(NativeScreenEntity tile, int meta) { NativeScreenSettings settings = tile.screenSettings(); return this.meta == meta && small == settings.scalar().smallInput && wall == settings.scalar().wallPosition && ceiling == settings.ceilingMounted() && ceilingPosition == settings.ceilingPosition() && inert == tile.inert() && chip == (tile.visual().chip()!=null); }
    }
}
