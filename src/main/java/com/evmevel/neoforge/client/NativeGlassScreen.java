/*
 * Edits a programmable glass block's settings from the client. The constructor copies the tile's
 * stored settings into local fields. `init` lays out the panel and calls `rebuild`, which throws
 * away every widget and recreates the buttons, tabs and the current page's material picker. Picker
 * picks go through `choose` and button presses through `action`. Each change updates the local
 * state first, then sends one payload (glass settings, frames, texture join, corner geometry or
 * vehicle display) to the server, then rebuilds. Frame pages work on a `draft` copy of the frames,
 * which is created the first time a page other than 196 is opened; each edit to it is committed at
 * once by `frame`.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.TextureJoinPayload;
import com.evmevel.neoforge.door.NativeDoorAssets;
import com.evmevel.neoforge.glass.CornerGlassGeometryPayload;
import com.evmevel.neoforge.glass.GlassFramePayload;
import com.evmevel.neoforge.glass.GlassSettingsPayload;
import com.evmevel.neoforge.glass.GlassVehicleDisplayPayload;
import com.evmevel.neoforge.glass.NativeCornerGlassBlock;
import com.evmevel.neoforge.glass.NativeGlassDisplay;
import com.evmevel.neoforge.glass.NativeGlassMenu;
import com.evmevel.neoforge.glass.NativeGlassSettings;
import com.evmevel.neoforge.shape.NativeWallDialog;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.shape.PanelPlayback;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ProgrammableGlassSettings;
import com.evmevel.render.DiagonalCornerRules;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.GlassDialog;
import com.evmevel.ui.GlassNavigationDialog;
import com.evmevel.ui.PortholeDialog;
import com.evmevel.ui.ProgrammableDialogLayout;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeGlassScreen extends AbstractContainerScreen<NativeGlassMenu> {
    /**
     * Added to a shade index in `choose` to turn a glass shade into a material choice for
     * `State.choose`, which also receives it as the base to compare against.
     */
    private static final int SHADE_BASE = 268435456;
    private final Consumer<GlassSettingsPayload> send;
    private final Consumer<GlassFramePayload> sendFrames;
    /**
     * One picker per page index, made lazily by `createPicker` and reused by later rebuilds
     * instead of being recreated.
     */
    private final Map<Integer, NativeMaterialPicker> pickers = new HashMap<>();
    /**
     * Buttons keyed by control id, refilled on every rebuild; the right-click scan in
     * `mouseClicked` walks them in creation order.
     */
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();
    private TextureJoinSettings textureJoin;
    private GlassDialog.State state;
    /**
     * `draft` stays null until a frame page is opened; `frame()` copies it into `frames` and sends
     * it.
     */
    private FrameSettings frames, draft;
    private PanelPlayback playback;
    private NativeMaterialPicker picker;
    private ProgrammableDialogLayout panel;
    private int vehicleDisplay;
    private boolean navigationPage;
    private final NativeGlassNavigationField navigation;
    /**
     * Ids of the diagonal-corner controls; `action` handles them before page ids and other ids.
     */
    static final int CORNER_SIZE = 270, CORNER_SLOPE = 271;
    /**
     * Defaults kept for blocks that are not sloped corners, since `readCorner` returns early for
     * those.
     */
    private int cornerSize = 1, cornerMetadata;
    public NativeGlassScreen(NativeGlassMenu menu, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.chat.Component title) {
        // Sends both payload kinds straight to the server; the other constructor lets callers pass
        // their own senders.
        this(menu, inventory, title, payload -> PacketDistributor.sendToServer(payload), payload -> PacketDistributor.sendToServer(payload));
    }

    public NativeGlassScreen(NativeGlassMenu menu, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.chat.Component title, Consumer<GlassSettingsPayload> send, Consumer<GlassFramePayload> sendFrames) {
        super(menu, inventory, title); this.send = java.util.Objects.requireNonNull(send); this.sendFrames = java.util.Objects.requireNonNull(sendFrames);
        this.textureJoin = menu.tile.textureJoin();
        NativeGlassSettings old = menu.tile.settings();
        ProgrammableGlassSettings g = old.glass();
        // Copies the persisted glass fields into the dialog's own `State` record.
        state = new GlassDialog.State(g.shade, g.tint, g.material, g.textureLayout(), g.join, g.framed, g.stretch);
        frames = old.frames(); playback = old.playback(); vehicleDisplay = old.vehicleDisplay();
        navigation = new NativeGlassNavigationField(menu.tile.getBlockPos(), menu.containerId, old.navigationChannels());
    }

    public ProgrammableDialogLayout panel(){return panel;}
    public NativeMaterialPicker activePicker(){return picker;}
    public GlassDialog.State state(){return state;}
    public FrameSettings frames(){return frames;}
    public PanelPlayback playback(){return playback;}
    public Button button(int id){return buttons.get(id);}

    @Override
    protected void init() {
        super.init();
        panel = new ProgrammableDialogLayout(width, height);
        // The inherited container position fields take the panel's bounds, so the base screen's
        // layout matches the dialog.
        imageWidth = panel.width; imageHeight = panel.height; leftPos = panel.left; topPos = panel.top;
        // Corner values must be read before `rebuild`, because the appearance controls display
        // `cornerSize` and `cornerMetadata`.
        readCorner();
        rebuild(true);
    }

    private boolean diagonalCorner(){
        return menu.tile.getBlockState().getBlock() instanceof NativeCornerGlassBlock corner && corner.sloped();
    }

    private void readCorner(){
        if (!diagonalCorner()) return;
        var placed = menu.tile.getBlockState();
        cornerSize = placed.getValue(NativeCornerGlassBlock.CORNER_SIZE);
        // `cornerAction` later reads bits 4 and 8 of this value as the two slope flags it sends.
        cornerMetadata = NativeCornerGlassBlock.metadata(placed);
    }

    /**
     * Only the size control uses `direction`; the slope control toggles whatever it is given. The
     * full geometry goes to the server, and the local values are kept for the next rebuild.
     */
    private void cornerAction(int id, int direction){
        if (id == CORNER_SIZE) cornerSize = DiagonalCornerRules.nextSize(cornerSize, direction);
        else cornerMetadata = DiagonalCornerRules.toggleSlope(cornerMetadata, cornerSize);
        PacketDistributor.sendToServer(new CornerGlassGeometryPayload(menu.tile.getBlockPos(), menu.containerId,
                cornerSize, (cornerMetadata & 4) != 0, (cornerMetadata & 8) != 0));
        rebuild(false);
    }

    private void option(DialogControl c){
        // Every button calls `action` with direction 1; only the right-click path in
        // `mouseClicked` passes -1.
        Button button = NativeDialogWidgets.button(c, ignored -> action(c.id, 1));
        buttons.put(c.id, button);
        addRenderableWidget(button);
    }

    /**
     * On page 0 an active vehicle display wins, then a shade (a negative material means a shade is
     * in use), then the material. For example, vehicleDisplay 0, material -1 and shade 2 give
     * `PortholeDialog.shadeChoice(2)`. Pages 1, 2 and 3 read the draft's front, interior and
     * exterior, so `draft` must already exist there.
     */
    private int selected(){
        return state.page == 0
                ? vehicleDisplay != 0 ? vehicleDisplay : state.material < 0 ? PortholeDialog.shadeChoice(state.shade) : state.material
                : state.page == 1 ? draft.front : state.page == 2 ? draft.interior : draft.exterior;
    }

    private boolean showNavigation(){
        // The navigation tab appears only on a flat display whose vehicle display is -5.
        return NativeGlassDisplay.isFlat(menu.tile.getBlockState()) && vehicleDisplay == -5;
    }

    /**
     * Adds the navigation choice, then each instrument whose choice sanitizes to non-zero. Every
     * instrument uses the first palette texture as its artwork.
     */
    static void addInstruments(NativeMaterialPicker picker){
        NativeGlassNavigationField.addChoice(picker);
        for (VehicleInstrument instrument : VehicleInstrument.values())
            if (NativeGlassDisplay.sanitize(instrument.choice) != 0)
                picker.specialMaterial(instrument.choice, instrument.label, "Vehicle Status", "evmevel:glass-palette/" + GlassTextures.IDS[0]);
    }

    private NativeMaterialPicker createPicker(int page){
        // Page 1 accepts only choices that are both valid frames and surface options; pages 2 and
        // 3 accept any surface option.
        if (page > 0) return new NativeMaterialPicker(selected(), page == 1
                ? (choice -> NativeWallEntity.validFrame(choice) && NativeWallDialog.surfaceOption(choice)) : NativeWallDialog::surfaceOption, this::choose)
                .originalArtwork(page == 1 ? "evmevel:frame-default/double_frame_metal" : "evmevel:frame-default/metal_side").sampling(false);
        // The glass page lists catalog entries that are general or display-selectable, then every
        // glass shade as a special entry, then the instruments on flat displays.
        NativeMaterialPicker result = new NativeMaterialPicker(selected(), choice -> {
                    var entry = ModernFinishCatalog.option(choice);
                    return entry.general() || entry.displaySelectable();
                }, this::choose)
                .presentation(NativeDoorAssets::preview)
                .sampling(false);
        for (int shade = 0; shade < GlassTextures.IDS.length; shade++)
            result.specialMaterial(PortholeDialog.shadeChoice(shade), GlassTextures.LABELS[shade], "Glass", "evmevel:glass-palette/" + GlassTextures.IDS[shade]);
        if (NativeGlassDisplay.isFlat(menu.tile.getBlockState())) addInstruments(result);
        return result;
    }

    private void rebuild(boolean center){
        // The open picker's inventory is closed before its widgets are cleared.
        if (picker != null) picker.closeInventory();
        clearWidgets();
        buttons.clear();
        if (showNavigation()) {
            // The navigation tab row replaces the `GlassDialog` tabs. Tab 274 is marked active on
            // the navigation page; otherwise the active tab is 196 plus the page.
            int active = navigationPage ? 274
                    : 196 + state.page;
            for (DialogControl tab : GlassNavigationDialog.tabs(panel, 196,
                    197, active)) option(tab);
            if (navigationPage) {
                // The navigation page returns early with no picker, so the rendering and input
                // overrides skip the picker.
                picker = null;
                addRenderableWidget(navigation.create(font, panel));
                option(GlassDialog.done(panel, Component.translatable("gui.done").getString()));
                return;
            }
        }else navigationPage = false;
        if (!showNavigation()) for (GlassDialog.Control c : GlassDialog.tabs(panel, state)) option(c);
        if (state.framePage()) {
            for (GlassDialog.Control control : GlassDialog.frame(panel, draft.tile, state.framed)) option(control);
        } else {
            boolean animated = state.material >= 0 && ModernFinishCatalog.option(state.material).playback() != null;
            for (DialogControl control : GlassDialog.appearance(panel, state, textureJoin, diagonalCorner(),
                    cornerSize, cornerMetadata, animated, playback.mode(), playback.speed(),
                    key -> Component.translatable("gui.evmevel.selector." + key).getString())) option(control);
        }
        option(GlassDialog.done(panel, Component.translatable("gui.done").getString()));
        // Because `state` or `draft` may have changed, the cached picker is re-synced to the
        // current selection.
        picker = pickers.computeIfAbsent(state.page, this::createPicker);
        picker.select(selected(), false);
        picker.layout(panel.listX, GlassDialog.listY(panel), GlassDialog.listWidth(panel),
                state.framePage() ? GlassDialog.frameRows(panel) : GlassDialog.listRows(panel), center);
        // Only the search field is registered as a widget; the picker's list is drawn in
        // `renderBg` and fed input by the overrides below.
        addRenderableWidget(picker.searchField());
    }
    /**
     * Sends the whole glass state plus playback in one payload, whichever field changed.
     */
    private void primary(){send.accept(new GlassSettingsPayload(menu.tile.getBlockPos(), menu.containerId, state.size, state.shade, state.tint, state.material, state.layout, state.join, state.framed, playback.mode(), playback.speed()));}
    private void frame(){frames = draft; sendFrames.accept(new GlassFramePayload(menu.tile.getBlockPos(), menu.containerId, frames));}

    private void display(int choice) {
        // The field is set before sending so that `selected` and `showNavigation` see the new
        // value on the next rebuild.
        vehicleDisplay = choice;
        PacketDistributor.sendToServer(new GlassVehicleDisplayPayload(menu.tile.getBlockPos(), menu.containerId, choice));
    }

    public void choose(int choice) {
        if (!state.framePage()) {
            // On flat displays, choices that sanitize to non-zero become a vehicle display rather
            // than a material.
            if (NativeGlassDisplay.isFlat(menu.tile.getBlockState()) && NativeGlassDisplay.sanitize(choice) != 0) {
                display(choice);
                rebuild(false);
                return;
            }
            // A negative shade means this is not a shade choice, so it must be a valid catalog
            // choice or the call throws.
            int shade = PortholeDialog.choiceShade(choice);
            if (shade < 0 && !ModernFinishCatalog.validChoice(choice)) throw new IllegalArgumentException("Invalid Glass choice");
            // Choosing glass clears any active vehicle display first.
            if (vehicleDisplay != 0) display(0);
            // For example, picking shade 3 stores `SHADE_BASE + 3`; other choices are stored
            // unchanged.
            state = state.choose(shade < 0 ? choice : SHADE_BASE + shade, SHADE_BASE);
            primary();
        } else {
            // A choice of -1 is accepted without checks; any other choice is checked against the
            // current page's rule.
            if (choice != -1 && (state.page == 1 ? !NativeWallEntity.validFrame(choice) : !NativeWallDialog.surfaceOption(choice))) throw new IllegalArgumentException("Invalid Glass frame choice");
            // Replaces only the slot for the current page (1 front, 2 interior, 3 exterior) and
            // copies every other field.
            draft = new FrameSettings(state.page==1?choice:draft.front, state.page==2?choice:draft.interior, state.page==3?choice:draft.exterior, draft.artworkVersion, draft.splitTop, draft.splitBottom, draft.tile, draft.displayFit, draft.split, draft.bare);
            frame();
        }
        rebuild(false);
    }

    public void action(int id, int direction){
        if (picker != null) picker.closeInventory();
        // Id 274 opens the navigation page and sends nothing.
        if (id == 274) {
            navigationPage = true;
            rebuild(false);
            return;
        }
        // Any other action leaves the navigation page.
        navigationPage = false;
        if (id == CORNER_SIZE || id == CORNER_SLOPE) {
            cornerAction(id, direction);
            return;
        }
        if (GlassDialog.isPage(id)) {
            if (id != 196) {
                // The draft is built from `frames` only once and then kept across page switches.
                if (draft == null) draft = frames.editor(false, false, NativeWallDialog.defaultScreen());
            }
            state = state.action(id, direction);
            // Page changes rebuild with centring; setting changes below rebuild without it.
            rebuild(true);
            return;
        }
        if (id == 240) {
            // The join flag in `state` follows the direction being non-zero, and it is sent
            // through `TextureJoinPayload` rather than `primary`.
            textureJoin = textureJoin.cycleDirection(direction);
            state = new GlassDialog.State(state.shade, state.tint, state.material, state.layout,
                    textureJoin.direction != 0, state.framed, state.stretch);
            PacketDistributor.sendToServer(new TextureJoinPayload(menu.tile.getBlockPos(),
                    menu.containerId, textureJoin.direction, textureJoin.parity));
            rebuild(false);
            return;
        }
        if (id == 2) {onClose(); return;}
        // Id 3003 flips the draft's tile flag and commits it at once; id 3008 flips `framed` in
        // the glass state.
        if (id == 3003){draft = new FrameSettings(draft.front,draft.interior,draft.exterior,draft.artworkVersion,draft.splitTop,draft.splitBottom,!draft.tile,draft.displayFit,draft.split,draft.bare); frame();}
        else if (id == 3008){state = state.withFramed(!state.framed); primary();} 
        else if (id >= 700 && id <= 702){playback = new PanelPlayback(id - 700, playback.speed()); primary();}
        else if (id >= 710 && id <= 712){playback = new PanelPlayback(playback.mode(), id - 710); primary();}
        else {state = state.action(id, direction); primary();}
        rebuild(false);
    }

    @Override
    public boolean mouseClicked(double x,double y,int button){
        // Right-click steps these controls backwards.
        if (button == 1) {
            // A right-click on one of these ids, if the button is active and under the cursor,
            // runs the action with direction -1. Other right-clicks fall through to the picker.
            for (Map.Entry<Integer, Button> e : buttons.entrySet())
                if ((e.getKey() == 240 || e.getKey() == 241 || e.getKey() == 3003 || e.getKey() == 3008 || e.getKey() == 3 || e.getKey() == 4 || e.getKey() == 6 || e.getKey() == CORNER_SIZE || e.getKey() == CORNER_SLOPE)
                        && e.getValue().active && e.getValue().isMouseOver(x, y)) {
                    action(e.getKey(), -1);
                    return true;
                }
        }
        // The picker gets the first chance at each click; the base screen handles the rest.
        return (picker != null && picker.click(x,y,button)) || super.mouseClicked(x,y,button);
    }
    @Override public boolean keyPressed(int key,int scan,int modifiers){return (picker != null && picker.keyPressed(key,scan,modifiers)) || super.keyPressed(key,scan,modifiers);}
    @Override public boolean mouseDragged(double x,double y,int button,double dx,double dy){return (picker != null && picker.drag(x,y)) || super.mouseDragged(x,y,button,dx,dy);}
    /**
     * Release is always passed to the picker so a drag ends even when the release is handled
     * elsewhere.
     */
    @Override public boolean mouseReleased(double x,double y,int button){if(picker != null) picker.release(); return super.mouseReleased(x,y,button);}    @Override public boolean mouseScrolled(double x,double y,double horizontal,double vertical){return (picker != null && picker.wheel(x,y,vertical)) || super.mouseScrolled(x,y,horizontal,vertical);}
    /**
     * Dims the whole screen, then draws the dialog panel and picker through `renderBg`.
     */
    @Override public void renderBackground(net.minecraft.client.gui.GuiGraphics g,int x,int y,float partial){g.fillGradient(0,0,width,height,0xc0101010,0xd0101010); renderBg(g,partial,x,y);}
    @Override protected void renderBg(net.minecraft.client.gui.GuiGraphics g,float partial,int x,int y){
        NativeDialogVisuals.panel(g, font, net.minecraft.network.chat.Component.literal("Programmable Glass"), panel.left, panel.top, panel.width, panel.height, DialogStyle.DARK);
        if(picker != null) picker.render(g,x,y);
        if(navigationPage) navigation.label(g, font, panel);}
    /**
     * Left empty so the container screen's default title and inventory labels are not drawn.
     */
    @Override protected void renderLabels(net.minecraft.client.gui.GuiGraphics g,int x,int y){}
    @Override public boolean isPauseScreen(){return false;}
}
