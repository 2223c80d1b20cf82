/*
 * Holds client-side editing state for a programmable menu whose host is a porthole or glass wall
 * block. The constructor snapshots the host's housing, walls, frames, glass, playback and vehicle
 * display. The screen reads page(), controls() and picker() to draw, and routes button presses to
 * action() and material picks to choose(). Each edit replaces a local settings record and sends
 * the matching payload to the server. It then runs the rebuild callback so the caller redraws from
 * the new state.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ProgrammableMenu;
import com.evmevel.neoforge.glass.GlassVehicleDisplayPayload;
import com.evmevel.neoforge.glass.NativeGlassDisplay;
import com.evmevel.neoforge.shape.DiagonalGeometryPayload;
import com.evmevel.neoforge.shape.NativeDiagonalWallBlock;
import com.evmevel.neoforge.shape.NativeWallDialog;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.shape.PanelPlayback;
import com.evmevel.neoforge.shape.PortholeGlassPayload;
import com.evmevel.neoforge.shape.ProgrammableShapeEntity;
import com.evmevel.neoforge.shape.WallAppearancePayload;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.PanelGlassSettings;
import com.evmevel.persistence.WallSettings;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.ui.DiagonalGlassDialog;
import com.evmevel.ui.DiagonalWallDialog;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.GlassNavigationDialog;
import com.evmevel.ui.PortholeDialog;
import com.evmevel.ui.ProgrammableBlockDialog;
import com.evmevel.ui.ProgrammableDialogLayout;
import com.evmevel.ui.WallAppearanceDialog;
import com.evmevel.ui.WallVariantDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativePortholePane {
    private final ProgrammableMenu menu;
    private final Runnable rebuild;
    private ProgrammableShapeEntity.Appearance base;
    private WallSettings walls;
    private FrameSettings frames;
    /**
     * Stays null until a frame tab is first entered through action(). Frame edits in choose() and
     * frame lookups in selectedTexture() read it from then on.
     */
    private FrameSettings draft;
    private PanelGlassSettings glass;
    private PanelPlayback playback;
    /**
     * Current tab id, starting at 195. That is the glass tab for glass hosts.
     */
    private int page = 195;
    /**
     * Zero means no display. Any other value overrides the glass material in selectedTexture(),
     * and -5 on a glass host enables the navigation tab.
     */
    private int vehicleDisplay;
    private final NativeGlassNavigationField navigation;
    private final boolean diagonal, diagonalGlass;
    /**
     * Stored as a Direction 3D data value, where 2 is north. It is read from the block state only
     * for diagonal blocks.
     */
    private int diagonalFacing = 2;
    private boolean diagonalInverted;
    /**
     * Pickers are cached by page id and built lazily in picker(). Each starts from
     * selectedTexture() at its creation and keeps its own selection after that.
     */
    private final Map<Integer, NativeMaterialPicker> pickers = new HashMap<>();

    public NativePortholePane(ProgrammableMenu menu, Runnable rebuild) {
        // The pattern variable wall is reused below, so the type check and the porthole-or-glass
        // check must both pass before any field is set.
        if (!(menu.tile instanceof NativeWallEntity wall) || !(wall.isPorthole() || wall.isGlass())) throw new IllegalArgumentException("Porthole editor requires porthole host");
        this.menu = menu;
        this.rebuild = rebuild;
        this.diagonalGlass = wall.isGlass();
        NativeWallEntity.WallAppearance snapshot = wall.wallAppearance();
        base = snapshot.base();
        walls = snapshot.walls();
        frames = snapshot.frames();
        glass = snapshot.glass();
        playback = snapshot.playback();
        vehicleDisplay = wall.vehicleDisplay();
        navigation = new NativeGlassNavigationField(wall.getBlockPos(), menu.containerId, wall.navigationChannels());
        // diagonal depends on the block type, not on the host kind. A porthole can also sit on a
        // diagonal block.
        diagonal = menu.tile.getBlockState().getBlock() instanceof NativeDiagonalWallBlock;
        if (diagonal) {
            diagonalFacing = menu.tile.getBlockState().getValue(NativeDiagonalWallBlock.FACING).get3DDataValue();
            diagonalInverted = menu.tile.getBlockState().getValue(NativeDiagonalWallBlock.INVERTED);
        }
    }

    private boolean framePage(int id) { return diagonalGlass ? DiagonalGlassDialog.framePage(id) : PortholeDialog.framePage(id); }

    /**
     * The glass tab id differs by host: 195 for glass, 213 for portholes.
     */
    private boolean glassPage(int id) { return id == (diagonalGlass ? 195 : 213); }

    /**
     * For glass hosts, tab 274 counts as a page only while the navigation display is selected.
     */
    private boolean page(int id) { return diagonalGlass ? DiagonalGlassDialog.page(id) || id == 274 && hasNavigation() : PortholeDialog.page(id); }

    public int page() { return page; }

    private boolean hasNavigation() { return diagonalGlass && vehicleDisplay == -5; }

    boolean showNavigation() { return page == 274 && hasNavigation(); }

    NativeGlassNavigationField navigation() { return navigation; }

    /**
     * Texture join applies to every tab except the frame and navigation tabs.
     */
    public boolean textureJoinPage() { return !framePage(page) && !showNavigation(); }

    /**
     * Any nonzero direction turns joining on, and zero turns it off, for both the walls'
     * joinPortholes slot and the glass textureJoin flag. Only local state changes here; the next
     * send carries it to the server.
     */
    public void textureJoinChanged(TextureJoinSettings next) {
        walls = new WallSettings(walls.fullWidth, walls.halfHeight, walls.fill, walls.join, next.direction != 0, walls.portholeShape);
        glass = new PanelGlassSettings(glass.shade, glass.material, glass.layout, glass.stretch, glass.tint, glass.framed, next.direction != 0);
    }

    /**
     * On the glass tab a vehicle display wins, then a negative material maps the shade to its
     * picker choice, for example material -1 with shade 3 gives PortholeDialog.shadeChoice(3).
     * Tabs 210, 211 and 212 map to the draft front, interior and exterior. Every other tab shows
     * the housing's main texture.
     */
    public int selectedTexture() {
        return glassPage(page) ? vehicleDisplay != 0 ? vehicleDisplay : glass.material < 0 ? PortholeDialog.shadeChoice(glass.shade) : glass.material
                : page == 210 ? draft.front : page == 211 ? draft.interior : page == 212 ? draft.exterior : base.housing().mainTexture;
    }

    public NativeMaterialPicker picker() {
        return pickers.computeIfAbsent(page, id -> {
            // The front tab (210) also requires NativeWallEntity.validFrame. Both frame pickers
            // turn sampling off and use different default artwork.
            if (framePage(id)) return new NativeMaterialPicker(selectedTexture(), id == 210 ? choice -> NativeWallEntity.validFrame(choice) && NativeWallDialog.surfaceOption(choice) : NativeWallDialog::surfaceOption, this::choose).originalArtwork(id == 210 ? "evmevel:frame-default/double_frame_metal" : "evmevel:frame-default/metal_side").sampling(false);
            if (glassPage(id)) {
                // The glass picker accepts general or display-selectable finishes. It then adds
                // one special entry per glass shade, and GlassTextures.IDS and LABELS are indexed
                // in parallel.
                NativeMaterialPicker picker = new NativeMaterialPicker(selectedTexture(), choice -> { var entry = ModernFinishCatalog.option(choice); return entry.general() || entry.displaySelectable(); }, this::choose).sampling(false);
                for (int shade = 0; shade < GlassTextures.IDS.length; shade++) picker.specialMaterial(PortholeDialog.shadeChoice(shade), GlassTextures.LABELS[shade], "Glass", "evmevel:glass-palette/" + GlassTextures.IDS[shade]);
                if (diagonalGlass && diagonal) NativeGlassScreen.addInstruments(picker);
                return picker;
            }
            // Housing and other tabs offer general finishes only.
            return new NativeMaterialPicker(selectedTexture(), choice -> ModernFinishCatalog.option(choice).general(), this::choose);
        });
    }

    public List<DialogControl> controls(ProgrammableDialogLayout panel) {
        var controls = new ArrayList<>(hasNavigation() ? GlassNavigationDialog.tabs(panel, 195, 210, page) : diagonalGlass ? DiagonalGlassDialog.tabs(panel, page) : PortholeDialog.tabs(panel, page));
        // The navigation tab shows only the tabs and a Done button, with no body controls.
        if (showNavigation()) {
            controls.add(WallVariantDialog.done(panel, Component.translatable("gui.done").getString()));
            return List.copyOf(controls);
        }
        if (diagonalGlass) {
            if (framePage(page)) {
                controls.add(DiagonalGlassDialog.frame(panel, glass.framed));
            } else {
                for (DialogControl control : DiagonalGlassDialog.body(panel, new DiagonalWallDialog.Geometry(walls, diagonalFacing, diagonalInverted), glass)) {
                    if (DiagonalGlassDialog.visible(control.id)) controls.add(control);
                }
            }
        } else controls.addAll(PortholeDialog.body(panel, page, base.housing().layout, walls, glass, diagonal, diagonalFacing, diagonalInverted));
        // Playback controls appear only when the glass uses a catalog finish that has playback. A
        // negative shade material is excluded before the catalog lookup.
        if (glassPage(page) && glass.material >= 0 && ModernFinishCatalog.option(glass.material).playback() != null) controls.addAll(PortholeDialog.playbackControls(panel, glass, diagonal, playback.mode(), playback.speed(), key -> Component.translatable("gui.evmevel.selector." + key).getString()));
        controls.add(WallVariantDialog.done(panel, Component.translatable("gui.done").getString()));
        return List.copyOf(controls);
    }

    public int listWidth(ProgrammableDialogLayout panel) { return PortholeDialog.listWidth(panel, framePage(page), diagonalGlass); }

    public int listRows(ProgrammableDialogLayout panel) { return PortholeDialog.listRows(panel, framePage(page), diagonalGlass); }

    /**
     * Returns true for the cycling option ids 102 to 105, 113 and 115. Ids 105 and 111 also count
     * on diagonal blocks, and 109, 110, 112, 116 and 3008 also count on glass hosts.
     */
    public boolean reverseOption(int id) {
        return (diagonalGlass && (id == 109 || id == 110 || id == 112 || id == 116 || id == 3008)) || id == 103 || id == 102 || id == 104 || id == 113 || id == 115 || (diagonal && (id == 105 || id == 111));
    }

    public void action(int id, int direction) {
        // Any open material inventory is closed before the tab or state changes. This is skipped
        // on the navigation tab, which shows no picker.
        if (!showNavigation()) picker().closeInventory();
        if (page(id)) {
            // The frame draft is created once, on first entry to a frame tab, so later tab
            // switches keep edits in progress.
            if (framePage(id) && draft == null) draft = frames.editor(!diagonalGlass, false, NativeWallDialog.defaultScreen());
            page = id;
            rebuild.run();
            return;
        }
        // Geometry edits apply only on diagonal blocks. The payload encodes height as 2 for
        // halfHeight, 1 for fullWidth and 0 otherwise, so halfHeight wins when both are set.
        if (diagonal && (id == 105 || id == 111 || (diagonalGlass && (id == 109 || id == 110 || id == 112)))) {
            var next = new DiagonalWallDialog.Geometry(walls, diagonalFacing, diagonalInverted).action(id, direction);
            walls = next.walls;
            diagonalFacing = next.facing;
            diagonalInverted = next.inverted;
            PacketDistributor.sendToServer(new DiagonalGeometryPayload(menu.tile.getBlockPos(), menu.containerId, walls.halfHeight ? 2 : walls.fullWidth ? 1 : 0, walls.fill, walls.join, Direction.from3DDataValue(diagonalFacing), diagonalInverted));
        } else if (id == 103) {
            // Cycles the housing while keeping the side texture and stairs, then sends the wall
            // appearance.
            var housing = base.housing().action(id, direction);
            base = new ProgrammableShapeEntity.Appearance(housing, base.sideTexture(), base.stairs());
            sendWall();
        } else if (id == 102 || id == 104) {
            // Id 102 toggles joinPortholes and 104 steps the porthole shape by direction. These go
            // in the glass payload, which carries both fields.
            walls = new WallSettings(walls.fullWidth, walls.halfHeight, walls.fill, walls.join, id == 102 ? !walls.joinPortholes : walls.joinPortholes, id == 104 ? WallAppearanceDialog.nextShape(walls.portholeShape, direction) : walls.portholeShape);
            sendGlass();
        } else if (id == 113 || id == 115 || (diagonalGlass && (id == 116 || id == 3008))) {
            glass = diagonalGlass ? DiagonalGlassDialog.action(glass, id, direction) : PortholeDialog.action(glass, id, direction);
            sendGlass();
        } else if (id >= 700 && id <= 702) {
            // Ids 700 to 702 set playback mode 0 to 2 and keep the speed. Likewise, 710 to 712 set
            // the speed and keep the mode, so 711 gives speed 1.
            playback = new PanelPlayback(id - 700, playback.speed());
            sendGlass();
        } else if (id >= 710 && id <= 712) {
            playback = new PanelPlayback(playback.mode(), id - 710);
            sendGlass();
        }
        // Rebuild runs for unmatched ids as well, so the screen always redraws after a press.
        rebuild.run();
    }

    public void choose(int choice) {
        if (glassPage(page)) {
            // On a diagonal glass block, a choice that sanitizes to a display is applied only if
            // the entity's current geometry supports it. An unsupported choice is ignored without
            // sending anything.
            if (diagonalGlass && diagonal && NativeGlassDisplay.sanitize(choice) != 0) {
                if (NativeGlassDisplay.diagonalSupported(((NativeWallEntity) menu.tile).wallAppearance().geometry(), choice)) display(choice);
            } else {
                // Picking a plain glass finish first clears an active vehicle display on the
                // server, so the material can show.
                if (vehicleDisplay != 0) display(0);
                glass = PortholeDialog.choose(glass, choice);
                sendGlass();
            }
        } else if (framePage(page)) {
            // Only the slot for the current frame tab is replaced. Copying the result into frames
            // lets sendWall() carry it.
            draft = new FrameSettings(page == 210 ? choice : draft.front, page == 211 ? choice : draft.interior, page == 212 ? choice : draft.exterior, draft.artworkVersion, draft.splitTop, draft.splitBottom, draft.tile, draft.displayFit, draft.split, draft.bare);
            frames = draft;
            sendWall();
        } else {
            base = new ProgrammableShapeEntity.Appearance(base.housing().choose(choice), base.sideTexture(), base.stairs());
            sendWall();
        }
        rebuild.run();
    }

    private void display(int choice) {
        vehicleDisplay = choice;
        PacketDistributor.sendToServer(new GlassVehicleDisplayPayload(menu.tile.getBlockPos(), menu.containerId, choice));
    }

    private void sendGlass() {
        // Stretch is re-derived from the layout before every glass send: it is false only when the
        // layout is 1.
        int layout = glass.textureLayout();
        glass = new PanelGlassSettings(glass.shade, glass.material, layout, layout != 1, glass.tint, glass.framed, glass.textureJoin);
        PacketDistributor.sendToServer(new PortholeGlassPayload(menu.tile.getBlockPos(), menu.containerId, glass, playback, walls.joinPortholes, walls.portholeShape));
    }

    private void sendWall() {
        // Sends housing, walls and frames together. frames holds the draft only after a frame
        // choice, not after merely opening a frame tab.
        PacketDistributor.sendToServer(new WallAppearancePayload(menu.tile.getBlockPos(), menu.containerId, base, walls, frames));
    }
}
