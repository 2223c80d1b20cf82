/*
 * Keeps an editable copy of a tile's frame appearance and drives a GUI pane for picking front,
 * interior, exterior and split-screen housing textures. The host screen calls one of the init
 * methods to lay out controls in its shared button list, then forwards drawing, clicks, wheel,
 * drag and release events here. action and click change the copy, and most changes go through
 * send, which writes the copy onto the tile, asks for a re-render and sends it to the server. The
 * page field chooses the texture list shown: 0 front, 1 interior, 2 and 3 the top and bottom split
 * screens, 4 the exterior. Buttons with ids 3000 to 3009 belong to the pane and are rebuilt by
 * refresh after each change.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableDiagonalGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.network.MessageFrameAppearance;
import com.evmevel.network.PacketHandler;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.GlassDialog;
import com.evmevel.ui.ScreenEditorDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;

/** Picker pane for a programmable block's front, interior and exterior frame textures. */
public final class FrameAppearancePane {
    private final GuiContainer host;
    private final TileEntity owner;
    /**
     * Working copy edited by the pane, separate from the tile's own appearance; it reaches the
     * tile only through send.
     */
    private final FrameAppearance appearance;
    /**
     * bareToggle and framed must both be set for the Framed/Bare button to appear on non-display
     * blocks; initGlassFace also reads framed, so it needs a non-null supplier.
     */
    private final Runnable bareToggle;
    private final BooleanSupplier framed;
    private IntConsumer splitRedstone;
    /**
     * When set, init adds the corners button 3009, and its toggle runs only while that button is
     * enabled.
     */
    private BooleanSupplier diagonalCorners;
    private Runnable cornersToggle;
    /**
     * displayPage marks the split-screen layout from initDisplay; standalone marks a single-face
     * layout from initWallFace and is never cleared, so later init calls keep pages above 1 and
     * show no tab strip.
     */
    private boolean displayPage, standalone;
    private HousingTextureList textures;
    private int page;
    private int contentTop;
    /**
     * The host's own button list, shared with it; the pane adds and removes its entries there.
     */
    private List<GuiButton> buttons;

    /**
     * Enables the corner shape button: diagonal gives the current shape for its label and toggle
     * flips it. Returns this for chaining.
     */
    FrameAppearancePane corners(BooleanSupplier diagonal, Runnable toggle) {
        diagonalCorners = diagonal;
        cornersToggle = toggle;
        return this;
    }

    public FrameAppearancePane(GuiContainer host, TileEntity owner) { this(host, owner, null, null); }

    public FrameAppearancePane(GuiContainer host, TileEntity owner, Runnable bareToggle,
            BooleanSupplier framed) {
        this.host = host;
        this.owner = owner;
        this.bareToggle = bareToggle;
        this.framed = framed;
        appearance = new FrameAppearance();
        // Writing the tile's appearance into a fresh compound and reading it back gives a separate
        // copy, so picks leave the tile alone until send.
        NBTTagCompound draft = new NBTTagCompound();
        FrameAppearance.of(owner).write(draft);
        appearance.read(draft);
        appearance.exterior = appearance.exteriorChoice();
        // Blocks using the main front store no front choice of their own.
        if (FrameAppearance.usesMainFront(owner.func_145838_q())) appearance.front = -1;
        // Unset split halves (-1) start on the screen texture chosen by defaultScreen.
        if (appearance.splitTop == -1) appearance.splitTop = defaultScreen();
        if (appearance.splitBottom == -1) appearance.splitBottom = defaultScreen();
        // Device housings always use artwork version 1.
        if (BlockAnimatedScreenSelector.usesDeviceHousing(owner.func_145838_q()))
            appearance.artworkVersion = 1;
        // Blocks without a front page open on the interior page.
        if (!front()) page = 1;
    }

    /**
     * Scans the texture ids in order and returns the choice for the first one in the Screens
     * category whose bareChoice maps to itself, or 0 if none qualifies.
     */
    private static int defaultScreen() {
        for (int i = 0; i < ScreenHousingTextures.IDS.length; i++)
            if ("Screens".equals(ScreenHousingTextures.category(i))
                    && FrameAppearance.bareChoice(i) == i)
                return ScreenHousingTextures.choiceAt(i);
        return 0;
    }

    /** Whether the block offers a separate front texture page. */
    private boolean front() {
        // True unless the block uses the main front or is a wall; diagonal glass is a wall subtype
        // that still gets a front page.
        return !FrameAppearance.usesMainFront(owner.func_145838_q())
                && !(owner.func_145838_q() instanceof BlockProgrammableWall
                        && !(owner.func_145838_q() instanceof BlockProgrammableDiagonalGlass));
    }

    private boolean interior() {
        return owner instanceof TileEntityProgrammableGlass || owner instanceof TileEntitySpaceDoor
                || owner.func_145838_q() instanceof BlockProgrammableWall;
    }

    private boolean display() { return BlockAnimatedScreenSelector.usesDeviceHousing(owner.func_145838_q()); }

    /**
     * Can be called again on every rebuild; pane controls already in hostButtons are replaced.
     */
    public void init(int relativeContentTop, List<GuiButton> hostButtons) {
        displayPage = false;
        // Split pages 2 and 3 belong to the display layout, so a tabbed layout falls back to the
        // front page unless it shows a single face.
        if (page > 1 && !standalone) page = 0;
        contentTop = relativeContentTop;
        buttons = hostButtons;
        // Drop this pane's previous controls (ids 3000-3009) before adding new ones.
        buttons.removeIf(b -> b.field_146127_k >= 3000 && b.field_146127_k <= 3009);
        int left = host.getGuiLeft(), top = host.getGuiTop(), width = host.getXSize(),
                height = host.getYSize(), controls = left + width - 166;
        // Device housings use the ScreenEditorDialog layout: its picker control becomes the
        // texture list with one row per 22 px of height, every other control becomes a button, and
        // the tabbed layout below is skipped.
        if (display() && !standalone) {
            for (DialogControl control : ScreenEditorDialog
                    .frame(panel(), state()).controls()) {
                if (control.kind == DialogControl.Kind.PICKER) {
                    textures = HousingTextureList.forFrames(control.x, control.y, control.width,
                            appearance.front, control.height / 22, true, appearance.split)
                            .visibleRows(control.height / 22)
                            .keepView(textures);
                } else {
                    buttons.add(ForgeDialogWidgets.button(control));
                }
            }
            return;
        }
        // span divides the width inside 12 px margins among the tabs; with both tabs and width
        // 176, span is (176-24)/2 = 76.
        int count = (front() ? 1 : 0) + (interior() ? 1 : 0), index = 0,
                span = (width - 24) / count;
        // A standalone face page shows no tab strip.
        if (standalone) count = 1;
        if (count > 1) {
            if (front()) tab(3000, index++, span, "Front");
            if (interior()) tab(3001, index++, span, "Interior");
        }
        // Disable the tab of the page currently shown.
        for (GuiButton b : buttons)
            if (b.field_146127_k >= 3000 && b.field_146127_k <= 3006)
                b.field_146124_l = b.field_146127_k != 3000 + (page < 2 ? page : page + 3);
        boolean tiledFrame = display() || owner instanceof TileEntityProgrammableGlass,
                bare = display() || bareToggle != null && framed != null;
        boolean anyControls = tiledFrame || display() || bare;
        // With a button column the list stops 19 px short of it; otherwise it fills the width
        // inside 12 px margins.
        int listWidth = anyControls ? controls - (left + 12) - 19 : width - 24;
        int body = top + contentTop + (count > 1 ? 24 : 0);
        // Page 0 lists frames around the front choice, pages 1 and 4 frame surfaces around the
        // interior or exterior choice, pages 2 and 3 Screens textures around the split halves.
        // Rows fill the height left below the header at 22 px each, at least 2: height 222,
        // contentTop 30 with controls gives (222-30-34)/22 = 7. The previous list goes to keepView
        // before being replaced.
        textures = (page == 0 ? HousingTextureList.forFrames(left + 12, body, listWidth, appearance.front,
                8, display(), display() && appearance.split)
                : page == 1 || page == 4
                        ? HousingTextureList.forFrameSurfaces(left + 12, body,
                                listWidth, page == 1 ? appearance.interior : appearance.exterior, 8)
                        : HousingTextureList.forCategory("Screens", left + 12, body, listWidth,
                                page == 2 ? appearance.splitTop : appearance.splitBottom, 8))
                .visibleRows(Math.max(2, (height - contentTop - (anyControls ? 34 : 56)) / 22))
                        .keepView(textures);
        // Each column button sits 24 px below the previous one, starting level with the list.
        int controlY = body;
        if (tiledFrame) {
            buttons.add(new GuiButton(3003, controls, controlY, 154, 20,
                    "Texture: " + (appearance.tile ? "Tile" : "Fit (Aspect)")));
            controlY += 24;
        }
        if (bare) {
            buttons.add(new GuiButton(3008, controls, controlY, 154, 20,
                    (display() ? appearance.hasFront() : framed.getAsBoolean()) ? "Framed" : "Bare"));
            controlY += 24;
        }
        if (diagonalCorners != null) {
            GuiButton corners = new GuiButton(3009, controls, controlY, 154, 20,
                    diagonalCorners.getAsBoolean() ? "Corners: Diagonal" : "Corners: Square");
            buttons.add(corners);
        }
    }

    /** Lays out one glass face's picker together with its frame controls. */
    public void initGlassFace(int face, com.evmevel.ui.ProgrammableDialogLayout panel,
            List<GuiButton> hostButtons) {
        // Places the list in the glass dialog's list area, then appends the dialog's frame
        // controls, whose labels follow the copy's tile flag and the framed supplier.
        initWallFace(face, panel.listX, GlassDialog.listY(panel), GlassDialog.listWidth(panel),
                GlassDialog.frameRows(panel), hostButtons);
        for (DialogControl control : GlassDialog.frame(panel, appearance.tile,
                framed.getAsBoolean()))
            hostButtons.add(ForgeDialogWidgets.button(control));
    }

    /** Shows a single face's picker at the given bounds, with no tabs. Face 2 is the exterior. */
    public void initWallFace(int face, int x, int y, int width, int rows, List<GuiButton> hostButtons) {
        displayPage = false;
        standalone = true;
        // Face 2 maps to page 4 so the exterior never clashes with split pages 2 and 3.
        page = face == 2 ? 4 : face;
        buttons = hostButtons;
        HousingTextureList next = face == 0
                ? HousingTextureList.forFrames(x, y, width, appearance.front, rows) : HousingTextureList
                        .forFrameSurfaces(x, y, width, face == 1 ? appearance.interior : appearance.exterior, rows);
        // Unlike init, nothing is removed from hostButtons here.
        textures = next.visibleRows(rows).keepView(textures);
    }

    /** Whether the display is split into top and bottom panels. */
    public boolean splitDisplay() { return appearance.split; }

    /** Sets the action run when the redstone half is picked; it gets 2 for the top panel, 3 for the bottom. */
    FrameAppearancePane splitRedstone(IntConsumer action) {
        splitRedstone = action;
        return this;
    }

    public void initDisplay(List<GuiButton> hostButtons) {
        displayPage = true;
        buttons = hostButtons;
        contentTop = 54;
        // Only split pages 2 and 3 exist here, so an earlier front or interior page moves to the
        // top half.
        if (page < 2) page = 2;
        // Drop this pane's previous controls before adding new ones.
        buttons.removeIf(b -> b.field_146127_k >= 3000 && b.field_146127_k <= 3009);
        com.evmevel.ui.ProgrammableDialogLayout panel = panel();
        for (DialogControl c : ScreenEditorDialog.displayFrame(panel, appearance.displayFit,
                appearance.split).controls())
            buttons.add(ForgeDialogWidgets.button(c));
        // Without a split no list is shown, so draw and the mouse handlers do nothing for it.
        textures = null;
        if (appearance.split) {
            // page != 2 is true while the bottom half is shown; selectSplit passes the same value.
            for (DialogControl c : ScreenEditorDialog.splitTabs(panel, page != 2).controls())
                buttons.add(ForgeDialogWidgets.button(c));
            DialogControl picker = ScreenEditorDialog.splitPicker(panel);
            int rows = picker.height / 22;
            textures = HousingTextureList
                    .forCategory("Screens", picker.x, picker.y, picker.width,
                            page == 2 ? appearance.splitTop : appearance.splitBottom,
                    rows).visibleRows(rows);
            // Blocks that support a split vehicle panel get a vehicle-half entry and,
            // when an action is set, a redstone-half entry.
            if (RedstoneScreenInteractions.supportsSplitVehiclePanel(owner.func_145838_q())) {
                // Both entries go through selectSplit, so they change the half currently shown.
                textures.vehicleHalf(this::selectSplit);
                if (splitRedstone != null) textures.redstoneHalf(() -> {
                    // Stores -2 for the current half, then tells the host which half: 2 for top, 3
                    // for bottom.
                    selectSplit(-2);
                    splitRedstone.accept(page == 2 ? 2 : 3);
                });
            }
        }
    }

    /**
     * Built fresh from the host's current sizes on each call, so layouts follow a resized screen.
     */
    private com.evmevel.ui.ProgrammableDialogLayout panel() {
        return new com.evmevel.ui.ProgrammableDialogLayout(host.field_146294_l, host.field_146295_m,
                host.getXSize(), host.getYSize());
    }

    /**
     * Snapshot for the ScreenEditorDialog helpers, which return a new FrameSettings instead of
     * editing the pane.
     */
    private FrameSettings state() {
        return new FrameSettings(appearance.front, appearance.interior, appearance.exterior,
                appearance.artworkVersion, appearance.splitTop, appearance.splitBottom,
                appearance.tile, appearance.displayFit, appearance.split, appearance.bare);
    }

    /**
     * Copies back what the dialog helpers change, but not interior or exterior, which only click
     * and the face pages set, then sends.
     */
    private void update(FrameSettings state) {
        appearance.front = state.front;
        appearance.splitTop = state.splitTop;
        appearance.splitBottom = state.splitBottom;
        appearance.artworkVersion = state.artworkVersion;
        appearance.tile = state.tile;
        appearance.displayFit = state.displayFit;
        appearance.split = state.split;
        appearance.bare = state.bare;
        send();
    }

    /**
     * page != 2 picks the bottom half, so page 3 edits splitBottom and page 2 splitTop.
     */
    private void selectSplit(int choice) { update(ScreenEditorDialog.split(state(), page != 2, choice)); }

    private void refresh() {
        // Rebuild the pane's controls and put them back where the first one stood in the host list.
        int first = buttons.size();
        for (int i = 0; i < buttons.size(); i++)
            if (buttons.get(i).field_146127_k >= 3000 && buttons.get(i).field_146127_k <= 3009) {
                first = i;
                break;
            }
        if (standalone && owner instanceof TileEntityProgrammableGlass) {
            // initGlassFace adds controls without removing earlier ones, so the old texture and
            // Framed/Bare buttons go first to avoid duplicates.
            buttons.removeIf(b -> b.field_146127_k == 3003 || b.field_146127_k == 3008);
            // Page 4 is the exterior, face 2.
            initGlassFace(page == 4 ? 2 : page, panel(), buttons);
        } else if (displayPage)
            initDisplay(buttons);
        else
            init(contentTop, buttons);
        // The rebuild appends its buttons at the end; moving them back to the old position keeps
        // the host's button order, and min guards against a shrunk list.
        List<GuiButton> pane = new ArrayList<>();
        for (GuiButton b : buttons)
            if (b.field_146127_k >= 3000 && b.field_146127_k <= 3009)
                pane.add(b);
        buttons.removeAll(pane);
        buttons.addAll(Math.min(first, buttons.size()), pane);
    }

    private void tab(int id, int index, int span, String label) {
        // Tabs sit side by side from the left margin at the content top, each 2 px narrower than
        // its span to leave a gap.
        buttons.add(new DialogTabButton(id, host.getGuiLeft() + 12 + index * span, host.getGuiTop() + contentTop,
                span - 2, 18, label));
    }

    public HousingTextureList picker() { return textures; }

    public void draw(int mouseX, int mouseY) {
        if (textures != null) textures.draw(Minecraft.func_71410_x().field_71466_p, mouseX, mouseY);
    }

    public boolean action(GuiButton button) {
        // Ids are offsets from 3000; only 0 to 9 belong to the pane, and 2 is not one of its
        // buttons.
        int id = button.field_146127_k - 3000;
        if (id < 0 || id > 9 || id == 2) return false;
        // On display blocks, frame buttons recognised by ScreenEditorDialog toggle the frame
        // through the dialog state, passing the index of the bolted full-screen frame texture.
        if ((display() || displayPage) && ScreenEditorDialog.frameAction(button.field_146127_k)) {
            update(ScreenEditorDialog.toggleFrame(state(), button.field_146127_k, ScreenHousingTextures.screenIndex(
                    "frames/frames-screen-full/frame_bolted_1254")));
            refresh();
            return true;
        }
        if (id == 9) {
            // A disabled corners button still reports the click as handled but does nothing.
            if (cornersToggle != null && button.field_146124_l) {
                cornersToggle.run();
                refresh();
            }
            return true;
        }
        // Only ids 3, 4, 7 and 8 reach here: 3 flips tile and sends, 8 runs the host's bare toggle
        // when set, and the rest report unhandled.
        if (id >= 2 && id != 5 && id != 6) {
            if (id == 3) {
                appearance.tile = !appearance.tile;
                send();
            } else if (id == 8 && bareToggle != null) bareToggle.run();
            else return false;
            refresh();
            return true;
        }
        page = id < 2 ? id : id - 3; // Tabs 3000/3001 open pages 0/1, 3005/3006 pages 2/3.
        refresh();
        return true;
    }

    public boolean click(int x, int y, int button) throws IOException {
        // A right click on one of these option buttons is handled by GuiOptionCycle, which gets
        // action as its callback.
        if (GuiOptionCycle.rightClick(Minecraft.func_71410_x(), buttons, x, y, button, this::action,
                3003, 3004, 3007, 3008, 3009)) return true;
        if (textures != null && textures.click(x, y, button)) {
            // A click the list takes without picking a texture still counts as handled.
            if (!textures.picked()) return true;
            int choice = textures.selected();
            // The choice goes to the shown split half, to the display front through the dialog
            // helper (then a rebuild, since labels depend on it), or to the field of the current
            // page.
            if (displayPage) selectSplit(choice);
            else if (display()) {
                update(ScreenEditorDialog.front(state(), choice));
                refresh();
            } else {
                if (page == 0) appearance.front = choice;
                else if (page == 1) appearance.interior = choice;
                else if (page == 4) appearance.exterior = choice;
                send();
            }
            return true;
        }
        return false;
    }

    public boolean wheel(int x, int y, int delta) {
        // Mouse events return false when no list is shown, leaving them to the host.
        return textures != null && textures.wheel(x, y, delta);
    }

    public boolean drag(int y) { return textures != null && textures.drag(y); }

    public void release() { if (textures != null) textures.release(); }

    private void send() {
        // Apply to the local tile at once, then send the change to the server.
        NBTTagCompound draft = new NBTTagCompound();
        appearance.write(draft);
        FrameAppearance.of(owner).read(draft);
        owner.func_70296_d();
        // Invalidate cached materials and re-render the surrounding blocks.
        GlassMaterials.changed();
        // Render update only when the tile has a world; the range reaches one block in every
        // direction, a 3x3x3 cube, so neighbours are redrawn too.
        if (owner.func_145831_w() != null) owner.func_145831_w().func_175704_b(
                owner.func_174877_v().func_177982_a(-1, -1, -1), owner.func_174877_v().func_177982_a(1, 1, 1));
        PacketHandler.INSTANCE.sendToServer(new MessageFrameAppearance(owner, appearance));
    }
}
