package com.evmevel.neoforge.door;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.SpaceDoorDialog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * Native door configuration container.
 */
public final class NativeDoorMenu extends AbstractContainerMenu {
    /**
     * Door owning this configuration request.
     */
    public final NativeProgrammableDoorEntity tile;

    private final NativeProgrammableDoorEntity mate;
    private final NativeDoorLinks links;

    /**
     * Constructs the container for a door whose links are loaded.
     *
     * @param type menu type
     * @param containerId window id assigned by the menu open packet
     * @param tile door being configured; must not be null and must have resolved both mate links
     * @throws NullPointerException if tile is null
     * @throws IllegalArgumentException if tile lacks the link lifecycle, loaded complete links or a valid mate
     */
    public NativeDoorMenu(MenuType<?> type, int containerId, NativeProgrammableDoorEntity tile) {
        super(type, containerId);
        this.tile = Objects.requireNonNull(tile);
        // The block itself must provide the link lifecycle; any other block type cannot report
        // loaded links or a mate, so construction is refused.
        if (!(tile.getBlockState().getBlock() instanceof NativeDoorLinks links))
            throw new IllegalArgumentException("Door link lifecycle unavailable");
        this.links = links;
        if (!links.configurationLinksLoaded(tile)) throw new IllegalArgumentException("Incomplete loaded door links");
        mate = links.configurationMate(tile);
        // A null mate is accepted as a door with no partner. A non-null mate must be a different
        // entity in the same level with the same large flag.
        if (mate == tile || mate != null && (mate.getLevel() != tile.getLevel() || mate.large() != tile.large()))
            throw new IllegalArgumentException("Invalid linked door editor");
    }

    /**
     * Returns whether the dialog remains bound to the still-owned root block entity.
     *
     * @param player player attempting to use the menu; must not be null
     * @return whether the configuration request remains authorized
     * @throws NullPointerException if player is null
     */
    @Override
    public boolean stillValid(Player player) {
        // Client-side menus skip the channel check. On the server, the block, loaded links and
        // mate identity are checked again on every call, so a door that is replaced or relinked
        // after opening closes the menu.
        return (!(tile.getLevel() instanceof ServerLevel server)
                || NativeRedstoneChannels.open(server))
                && NativeDoorMenu.this.links.configurationAuthorized(player, tile)
                && tile.getBlockState().getBlock() == NativeDoorMenu.this.links
                && NativeDoorMenu.this.links.configurationLinksLoaded(tile)
                && (mate == null || NativeConfigurationAccess.canEditDialog(player, mate))
                && NativeDoorMenu.this.links.configurationMate(tile) == mate;
    }

    /** Door configuration menus expose no item slots. */
    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    /**
     * Resolves the menu from a client container-open packet.
     *
     * @param type menu type registered for the door protocol
     * @param containerId server-assigned menu window id
     * @param inventory player inventory supplied by the container factory; must not be null
     * @param position block position carried by the packet; must not be null
     */
    public NativeDoorMenu(MenuType<?> type, int containerId, Inventory inventory, BlockPos position) {
        this(type, containerId, requireRoot(inventory.player, position));
    }

    private static NativeProgrammableDoorEntity requireRoot(Player player, BlockPos position) {
        NativeProgrammableDoorEntity root = DoorConfiguration.root(player.level(), position);
        if (root == null) throw new IllegalArgumentException("Missing complete door");
        return root;
    }

    /**
     * Revalidates and returns a still-open door editor for a server mutation packet.
     *
     * <p>The server thread, configuration permission, live container id, requested
     * position and the menu's own validity are checked before any door field is
     * changed.</p>
     *
     * @param player player submitting the packet; must not be null
     * @param position claimed configured root; must not be null
     * @param containerId claimed open menu id
     * @return the authorized menu, otherwise null
     * @throws NullPointerException if player or position is null
     */
    public static NativeDoorMenu editing(ServerPlayer player, BlockPos position, int containerId) {
        // Thread and permission are checked before player.containerMenu is read, so a packet
        // handled off the server thread never reaches the menu.
        if (!player.getServer().isSameThread()
                || !NativeConfigurationAccess.canConfigure(player))
            return null;
        // Matching both the window id and the position rejects packets sent for an earlier or
        // different editor.
        if (!(player.containerMenu instanceof NativeDoorMenu menu)
                || menu.containerId != containerId
                || !menu.tile.getBlockPos().equals(position)
                || !menu.stillValid(player))
            return null;
        return menu;
    }

    /** Applies a player request to change a Large Door join only while its target editor remains open. */
    public static boolean applyJoin(ServerPlayer player, BlockPos position, int containerId, boolean joined) {
        NativeDoorMenu menu = editing(player, position, containerId);
        return menu != null && menu.tile instanceof NativeLargeDoorEntity large &&
                NativeLargeDoorJoins.change(player, large, joined);
    }

    /** Stages a frame edit on the open door, its mate and permitted joined doors, then publishes the changed ones. */
    public static boolean applyFrames(ServerPlayer player, BlockPos position, int containerId,
                                      FrameSettings frames) {
        NativeDoorMenu menu = editing(player, position, containerId);
        if (menu == null || !NativeProgrammableDoorEntity.validFrames(frames))
            return false;
        List<NativeProgrammableDoorEntity> targets = targets(player, menu);
        ArrayList<NativeProgrammableDoorEntity> staged = new ArrayList<>();
        // Every target is staged before any is published. Only targets whose stage reported a
        // change are published.
        for (NativeProgrammableDoorEntity target : targets)
            if (target.stageFrames(frames))
                staged.add(target);
        for (NativeProgrammableDoorEntity target : staged)
            target.publish();
        // The result is true even when no target changed.
        return true;
    }

    /** Stages an inspection-glass texture selection when the current page owns that control. */
    public static boolean applyGlass(ServerPlayer player, BlockPos position, int containerId,
                                     NativeDoorGlass glass) {
        NativeDoorMenu menu = editing(player, position, containerId);
        // Glass is accepted only when the design's page shows glass or the face finish is the
        // reactor option. The faceTexture >= 0 test keeps negative values away from the catalog
        // lookup.
        if (menu == null || glass == null ||
                !(SpaceDoorDialog.glassPage(menu.tile.settings().door().design) ||
                        menu.tile.settings().faceTexture() >= 0 &&
                                ModernFinishCatalog.option(menu.tile.settings().faceTexture())
                                        .id().equals("utility_door_reactor")))
            return false;
        List<NativeProgrammableDoorEntity> targets = targets(player, menu);
        ArrayList<NativeProgrammableDoorEntity> staged = new ArrayList<>();
        for (NativeProgrammableDoorEntity target : targets)
            if (target.stageGlass(glass))
                staged.add(target);
        for (NativeProgrammableDoorEntity target : staged)
            target.publish();
        return true;
    }

    private static List<NativeProgrammableDoorEntity> targets(ServerPlayer player, NativeDoorMenu menu) {
        // Insertion order keeps the configured door first. The set drops a mate that also appears
        // as a joined member, so it is staged once.
        LinkedHashSet<NativeProgrammableDoorEntity> targets = new LinkedHashSet<>();
        targets.add(menu.tile);
        if (menu.mate != null) targets.add(menu.mate);
        // Each joined member is added only if this player is permitted on it. The open door is
        // skipped here because it was added first.
        if (menu.tile instanceof NativeLargeDoorEntity large)
            for (NativeLargeDoorEntity member :
                    NativeLargeDoorJoins.group(large).members)
                if (member != large && NativeLargeDoorLifecycle.permitted(player.level(), member, player))
                    targets.add(member);
        return List.copyOf(targets);
    }

    /**
     * Stages a configuration edit on every target once all of them accept it, then publishes the changed ones.
     *
     * @param player responding server player; must not be null
     * @param position configured root bound by the menu; must not be null
     * @param containerId open menu id claimed by the response
     * @param edit scalar configuration
     * @param channels requested root redstone inputs
     * @return whether the still-open menu was valid, channels were given and every target accepted the edit
     * @throws NullPointerException if player or position is null
     */
    public static boolean apply(ServerPlayer player, BlockPos position, int containerId, NativeDoorEdit edit, ChannelList channels) {
        NativeDoorMenu menu = editing(player, position, containerId);
        if (menu == null || channels == null)
            return false;
        List<NativeProgrammableDoorEntity> targets = targets(player, menu);
        // Every target must accept the edit before any is staged. One refusal returns false with
        // no door changed.
        for (NativeProgrammableDoorEntity target : targets)
            if (!target.accepts(edit))
                return false;
        ArrayList<NativeProgrammableDoorEntity> staged = new ArrayList<>();
        for (NativeProgrammableDoorEntity target : targets)
            if (target.stage(edit, channels))
                staged.add(target);
        for (NativeProgrammableDoorEntity target : staged)
            target.publish();
        return true;
    }
}
