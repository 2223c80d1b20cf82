/*
 * Edits the look of a programmable block, slab, stairs, wall, porthole wall or diagonal glass, and
 * pushes each change to both the tile entity and the server. The constructor copies the tile's
 * settings into dialog states (state, shapeState, walls, glass, textureJoin) and sorts the block
 * into its kind. func_73866_w_ rebuilds every button and texture list from those states and the
 * screen size. Clicks, keys and picks go through action, portholeAction, choose or chooseGlass,
 * which replace a state and send only the changed part through a send method. Each of these then
 * calls func_73866_w_ again so the controls show the new values.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableDiagonalGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.network.MessageDiagonalGeometry;
import com.evmevel.network.MessageFaceTextures;
import com.evmevel.network.MessageProgrammableDiagonalWidth;
import com.evmevel.network.MessageProgrammableWallShade;
import com.evmevel.network.MessageProgrammableSlabSides;
import com.evmevel.network.MessageSideTexture;
import com.evmevel.network.MessageStairGeometry;
import com.evmevel.network.MessageSyncScreenSelector;
import com.evmevel.network.MessageTextureJoin;
import com.evmevel.network.PacketHandler;
import com.evmevel.persistence.PanelGlassSettings;
import com.evmevel.persistence.WallSettings;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.tiles.FaceTextures;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.ui.DiagonalGlassDialog;
import com.evmevel.ui.DiagonalWallDialog;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.PlainWallDialog;
import com.evmevel.ui.PortholeDialog;
import com.evmevel.ui.ProgrammableBlockDialog;
import com.evmevel.ui.SlabStairDialog;
import com.evmevel.ui.WallAppearanceDialog;
import com.evmevel.ui.WallVariantDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.resources.I18n;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraftforge.fml.client.config.GuiSlider;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Appearance editor of the programmable block, wall, slab and stairs: the main texture, its layout,
 * per-face overrides, texture joining, for slabs and stairs the side texture, tread and
 * orientation, and for diagonal walls the size and fills. Porthole walls and diagonal glass get
 * their own pages: the main texture with the porthole shape, the glass (shade or material, tint,
 * layout, playback) and the frame faces.
 */
public final class GuiProgrammableWall extends GuiContainer {

    private final TileEntityAnimatedScreenSelector tile;
    /**
     * Block kind flags fixed at construction: stair only for the stairs block, shape for slab or
     * stairs, wall for a programmable wall that is neither porthole-shaped nor diagonal glass.
     */
    private final boolean shape, stair, wall;
    /** Walls edit their exterior surface on a second page, through the frame pane. */
    private FrameAppearancePane exterior;
    /**
     * True while a wall's Exterior tab is open; only the two page tabs in action change it.
     */
    private boolean exteriorPage;
    private ProgrammableBlockDialog.State state;
    /**
     * Set only for slabs and stairs; after every change state is reassigned to its housing, so the
     * two stay equal and housing() can read either.
     */
    private SlabStairDialog.State shapeState;
    private TextureJoinSettings textureJoin;
    /** Diagonal shapes edit their size and fills; facing and inversion only label them. */
    private final boolean diagonal, porthole, glassHost;
    private WallSettings walls;
    /**
     * Only diagonal shapes overwrite this default, from the placed block state, in the
     * constructor.
     */
    private int facing = 2;
    private boolean inverted;
    /** The open page of a porthole wall or diagonal glass, with its glass and the glass picker. */
    private int page = PortholeDialog.MAIN;
    private PanelGlassSettings glass;
    private HousingTextureList glassList;
    private ProgrammableDialogLayout panel;
    private HousingTextureList textureList;
    /**
     * The stairs tread slider of the current build, or null; func_73866_w_ clears it first, so the
     * release handler only commits a slider that is on screen.
     */
    private GuiSlider tread;

    public GuiProgrammableWall(InventoryPlayer inventory, TileEntityAnimatedScreenSelector tile) {
        super(new ContainerAnimatedScreenSelector(inventory, tile));
        this.tile = tile;
        FaceTextures faces = tile.getFaceTextures();
        state = new ProgrammableBlockDialog.State(tile.getHousingTexture(), tile.getMainTextureLayout(), faces.enabled,
                faces.choices(), -1);
        textureJoin = tile.textureJoin();
        // A null block leaves stair, shape and wall false, because the equality checks are guarded
        // and instanceof is false for null.
        Block block = tile.func_145838_q();
        stair = block != null && block == ModBlocks.PROGRAMMABLE_STAIRS;
        shape = stair || block != null && block == ModBlocks.PROGRAMMABLE_SLAB;
        wall = block instanceof BlockProgrammableWall && !((BlockProgrammableWall) block).isPortholeShape()
                && !(block instanceof BlockProgrammableDiagonalGlass);
        if (shape) shapeState = new SlabStairDialog.State(state, tile.getSideTexture(), tile.stairTread(), tile.stairRoll());
        glassHost = block instanceof BlockProgrammableDiagonalGlass;
        porthole = glassHost || block instanceof BlockProgrammableWall && ((BlockProgrammableWall) block).isPortholeShape();
        diagonal = block instanceof BlockProgrammableWall && ((BlockProgrammableWall) block).isDiagonalShape();
        walls = new WallSettings(tile.isDiagonalFullWidth(), tile.isDiagonalHalfHeight(), tile.getDiagonalFill(),
                tile.getDiagonalJoin(), tile.isJoinPortholes(), tile.getPortholeShape());
        glass = new PanelGlassSettings(tile.getGlassShade(), tile.getGlassMaterial(), tile.getGlassTextureLayout(),
                tile.isGlassStretch(), tile.getGlassTint(), tile.isGlassFramed(), tile.isGlassTextureJoin());
        if (diagonal) {
            // With no world, or when the world holds another block at this position, the block's
            // default state is used, so facing and inversion are always read from a state of this
            // block.
            IBlockState placed = tile.func_145831_w() == null ? block.func_176223_P() : tile.func_145831_w().func_180495_p(tile.func_174877_v());
            if (placed.func_177230_c() != block) placed = block.func_176223_P();
            facing = placed.func_177229_b(BlockProgrammableWall.FACING).func_176745_a();
            inverted = placed.func_177229_b(BlockProgrammableWall.INVERTED);
        }
        // Starting size only; func_73866_w_ replaces it with the layout's size for the current
        // screen.
        field_146999_f = 420;
        field_147000_g = 200;
    }

    /** The texture list of the open page. */
    public HousingTextureList materialPicker() { return facePage() ? exterior.picker() : glassList != null ? glassList : textureList; }

    /** A frame face page: the wall's exterior, or a porthole's or diagonal glass's frame faces. */
    private boolean facePage() { return exteriorPage || porthole && framePage(); }

    private ProgrammableBlockDialog.State housing() { return shape ? shapeState.housing : state; }

    private int selectedTexture() { return shape ? shapeState.selectedTexture() : state.selectedTexture(); }

    @Override
    public void func_73866_w_() {
        // The layout is worked out again from the screen size on each rebuild. The size is set
        // before super and the corner after it, so the panel's position replaces the default one.
        panel = new ProgrammableDialogLayout(field_146294_l, field_146295_m);
        field_146999_f = panel.width;
        field_147000_g = panel.height;
        super.func_73866_w_();
        field_147003_i = panel.left;
        field_147009_r = panel.top;
        // Cleared because every state change calls this method again and rebuilds from scratch.
        field_146292_n.clear();
        // Key repeat stays on while the screen is open, for typing in the list search;
        // func_146281_b turns it off again.
        Keyboard.enableRepeatEvents(true);
        com.evmevel.ui.ProgrammableDialogLayout shared = panel.shared();
        List<? extends DialogControl> controls = shape
                ? SlabStairDialog.controls(shared, shapeState, stair, "Done")
                : diagonal ? diagonalControls(shared)
                : ProgrammableBlockDialog.controls(shared, state, "Done", textureJoin);
        tread = null;
        // Porthole walls and diagonal glass build their own pages and skip the rest of this
        // method.
        if (porthole) {
            portholePage(shared);
            return;
        }
        if (wall) {
            // Two tabs share the panel inside a 12-pixel margin. For a panel width of 420, width
            // is 199, so the tabs start at left+12 and left+211 and are each 197 wide; the tab of
            // the open page is disabled.
            int width = (panel.width - 22) / 2;
            for (int i = 0; i < 2; i++) {
                GuiButton tab = new DialogTabButton(i == 0 ? PlainWallDialog.APPEARANCE : PlainWallDialog.EXTERIOR,
                        panel.left + 12 + i * width, panel.top + 30, width - 2, 18, i == 0 ? "Appearance" : "Exterior");
                tab.field_146124_l = exteriorPage == (i == 0);
                field_146292_n.add(tab);
            }
        }
        if (exteriorPage) {
            // Created once and kept across rebuilds, so the pane keeps its own state while pages
            // switch.
            if (exterior == null) exterior = new FrameAppearancePane(this, tile);
            // The row count has a floor of two: a panel height of 200 gives (200-110)/22 = 4 rows,
            // and anything under 154 gives 2.
            exterior.initWallFace(2, panel.listX, panel.top + 54, panel.width - 24,
                    Math.max(2, (panel.height - 110) / 22), field_146292_n);
            field_146292_n.add(new GuiButton(ProgrammableBlockDialog.DONE, panel.controlsX, shared.doneY, 154, 20, "Done"));
            // No texture list on this page, so materialPicker and the click handler use the
            // exterior pane instead.
            textureList = null;
            return;
        }
        for (DialogControl control : controls) {
            // On walls the dialog's APPEARANCE control is left out; the two page tabs above switch
            // between the pages instead.
            if (wall && control.id == ProgrammableBlockDialog.APPEARANCE) continue;
            GuiButton button;
            if (control.id == SlabStairDialog.TREAD && stair) {
                int index = SlabStairDialog.treadIndex(shapeState.tread);
                // The tread is a slider from 0 to 3 that snaps to whole steps on every move and
                // relabels itself with the matching tread. Moving it sends nothing; the mouse
                // release commits the step.
                tread = new GuiSlider(control.id, control.x, control.y, control.width, control.height, "", "", 0.0, 3.0,
                        index, false, true, slider -> {
                            int value = slider.getValueInt();
                            slider.setValue(value);
                            slider.field_146126_j = SlabStairDialog.treadLabel(SlabStairDialog.treadForIndex(value));
                        });
                // Until the first move, the slider shows the control's own label instead of the
                // tread label.
                tread.field_146126_j = control.label;
                button = tread;
            } else if (control.tab) {
                button = new DialogTabButton(control.id, control.x, control.y, control.width, control.height, control.label);
            } else {
                button = new GuiButton(control.id, control.x, control.y, control.width, control.height, control.label);
            }
            button.field_146124_l = control.enabled;
            field_146292_n.add(button);
        }
        int listY = shape ? SlabStairDialog.listY(shared) : ProgrammableBlockDialog.listY(shared, state);
        int rows = shape ? SlabStairDialog.listRows(shared) : ProgrammableBlockDialog.listRows(shared, state);
        // keepView receives the previous list so its scroll position survives the rebuild; on the
        // first build that list is null.
        textureList = new HousingTextureList(panel.listX, listY, panel.listWidth, selectedTexture(), rows, null,
                HousingTextureList::generalTexture).keepView(textureList);
    }

    /** The appearance rows, then the size and fills the geometry messages carry, spaced in one column. */
    private List<DialogControl> diagonalControls(com.evmevel.ui.ProgrammableDialogLayout shared) {
        // Geometry rows go under the texture list: 72 pixels below it when per-face rows are
        // shown, 48 otherwise.
        List<DialogControl> rows = new ArrayList<>(ProgrammableBlockDialog.controls(shared, state, "Done"));
        int below = ProgrammableBlockDialog.listY(shared, state) - shared.top + (state.facesEnabled ? 72 : 48);
        for (DialogControl control : DiagonalWallDialog.geometryControls(shared, geometry(), below, false))
            if (control.id != WallAppearanceDialog.SLOPE && control.id != WallAppearanceDialog.JOIN) rows.add(control);
        return WallVariantDialog.textureJoin(shared, rows, textureJoin);
    }

    private DiagonalWallDialog.Geometry geometry() { return new DiagonalWallDialog.Geometry(walls, facing, inverted); }

    /**
     * Page constants differ between diagonal glass and porthole walls, so each page test asks the
     * dialog of the host's kind.
     */
    private boolean framePage() { return glassHost ? DiagonalGlassDialog.framePage(page) : PortholeDialog.framePage(page); }

    private int glassPage() { return glassHost ? DiagonalGlassDialog.GLASS : PortholeDialog.GLASS; }

    /**
     * The tabs and the page's rows of a porthole wall or diagonal glass (no legacy message carries the
     * slope or junction, so they are left out), then the main texture, glass or frame face picker.
     */
    private void portholePage(com.evmevel.ui.ProgrammableDialogLayout shared) {
        boolean frame = framePage();
        List<DialogControl> controls = new ArrayList<>(glassHost ? DiagonalGlassDialog.tabs(shared, page) : PortholeDialog.tabs(shared, page));
        // The frame toggle appears only on a diagonal glass frame page; frame pages of porthole
        // walls list no rows of their own.
        if (glassHost && frame) controls.add(DiagonalGlassDialog.frame(shared, glass.framed));
        else if (glassHost) controls.addAll(DiagonalGlassDialog.body(shared, geometry(), glass));
        else controls.addAll(PortholeDialog.body(shared, page, state.layout, walls, glass, diagonal, facing, inverted));
        controls.removeIf(c -> c.id == WallAppearanceDialog.SLOPE || c.id == WallAppearanceDialog.JOIN || !DiagonalGlassDialog.visible(c.id));
        // Playback rows appear only on the glass page and only for a material GlassPlaybackPane
        // accepts; their labels come from the gui.evmevel.selector translation keys.
        if (page == glassPage() && GlassPlaybackPane.available(glass.material))
            controls.addAll(PortholeDialog.playbackControls(shared, glass, diagonal, tile.glassPlayback.mode(), tile.glassPlayback.speed(),
                    key -> I18n.func_135052_a("gui.evmevel.selector." + key)));
        controls.add(WallVariantDialog.done(shared, "Done"));
        // Frame pages get no texture join control; every other page gets one added by
        // WallVariantDialog.textureJoin.
        for (DialogControl control : frame ? controls : WallVariantDialog.textureJoin(shared, controls, textureJoin))
            field_146292_n.add(ForgeDialogWidgets.button(control));
        int x = shared.listX, y = PortholeDialog.listY(shared), width = PortholeDialog.listWidth(shared, frame, glassHost),
                rows = PortholeDialog.listRows(shared, frame, glassHost);
        // Only one picker is built: the glass page gets glassList, a texture page gets
        // textureList, and a frame page leaves both null so the frame pane supplies the picker.
        glassList = page == glassPage() ? HousingTextureList.forGlassMaterials(0, x, y, width, glass.shade, glass.material)
                .visibleRows(rows).keepView(glassList) : null;
        textureList = frame || glassList != null ? null : new HousingTextureList(x, y, width, state.selectedTexture(), rows,
                null, HousingTextureList::generalTexture).keepView(textureList);
        if (frame) {
            if (exterior == null) exterior = new FrameAppearancePane(this, tile);
            // The face edited is the page's offset from DiagonalGlassDialog.FRONT.
            exterior.initWallFace(page - DiagonalGlassDialog.FRONT, x, y, width, rows, field_146292_n);
        }
    }

    /** A shade (counted from the glass base) or a material for the glass. */
    private void chooseGlass(int choice) {
        // Choices in the band starting at GLASS_BASE, as long as GlassTextures.IDS, are shades;
        // any other choice is a material. For example, GLASS_BASE+2 sets shade 2 and material -1,
        // while a choice outside the band keeps the shade and sets the material to that choice.
        boolean shade = choice >= HousingTextureList.GLASS_BASE && choice < HousingTextureList.GLASS_BASE + GlassTextures.IDS.length;
        glass = new PanelGlassSettings(shade ? choice - HousingTextureList.GLASS_BASE : glass.shade, shade ? -1 : choice,
                glass.layout, glass.stretch, glass.tint, glass.framed, glass.textureJoin);
        // Sent before the rebuild, so the server gets the change even though the rebuild replaces
        // the lists.
        sendShade();
        func_73866_w_();
    }

    /** Page tabs, the porthole shape, the glass options and its playback; false for any other id. */
    private boolean portholeAction(int id, int direction) {
        // A page tab only switches page and sends nothing; action's rebuild then shows the new
        // page.
        if (glassHost ? DiagonalGlassDialog.page(id) : PortholeDialog.page(id)) {
            page = id;
            return true;
        }
        if (id == WallAppearanceDialog.SHAPE) {
            walls = new WallSettings(walls.fullWidth, walls.halfHeight, walls.fill, walls.join, walls.joinPortholes,
                    WallAppearanceDialog.nextShape(walls.portholeShape, direction));
        } else if (id == PortholeDialog.TINT || id == PortholeDialog.TEXTURE || glassHost && id == DiagonalGlassDialog.FRAME) {
            glass = glassHost ? DiagonalGlassDialog.action(glass, id, direction) : PortholeDialog.action(glass, id, direction);
        } else if (id >= 700 && id <= 702) {
            tile.glassPlayback.set(id - 700, tile.glassPlayback.speed());
        } else if (id >= 710 && id <= 712) {
            tile.glassPlayback.set(tile.glassPlayback.mode(), id - 710);
        } else {
            // False lets action go on to its other handlers.
            return false;
        }
        sendShade();
        return true;
    }

    private void sendShade() {
        // Every glass and porthole setting goes out in one message, whichever one changed.
        PacketHandler.INSTANCE.sendToServer(new MessageProgrammableWallShade(tile.func_174877_v(), glass.shade,
                walls.joinPortholes, walls.portholeShape).withAppearance(glass.tint, glass.framed).withMaterial(glass.material)
                .withLayout(glass.textureLayout(), glass.textureJoin).withPlayback(tile.glassPlayback.mode(), tile.glassPlayback.speed()));
    }

    /** Picks a texture for the selected target, as a click on its row does. */
    public void choose(int choice) {
        // On the glass page a pick chooses glass rather than a housing texture.
        if (porthole && page == glassPage()) {
            chooseGlass(choice);
            return;
        }
        if (shape) {
            // A target of -2 marks the side texture. It is read before choose replaces the state,
            // so the message sent matches the target the pick was made for.
            boolean sides = shapeState.housing.target == -2;
            shapeState = shapeState.choose(choice);
            state = shapeState.housing;
            if (sides) sendSides();
            else sendHousing();
        } else {
            state = state.choose(choice);
            sendHousing();
        }
        func_73866_w_();
    }

    private void sendHousing() {
        ProgrammableBlockDialog.State s = housing();
        // With per-face textures on and a face targeted (target 0 or more), the pick belongs to
        // that face, and the whole face set is sent instead of the main texture.
        if (s.facesEnabled && s.target >= 0) {
            sendFaces();
            return;
        }
        tile.setHousingTexture(s.mainTexture);
        // The small flag comes from the shallow setting on a diagonal screen and from the small
        // input setting on other blocks.
        boolean small = tile.func_145838_q() == ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN
                ? tile.isShallowDiagonalScreen() : tile.isSmallInput();
        // The sync message carries every selector setting, so the tile's current values are sent
        // again unchanged and only the housing texture is new.
        PacketHandler.INSTANCE.sendToServer(new MessageSyncScreenSelector(tile.func_174877_v(), tile.getSelectedScreen(),
                tile.isRedstoneEnabled(), tile.getDisplayMode(), tile.isFramed(), tile.getAnimationSpeedIndex(),
                tile.getInputPanel()).withRedstoneInverted(tile.isRedstoneInverted())
                .withSecondaryInputPanel(tile.getSecondaryInputPanel()).withSmallInput(small)
                .withHousingTexture(s.mainTexture).withChannels(tile.getRedstoneChannels()));
    }

    private void sendFaces() {
        ProgrammableBlockDialog.State s = housing();
        FaceTextures faces = new FaceTextures(s.facesEnabled, s.faces());
        tile.setFaceTextures(faces);
        PacketHandler.INSTANCE.sendToServer(new MessageFaceTextures(tile.func_174877_v(), faces));
    }

    private void sendLayout() {
        tile.setMainTextureLayout(housing().layout);
        // The main texture layout travels in MessageProgrammableSlabSides for every block kind.
        PacketHandler.INSTANCE.sendToServer(new MessageProgrammableSlabSides(tile.func_174877_v(), housing().layout));
    }

    private void sendSides() {
        tile.setSideTexture(shapeState.sideTexture);
        PacketHandler.INSTANCE.sendToServer(new MessageSideTexture(tile.func_174877_v(), shapeState.sideTexture));
    }

    private void sendStair() {
        tile.setStairGeometry(shapeState.tread, shapeState.roll);
        PacketHandler.INSTANCE.sendToServer(new MessageStairGeometry(tile.func_174877_v(), shapeState.tread, shapeState.roll));
    }

    private void sendJoin() {
        tile.setTextureJoin(textureJoin);
        PacketHandler.INSTANCE.sendToServer(new MessageTextureJoin(tile.func_174877_v(), textureJoin));
    }

    /** The geometry (half height wins over full width) with the fill, and the full-width flag on its own. */
    private void sendGeometry() {
        int geometry = WallSettings.geometry(walls.halfHeight, walls.fullWidth);
        tile.setDiagonalGeometry(geometry, walls.fill);
        tile.setDiagonalFullWidth(walls.fullWidth);
        PacketHandler.INSTANCE.sendToServer(new MessageDiagonalGeometry(tile.func_174877_v(), geometry, walls.fill));
        PacketHandler.INSTANCE.sendToServer(new MessageProgrammableDiagonalWidth(tile.func_174877_v(), walls.fullWidth));
    }

    private void action(int id, int direction) {
        // Done is checked first, so it closes the dialog whatever page is open.
        if (id == ProgrammableBlockDialog.DONE) {
            field_146297_k.field_71439_g.func_71053_j();
            return;
        }
        // Porthole and glass ids are tried before the shared ones; a false result falls through to
        // them.
        if (porthole && portholeAction(id, direction)) {
            func_73866_w_();
            return;
        }
        if (id == PlainWallDialog.APPEARANCE || id == PlainWallDialog.EXTERIOR) {
            exteriorPage = id == PlainWallDialog.EXTERIOR;
            func_73866_w_();
            return;
        }
        // The texture join cycles by direction and is sent at once.
        if (id == WallVariantDialog.TEXTURE_JOIN) {
            textureJoin = textureJoin.cycleDirection(direction);
            sendJoin();
            // The server joins portholes and glass with the texture join.
            boolean joined = textureJoin.direction != 0;
            // The local walls and glass copies are updated to the same join flag, so later shade
            // messages send the joined value too.
            walls = new WallSettings(walls.fullWidth, walls.halfHeight, walls.fill, walls.join, joined, walls.portholeShape);
            glass = new PanelGlassSettings(glass.shade, glass.material, glass.layout, glass.stretch, glass.tint, glass.framed, joined);
            func_73866_w_();
            return;
        }
        // The tread slider's clicks are ignored here; func_146286_b commits it on release.
        if (id == SlabStairDialog.TREAD) return;
        if (diagonal && DiagonalWallDialog.geometryOperation(id)) {
            walls = geometry().action(id, direction).walls;
            sendGeometry();
            func_73866_w_();
            return;
        }
        // Before and after states are compared, so only the parts that changed are sent. INHERIT
        // always sends the faces, even when the enabled flag stays the same.
        ProgrammableBlockDialog.State before = housing();
        int side = shape ? shapeState.sideTexture : -1;
        int roll = shape ? shapeState.roll : 0;
        if (shape) {
            shapeState = shapeState.action(id, direction);
            state = shapeState.housing;
        } else {
            state = state.action(id, direction);
        }
        ProgrammableBlockDialog.State after = housing();
        if (after.layout != before.layout) sendLayout();
        if (after.facesEnabled != before.facesEnabled || id == ProgrammableBlockDialog.INHERIT) sendFaces();
        if (shape && shapeState.sideTexture != side) sendSides();
        if (shape && shapeState.roll != roll) sendStair();
        func_73866_w_();
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // A left click passes the direction from GuiOptionCycle; a right click reaches action with
        // -1 from the mouse handler.
        action(button.field_146127_k, GuiOptionCycle.direction());
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        // A right click on an enabled option cycles it backwards. Done, tabs and the slider are
        // left to the normal handling.
        if (button == 1) {
            // The button list is copied because action rebuilds field_146292_n while the loop is
            // still running.
            for (GuiButton option : new ArrayList<>(field_146292_n)) {
                if (option.field_146127_k != ProgrammableBlockDialog.DONE && option.field_146124_l
                        && !(option instanceof DialogTabButton) && !(option instanceof GuiSlider)
                        && option.func_146116_c(field_146297_k, mouseX, mouseY)) {
                    option.func_146113_a(field_146297_k.func_147118_V());
                    action(option.field_146127_k, -1);
                    return;
                }
            }
        }
        // Click targets are tried in order: the frame pane on a face page, then the glass list,
        // then the texture list, then the default handling. A pick in a list applies at once.
        if (facePage() && exterior.click(mouseX, mouseY, button)) return;
        if (glassList != null && glassList.click(mouseX, mouseY, button)) {
            if (glassList.picked()) chooseGlass(glassList.selected());
            return;
        }
        if (textureList != null && textureList.click(mouseX, mouseY, button)) {
            if (textureList.picked()) choose(textureList.selected());
            return;
        }
        super.func_73864_a(mouseX, mouseY, button);
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int button, long time) {
        HousingTextureList list = materialPicker();
        if (list != null && list.drag(mouseY)) return;
        super.func_146273_a(mouseX, mouseY, button, time);
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        if (textureList != null) textureList.release();
        if (glassList != null) glassList.release();
        if (exterior != null) exterior.release();
        super.func_146286_b(mouseX, mouseY, state);
        // A release commits the tread slider's step.
        if (tread != null && SlabStairDialog.treadForIndex(tread.getValueInt()) != shapeState.tread) {
            shapeState = shapeState.chooseTread(tread.getValueInt());
            sendStair();
        }
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        // Mouse event positions are converted from display pixels to GUI units, and y is flipped
        // because the event origin is the bottom edge. For example, a GUI width of 480 on a
        // 1920-pixel display maps event x 960 to 240.
        int mx = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int my = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        HousingTextureList list = materialPicker();
        if (list != null) list.wheel(mx, my, Mouse.getEventDWheel());
    }

    @Override
    protected void func_73869_a(char ch, int keyCode) throws IOException {
        HousingTextureList list = materialPicker();
        // The list search takes keys first; only keys it refuses reach the Enter check and the
        // default handling.
        if (list != null && list.searchKey(ch, keyCode)) return;
        if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) {
            // Enter acts as the Done button.
            action(ProgrammableBlockDialog.DONE, 1);
            return;
        }
        super.func_73869_a(ch, keyCode);
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        // Undoes the key repeat turned on in func_73866_w_.
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        // A dark panel with a lighter 24-pixel header band, where the logo and the title are
        // drawn.
        func_73734_a(panel.left, panel.top, panel.left + panel.width, panel.top + panel.height, 0xff101012);
        func_73734_a(panel.left, panel.top, panel.left + panel.width, panel.top + 24, 0xff202028);
        DialogHeader.logo(panel.left, panel.top, panel.width);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks);
        // Porthole walls and diagonal glass have wall false, so they fall through to "Programmable
        // Block".
        field_146289_q.func_78276_b(shape ? stair ? "Programmable Stairs" : "Programmable Slab"
                : wall ? "Programmable Wall" : "Programmable Block",
                panel.left + 12, panel.top + 8, 0xffffffff);
        HousingTextureList list = materialPicker();
        if (list != null) list.draw(field_146289_q, mouseX, mouseY);
    }

    @Override
    public boolean func_73868_f() { return false; }
}
