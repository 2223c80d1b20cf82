/*
 * Door editor container screen. The constructor copies the tile's current settings into local
 * fields. Tab clicks, option buttons, keys and picker choices edit those fields, send the matching
 * payload to the server and rebuild the widgets for the current page. Pages run from 0 to 4 and
 * are reached through tab ids 190 plus the page. Page 1 edits frame materials through a draft,
 * page 2 holds the redstone channel field, page 3 holds panel, security and credential options,
 * and page 4 holds glass. Material pickers are cached per page key and survive rebuilds.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.door.DoorFramePayload;
import com.evmevel.neoforge.door.DoorGlassPayload;
import com.evmevel.neoforge.door.DoorSettingsPayload;
import com.evmevel.neoforge.door.LargeDoorJoinPayload;
import com.evmevel.neoforge.door.NativeDoorAssets;
import com.evmevel.neoforge.door.NativeDoorEdit;
import com.evmevel.neoforge.door.NativeDoorGlass;
import com.evmevel.neoforge.door.NativeDoorMenu;
import com.evmevel.neoforge.door.NativeDoorSettings;
import com.evmevel.neoforge.door.NativeLargeDoorEntity;
import com.evmevel.neoforge.shape.NativeWallDialog;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.SpaceDoorMotion;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.PortholeDialog;
import com.evmevel.ui.ProgrammableDialogLayout;
import com.evmevel.ui.RedstoneActivation;
import com.evmevel.ui.SpaceDoorDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/** Door editor screen. */
public final class NativeDoorScreen extends AbstractContainerScreen<NativeDoorMenu> {
    /**
     * Holds a clickable tab's bounds, always 18 pixels high; tabs are drawn and hit-tested by this
     * screen itself rather than being added as widgets.
     */
    private static final class Tab extends DialogControl {
        Tab(int id, int x, int y, int width, String label, boolean enabled) {
            super(id, x, y, width, 18, label, true, enabled);
        }
    }
    /**
     * Draws and handles clicks for the allowed-credentials control shown on page 3; its callback
     * replaces allowed.
     */
    private final NativeCredentialFilter credentials;
    /**
     * Pickers are cached under key 0 (door artwork), 4 (glass) or 10 plus the frame face (10
     * front, 11 interior), so each keeps its own state across rebuilds and page switches.
     */
    private final Map<Integer, NativeMaterialPicker> pickers = new HashMap<>();
    /**
     * Buttons of the latest rebuild, by action id; cleared and refilled on every rebuild, and read
     * by validity and right-click handling.
     */
    private final Map<Integer, Button> buttons = new HashMap<>();
    private final List<DialogControl> tabs = new ArrayList<>();
    private ProgrammableDialogLayout panel;
    private NativeMaterialPicker picker;
    private EditBox channels;
    /**
     * Last channel list that parsed. It is sent whenever the field holds invalid text, and it
     * seeds the field before the field first exists.
     */
    private ChannelList lastValidChannels;
    private NativeDoorGlass glass;
    /**
     * Saved frame settings; replaced by the draft each time sendFrame runs.
     */
    private FrameSettings frames;
    /**
     * Created on the first visit to page 1 and kept across page switches; choose edits it.
     */
    private FrameSettings frameDraft;
    /**
     * Current page, 0 to 4, equal to the active tab id minus 190.
     */
    private int page;
    /**
     * 0 edits the front frame material, 1 the interior.
     */
    private int frameFace;
    private int design;
    private int detail;
    private int depth;
    private int trigger;
    private int panelMode;
    private int securityMode;
    private int allowed;
    /**
     * Catalog index of a face finish, or -1 when the door is drawn from design and detail instead.
     */
    private int faceTexture;
    private int layout;
    private int irisBlades;
    private boolean framed;
    private boolean hinges;
    private boolean diagonalFrameCorners;
    private SpaceDoorMotion motion;
    private boolean join;

    public NativeDoorScreen(NativeDoorMenu menu, Inventory inventory, Component title,
            NativeCredentialFilter credentials) {
        super(menu, inventory, title);
        this.credentials = Objects.requireNonNull(credentials);
        NativeDoorSettings s = menu.tile.settings();
        SpaceDoorData d = s.door();
        design = d.design;
        // Detail always starts at 0; it is not read from the stored door data.
        detail = 0;
        framed = d.framed;
        depth = s.depth();
        trigger = d.trigger;
        panelMode = s.panelMode();
        securityMode = s.securityMode();
        allowed = s.securityAllowed();
        faceTexture = s.faceTexture();
        layout = s.textureLayout();
        motion = SpaceDoorMotion.fromSettings(d.sliding, d.direction);
        hinges = d.hinges;
        glass = s.glass();
        frames = s.frames();
        lastValidChannels = menu.tile.getRedstoneChannels();
        irisBlades = s.irisBlades();
        diagonalFrameCorners = s.diagonalFrameCorners();
        if (menu.tile instanceof NativeLargeDoorEntity large) {
            join = large.joinEnabled();
        }
        // A stored face texture that is itself door artwork is replaced by the first catalog entry
        // with the same design and detail 0, or by index 0 if none matches.
        if (faceTexture >= 0) {
            ModernFinishCatalog.DoorArtwork artwork = ModernFinishCatalog.option(faceTexture).door();
            if (artwork != null) {
                faceTexture = doorChoice(artwork.design(), 0);
            }
        }
    }

    private boolean irisMotion() {
        return motion == SpaceDoorMotion.IRIS || motion == SpaceDoorMotion.IRIS_FULL;
    }

    /**
     * Joining is offered only on large doors whose security mode is off.
     */
    private boolean canJoin() {
        return ((NativeDoorMenu) menu).tile.large() && securityMode == 0;
    }

    /**
     * Linear search for the first catalog entry whose door artwork has this design and the detail
     * clamped to at most 1. For example, design 3 with detail 2 looks for detail 1. Returns 0 when
     * nothing matches.
     */
    private static int doorChoice(int design, int detail) {
        for (int i = 0; i < ModernFinishCatalog.ENTRIES.size(); i++) {
            ModernFinishCatalog.DoorArtwork artwork = ModernFinishCatalog.ENTRIES.get(i).door();
            if (artwork != null && artwork.design() == design
                    && artwork.detail() == Math.min(detail, 1)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Expects modes 0 to 4: mode 0 has its own label, and modes 1 to 4 index the array, whose slot
     * 0 is unused.
     */
    private static String securityLabel(int mode) {
        return mode == 0 ? "Security: Off" : new String[]{"", "Return After Open: Pulse",
            "Stay Inserted", "Stay Inserted: Pulse", "Return After Open: Toggle"}[mode];
    }

    public ProgrammableDialogLayout panel() { return panel; }
    public NativeMaterialPicker activePicker() { return picker; }
    public int page() { return page; }

    /**
     * Snapshots every door field into one edit. The panel flag is derived as panelMode greater
     * than 0, and direction and sliding come from the current motion.
     */
    public NativeDoorEdit edit() {
        return new NativeDoorEdit(design, detail, framed, motion.direction, depth, motion.sliding,
                hinges, trigger, panelMode > 0, panelMode, securityMode, allowed, faceTexture,
                layout, irisBlades, diagonalFrameCorners);
    }

    public EditBox channelField() { return channels; }
    public Button button(int id) { return buttons.get(id); }

    /**
     * Current choice for the active picker. On page 4 it is -1 for original glass (material -2),
     * the shade's choice id for a shaded glass (other negative material), or else the material
     * index. On page 1 it is the draft's front or interior material. Otherwise it is the face
     * texture or the catalog entry matching design and detail.
     */
    private int selected() {
        return page == 4 ? glass.material == -2 ?
                -1 : glass.material < 0
                ? PortholeDialog.shadeChoice(glass.shade) : glass.material
                : page == 1 ? (frameFace == 0 ? frameDraft.front : frameDraft.interior)
                        : (faceTexture >= 0 ? faceTexture : doorChoice(design, detail));
    }

    /**
     * Key 4 builds the glass picker, keys 10 and 11 the frame pickers, and any other key the door
     * artwork picker; every one reports its selection to choose.
     */
    private NativeMaterialPicker createPicker(int key) {
        if (key == 4) {
            NativeMaterialPicker p = new NativeMaterialPicker(selected(), id -> {
                ModernFinishCatalog.Entry entry = ModernFinishCatalog.option(id);
                return entry.general() || entry.displaySelectable();
            }, this::choose).sampling(false)
                    .originalArtwork("evmevel:glass-palette/clear");
            // Adds one special entry per glass shade, under that shade's choice id, so choose can
            // tell shades apart from catalog materials.
            for (int shade = 0; shade < GlassTextures.IDS.length; shade++) {
                p.specialMaterial(PortholeDialog.shadeChoice(shade), GlassTextures.LABELS[shade],
                        "Glass", "evmevel:glass-palette/" + GlassTextures.IDS[shade]);
            }
            return p;
        }
        if (key >= 10) {
            // Key 10 filters entries with the frame test, and key 11 with the surface test.
            return new NativeMaterialPicker(selected(), key == 10 ? NativeDoorSettings::frame
                    : NativeDoorSettings::surface, this::choose).sampling(false)
                            .originalArtwork(key == 10
                                    ? "evmevel:frame-default/double_frame_metal"
                                    : "evmevel:frame-default/metal_side");
        }
        // Door artwork is filtered by whether the tile is large and by the current detail, so
        // changing detail changes which entries this cached picker accepts.
        return new NativeMaterialPicker(selected(), id -> NativeDoorAssets.selectable(
                ModernFinishCatalog.option(id), ((NativeDoorMenu) menu).tile.large(), detail),
                this::choose).presentation(NativeDoorAssets::preview);
    }

    @Override
    protected void init() {
        // The layout depends on the screen size, so it is recreated on every init and the
        // container bounds are copied from it before the widgets are built.
        super.init();
        panel = new ProgrammableDialogLayout(width, height);
        imageWidth = panel.width;
        imageHeight = panel.height;
        leftPos = panel.left;
        topPos = panel.top;
        rebuild(true);
    }

    private void option(int id, int x, int y, int w, int h, String label, boolean enabled) {
        // Every option button steps forward (direction 1) on a left click; right clicks are routed
        // by mouseClicked with direction -1.
        Button button = NativeDialogButton.builder(Component.literal(label), b -> action(id, 1))
                .bounds(x, y, w, h).build();
        button.active = enabled;
        buttons.put(id, button);
        addRenderableWidget(button);
    }

    private void option(int id, int relativeY, String label, boolean enabled) {
        // Places a standard 154 by 20 button in the controls column at the given offset below the
        // panel top.
        option(id, panel.controlsX, panel.top + relativeY, 154, 20, label, enabled);
    }

    private void tab(int id, int x, int y, int width, String label, boolean enabled) {
        tabs.add(new Tab(id, x, y, width, label, enabled));
    }

    /**
     * Clears and re-adds every widget for the current page. The center flag is passed on to the
     * picker layout.
     */
    private void rebuild(boolean center) {
        // The channel text is captured before the widgets are cleared, so typed text, even if
        // invalid, survives the rebuild.
        String oldChannels = channels == null ? lastValidChannels.toString() : channels.getValue();
        clearWidgets();
        buttons.clear();
        tabs.clear();
        picker = null;
        // The && binds first: glass is offered for glass designs, or for a face texture that is
        // the reactor door.
        boolean glassPage = SpaceDoorDialog.glassPage(design) || faceTexture >= 0
                && ModernFinishCatalog.option(faceTexture).id().equals("utility_door_reactor");
        // If the glass page stops applying while it is open, the screen falls back to page 0.
        if (page == 4 && !glassPage) {
            page = 0;
        }
        // Tab order differs from page numbers: with glass the tabs show pages 0, 1, 4, 3, 2. Each
        // tab's id is 190 plus its page, and the current page's tab is disabled.
        int[] pages = glassPage ? new int[] {0, 1, 4, 3, 2} : new int[] {0, 1, 3, 2};
        // For example, a 242-wide panel with five tabs gives (242 - 22) / 5 = 44 per tab, drawn 42
        // wide.
        int tabWidth = (panel.width - 22) / pages.length;
        for (int i = 0; i < pages.length; i++) {
            tab(190 + pages[i], panel.left + 12 + i * tabWidth,
                    panel.top + 30, tabWidth - 2, SpaceDoorDialog.pageLabel(pages[i]), pages[i] != page);
        }
        if (page == 0) {
            option(10, 54, motion.label, true);
            // Iris motions have no hinges, so the blade count takes that slot.
            if (irisMotion()) {
                option(24, 78, "Blades: " + irisBlades, true);
            } else {
                option(15, 78, SpaceDoorDialog.hingesLabel(motion, hinges),
                        SpaceDoorDialog.hingesEnabled(motion));
            }
            option(13, 102, SpaceDoorDialog.positionLabel(depth), true);
            option(18, 126,
                    "Texture: " + TextureLayoutMode.label(layout), true);
            if (((NativeDoorMenu) menu).tile.large()) {
                // Join stays clickable while on, so it can be switched off even when joining is no
                // longer allowed.
                option(23, 150, join ? "Join: On" : "Join: Off", join || canJoin());
            }
        }
        if (page == 1) {
            if (frameDraft == null) {
                frameDraft = frames.editor(false, false, NativeWallDialog.defaultScreen());
            }
            int span = (panel.width - 24) / 2;
            tab(3000, panel.left + 12, panel.top + 54, span - 2,
                    "Front", frameFace != 0);
            tab(3001, panel.left + 12 + span, panel.top + 54,
                    span - 2, "Interior", frameFace != 1);
            option(3008, 78, framed ? "Framed" : "Bare", true);
            // For iris motions, "Diagonal" shows IRIS and "Square" shows IRIS_FULL; for other
            // motions the label follows diagonalFrameCorners.
            option(3009, 102, (irisMotion() ?
                    motion == SpaceDoorMotion.IRIS : diagonalFrameCorners)
                    ? "Corners: Diagonal" : "Corners: Square", true);
        }
        if (page == 2) {
            // A new field is made on each rebuild of page 2. Its responder rechecks validity on
            // every edit and sends settings only when the text parses.
            channels = new EditBox(font, panel.left + 12, panel.top + 68, panel.width - 24, 18,
                    Component.literal("Redstone channels"));
            channels.setMaxLength(768);
            channels.setValue(oldChannels);
            channels.setResponder(value -> {
                validity();
                if (ChannelList.parse(value) != null) {
                    send();
                }
            });
            addRenderableWidget(channels);
            option(16, panel.left + 12, panel.top + 96, panel.width - 24,
                    20, "Activation: " + RedstoneActivation.label(trigger), true);
        }
        if (page == 3) {
            option(17, 64, SpaceDoorDialog.panelLabel(panelMode), true);
            option(19, 90, securityLabel(securityMode), true);
        }
        if (page == 4) {
            // Tint and reset are disabled while original glass (material -2) is chosen, and the
            // texture layout is offered only for catalog materials.
            option(20, 54,
                    "Tint: " + GlassTextures.tintLabel(glass.tint),
                    glass.material != -2);
            if (glass.material >= 0) {
                option(21, 78,
                        "Texture: " + TextureLayoutMode.label(glass.layout), true);
            }
            option(22, 102, "Original glass",
                    glass.material != -2);
        }
        // Panels under 246 pixels high get a 16-pixel Done button at the bottom edge instead of
        // the layout's done position.
        int doneHeight = panel.height < 246 ? 16 : 20;
        int doneY = panel.height < 246 ? panel.top + panel.height - 18 : panel.doneY;
        option(1, panel.controlsX, doneY, 154, doneHeight,
                Component.translatable("gui.done").getString(), true);
        // Runs after Done exists, so the button's enabled state reflects the channel text at once.
        validity();
        if (page == 0 || page == 1 || page == 4) {
            // Page 1 uses key 10 or 11 by frame face; pages 0 and 4 use their own number.
            int key = page == 1 ? 10 + frameFace : page;
            picker = pickers.computeIfAbsent(key, this::createPicker);
            picker.select(selected(), false);
            // Rows are 22 pixels each, with at least 2. For example, a 240-high panel on page 0
            // gives (240 - 64) / 22 = 8 rows.
            picker.layout(panel.listX, panel.top + (page == 1 ? 78 : 54), panel.listWidth,
                    Math.max(2, (panel.height - (page == 1 ? 88 : 64)) / 22), center);
            // Only the search field becomes a widget; the picker itself is drawn in renderBg and
            // fed input by this screen's handlers.
            addRenderableWidget(picker.searchField());
        }
    }

    private boolean validChannels() {
        // True when no channel field exists yet or its text parses.
        return channels == null || ChannelList.parse(channels.getValue()) != null;
    }

    private void validity() {
        Button done = buttons.get(1);
        if (done != null) {
            done.active = validChannels();
        }
        if (channels != null) {
            // Light grey for text that parses, red otherwise.
            channels.setTextColor(validChannels() ? 0xE0E0E0 : 0xFF7777);
        }
    }

    /**
     * Invalid channel text is never sent; the last parsed list goes instead, so other settings
     * still reach the server while the field is wrong.
     */
    private void send() {
        if (channels != null) {
            ChannelList parsed = ChannelList.parse(channels.getValue());
            if (parsed != null) {
                lastValidChannels = parsed;
            }
        }
        PacketDistributor.sendToServer(new DoorSettingsPayload(((NativeDoorMenu) menu)
                .tile.getBlockPos(), ((NativeDoorMenu) menu).containerId, edit(), lastValidChannels));
    }

    private void sendFrame() {
        // Commits the draft as the saved frame settings before sending them.
        frames = frameDraft;
        PacketDistributor.sendToServer(new DoorFramePayload(((NativeDoorMenu) menu).tile.getBlockPos(),
                ((NativeDoorMenu) menu).containerId, frames));
    }

    private void sendGlass() {
        PacketDistributor.sendToServer(new DoorGlassPayload(((NativeDoorMenu) menu).tile.getBlockPos(),
                ((NativeDoorMenu) menu).containerId, glass));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Join can change on the server. When the tile's flag differs from the local copy, the
        // screen adopts it and rebuilds without recentering.
        if (((NativeDoorMenu) menu).tile instanceof NativeLargeDoorEntity large && join != large.joinEnabled()) {
            join = large.joinEnabled();
            rebuild(false);
        }
    }

    /**
     * Handles every option id, with direction 1 for forward and -1 for backward. Done, tabs, frame
     * faces and join return early. The glass cases send only the glass payload. Other known ids
     * send the door settings and rebuild, and unknown ids do nothing.
     */
    public void action(int id, int direction) {
        if (picker != null) {
            picker.closeInventory();
        }
        if (id == 1) {
            // Done closes the screen only when the channel text parses.
            if (validChannels()) {
                send();
                onClose();
            }
            return;
        }
        if (id >= 190 && id <= 190 + 4) {
            page = id - 190;
            rebuild(true);
            return;
        }
        if (id == 3000 || id == 3000 + 1) {
            frameFace = id - 3000;
            rebuild(true);
            return;
        }
        // The join toggle only asks the server; the local flag updates later through
        // containerTick.
        if (id == 23 && ((NativeDoorMenu) menu).tile.large() && (join || canJoin())) {
            PacketDistributor.sendToServer(new LargeDoorJoinPayload(((NativeDoorMenu) menu).tile.getBlockPos(),
                    ((NativeDoorMenu) menu).containerId, !join));
            return;
        }
        switch (id) {
            case 10:
                motion = SpaceDoorDialog.nextMotion(motion, ((NativeDoorMenu) menu).tile.large(),
                        direction, true);
                break;
            case 12:
            case 3008:
                framed = !framed;
                break;
            case 13:
                // Position cycles through three values, and the panel mode is then adjusted to
                // suit the new position.
                depth = DialogInput.cycle(depth, 3, direction);
                panelMode = SpaceDoorDialog.panelAfterPosition(panelMode, depth);
                break;
            case 15:
                // Sliding motions ignore the hinge toggle.
                if (!motion.sliding) hinges = !hinges;
                break;
            case 16:
                trigger = DialogInput.cycle(trigger, 3, direction);
                break;
            case 17:
                panelMode = SpaceDoorDialog.nextPanel(panelMode, depth, direction);
                break;
            case 18:
                layout = DialogInput.cycle(layout, 3, direction);
                break;
            case 19:
                securityMode = SpaceDoorDialog.nextSecurity(securityMode, direction);
                break;
            case 20:
                glass = new NativeDoorGlass(glass.material, glass.shade,
                        DialogInput.cycle(glass.tint, 4, direction), glass.layout);
                sendGlass();
                rebuild(false);
                return;
            case 21:
                glass = new NativeDoorGlass(glass.material, glass.shade, glass.tint,
                        DialogInput.cycle(glass.layout, 3, direction));
                sendGlass();
                rebuild(false);
                return;
            case 22:
                glass = NativeDoorGlass.DEFAULT;
                sendGlass();
                rebuild(false);
                return;
            case 24:
                // Blade count cycles through 4..8.
                irisBlades = 4 + DialogInput.cycle(irisBlades - 4, 5, direction);
                break;
            case 3009:
                // Changing corners implies a frame, so framed is forced on.
                framed = true;
                if (irisMotion()) motion = motion == SpaceDoorMotion.IRIS
                        ? SpaceDoorMotion.IRIS_FULL : SpaceDoorMotion.IRIS;
                else diagonalFrameCorners = !diagonalFrameCorners;
                break;
            default:
                return;
        }
        send();
        rebuild(false);
    }

    /**
     * Applies a picker selection according to the page, sends the matching payload and rebuilds
     * without recentering.
     */
    public void choose(int choice) {
        if (page == 4) {
            int shade = PortholeDialog.choiceShade(choice);
            // Choice -1 means original glass (material -2). A shade choice stores material -1 with
            // that shade. Any other choice is a catalog material and keeps the current shade.
            glass = new NativeDoorGlass(choice == -1
                    ? -2 : shade >= 0 ? -1 : choice,
                    shade >= 0 ? shade : glass.shade, glass.tint, glass.layout);
            // Choosing glass clears the face texture unless it is the reactor face, which is one
            // of the conditions that keeps the glass page shown.
            if (faceTexture < 0 || !ModernFinishCatalog.option(faceTexture).id()
                    .equals("utility_door_reactor")) {
                faceTexture = -1;
            }
            send();
            sendGlass();
        } else if (page == 1) {
            // Only the material of the face being edited changes; every other frame field is
            // copied from the draft.
            frameDraft = new FrameSettings(frameFace == 0 ? choice : frameDraft.front,
                    frameFace == 1 ? choice : frameDraft.interior, frameDraft.exterior,
                    frameDraft.artworkVersion, frameDraft.splitTop, frameDraft.splitBottom,
                    frameDraft.tile, frameDraft.displayFit, frameDraft.split, frameDraft.bare);
            sendFrame();
        } else {
            // Door artwork sets design and detail and clears the face texture. Other entries
            // become the face texture, and iris artwork switches a non-iris motion to IRIS.
            ModernFinishCatalog.DoorArtwork artwork = ModernFinishCatalog.option(choice).door();
            if (artwork != null) {
                design = artwork.design();
                detail = artwork.detail();
                faceTexture = -1;
            } else {
                faceTexture = choice;
                if (NativeDoorSettings.irisArtwork(choice) && !irisMotion()) {
                    motion = SpaceDoorMotion.IRIS;
                }
            }
            send();
        }
        rebuild(false);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Tabs react to left and right clicks alike and always step forward. Right clicks on any
        // other active button step backward, except on Done. After that come the page 3
        // credentials control, the picker and the default handling.
        if (button == 0 || button == 1) {
            for (DialogControl tab : tabs) {
                if (tab.enabled && x >= tab.x && x < tab.x + tab.width && y >= tab.y
                        && y < tab.y + tab.height) {
                    action(tab.id, 1);
                    return true;
                }
            }
            if (button == 1) {
                for (Map.Entry<Integer, Button> entry : buttons.entrySet()) {
                    if (entry.getKey() != 1 && entry.getValue().active
                            && entry.getValue().isMouseOver(x, y)) {
                        action(entry.getKey(), -1);
                        return true;
                    }
                }
            }
        }
        // The credential callback stores the new allowed value and sends the settings at once.
        if (page == 3 && credentials.click(x, y, button, panel.controlsX, panel.top + 136,
                allowed, listed -> { allowed = listed; send(); })) {
            return true;
        }
        return (picker != null && picker.click(x, y, button)) || super.mouseClicked(x, y, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // The picker sees keys first.
        if (picker != null && picker.keyPressed(key, scan, modifiers)) {
            return true;
        }
        // While the channel field has focus on page 2, every key except Escape and Enter goes
        // straight to it, so typing cannot trigger the screen's shortcuts.
        if (page == 2 && channels != null && channels.isFocused() && key != GLFW.GLFW_KEY_ESCAPE
                && key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER) {
            channels.keyPressed(key, scan, modifiers);
            return true;
        }
        // Enter acts as Done, including its channel check.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            action(1, 1);
            return true;
        }
        // On page 0, Down adds 1 to the design number and Up subtracts 1. Large doors accept 0 to
        // 29, and other doors accept values below 21 or exactly 29. For example, a small door at
        // 20 pressing Down gets 21, which is refused. The key is consumed either way.
        if (page == 0 && (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP)) {
            int candidate = design + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1);
            if (candidate >= 0 && candidate < 30
                    && (((NativeDoorMenu) menu).tile.large() || candidate < 21 || candidate == 29)) {
                design = candidate;
                faceTexture = -1;
                send();
                rebuild(true);
            }
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // A drag the picker handles does not reach the default widgets.
        return (picker != null && picker.drag(x, y)) || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (picker != null) {
            // The picker is told about every release, even one outside it, so it can end any drag
            // it started.
            picker.release();
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return (picker != null && picker.wheel(x, y, scrollY)) || super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen with a dark gradient and draws the panel here, so everything else
        // sits above it.
        g.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
        renderBg(g, partialTick, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Tabs, the picker and the credentials control are drawn here because they are not regular
        // widgets.
        NativeDialogVisuals.panel(g, font, title, panel.left, panel.top, panel.width,
                panel.height, DialogStyle.PROGRAMMABLE);
        for (DialogControl tab : tabs) {
            NativeDialogVisuals.tab(g, font, tab.label, tab.x, tab.y, tab.width,
                    tab.height, tab.enabled, mouseX, mouseY);
        }
        if (picker != null) {
            picker.render(g, mouseX, mouseY);
        }
        if (page == 3) {
            credentials.render(g, font, panel.controlsX, panel.top + 136, allowed);
        }
    }

    /**
     * Left empty so the default title and inventory labels are not drawn over the panel.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
