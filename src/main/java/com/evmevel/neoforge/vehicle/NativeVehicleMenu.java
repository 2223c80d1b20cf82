/*
 * One menu type serves two modes: bound to a vehicle controller block entity, for scanning, design
 * writing, security and assembly, or bound to an assembled craft, for emergency park and parking.
 * Numbers reach the client through a 26-slot SimpleContainerData. put and get split each int into
 * two 16-bit halves, and floats travel as their bit patterns. The two server constructors take
 * live objects, while the buffer constructor rebuilds either mode on the client. clickMenuButton
 * runs its actions only after checking that the player still has this menu open and still passes
 * stillValid.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.credentials.NativeCredentialReaderEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Menu for a vehicle controller or for an assembled craft. */
public final class NativeVehicleMenu extends AbstractContainerMenu {
    /**
     * Button ids sent by the client; clickMenuButton rejects any other value.
     */
    public static final int CONVERT = 0, SCAN = 1, SECURITY_ON = 2, SECURITY_OFF = 3,
            EMERGENCY_PARK = 4;

    /**
     * Fields 0 to 9 use slots 0 to 19 and field 12 uses slots 24 and 25. Slots 20, 21 and 22 hold
     * single-slot flags for security, may-change-security and emergency park, so new paired fields
     * must avoid them.
     */
    private final SimpleContainerData metrics = new SimpleContainerData(26);
    public final NativeVehicleControllerEntity controller;
    public final NativeGroundVehicle craft;
    public final String designName;
    /** Server-side viewer of a craft menu, used to refresh the emergency-park flag. */
    private ServerPlayer carriedViewer;

    /**
     * Flag 21 is set only here, so whether the viewer may change security is not refreshed while
     * the menu is open.
     */
    NativeVehicleMenu(int window, NativeVehicleControllerEntity controller, Player viewer) {
        super(NativeVehicleBindings.MENU, window);
        addDataSlots(metrics);
        this.controller = controller;
        this.craft = null;
        this.designName = controller.vehicleName();
        metrics.set(20, controller.securityEnabled() ? 1 : 0);
        metrics.set(21, controller.mayChangeSecurity(viewer) ? 1 : 0);
    }

    /**
     * Only a ServerPlayer is kept, so only the server refreshes the emergency-park flag.
     */
    NativeVehicleMenu(int window, NativeGroundVehicle craft, Player viewer) {
        super(NativeVehicleBindings.MENU, window);
        addDataSlots(metrics);
        this.controller = null;
        this.craft = craft;
        this.designName = "";
        if (viewer instanceof ServerPlayer serverViewer) carriedViewer = serverViewer;
    }

    /**
     * The read order must match the server's writer: a boolean, then an entity id when true, or
     * else a block position and a name of at most 40 characters. An unloaded chunk or a wrong type
     * leaves the target null.
     */
    NativeVehicleMenu(int window, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        super(NativeVehicleBindings.MENU, window);
        addDataSlots(metrics);
        Level level = inventory.player.level();
        if (buffer.readBoolean()) {
            Entity entity = level.getEntity(buffer.readVarInt());
            craft = entity instanceof NativeGroundVehicle found ? found : null;
            controller = null;
            designName = "";
        } else {
            BlockPos pos = buffer.readBlockPos();
            controller = level.hasChunkAt(pos) && level.getBlockEntity(pos)
                    instanceof NativeVehicleControllerEntity found ? found : null;
            craft = null;
            designName = buffer.readUtf(40);
        }
    }

    /**
     * Riding the craft passes at any distance. Otherwise the eye must be within 6 blocks of the
     * bounding box: 5 blocks gives 25 and passes, 7 gives 49 and fails.
     */
    static boolean near(Player actor, NativeGroundVehicle craft) {
        return craft != null && craft.isAlive() && actor.isAlive() && !actor.isSpectator()
                && actor.level() == craft.level()
                && (actor.getVehicle() == craft
                || craft.getBoundingBox().distanceToSqr(actor.getEyePosition()) <= 36.0D);
    }

    @Override public boolean stillValid(Player actor) {
        return controller != null
                ? NativeConfigurationAccess.canEditDialog(actor, controller)
                : near(actor, craft);
    }

    /**
     * For example, 0x00012345 stores 0x2345 and 0x0001. -1 stores 0xffff twice, and get ORs these
     * back to -1.
     */
    private void put(int field, int value) {
        metrics.set(field * 2, value & 0xffff);
        metrics.set(field * 2 + 1, value >>> 16);
    }

    private int get(int field) {
        return (metrics.get(field * 2) & 0xffff) | (metrics.get(field * 2 + 1) << 16);
    }

    private float number(int field) { return Float.intBitsToFloat(get(field)); }
    /**
     * The double is narrowed to float before its bits are stored.
     */
    private void number(int field, double value) {
        put(field, Float.floatToIntBits((float) value));
    }

    public int blocks() {
        // A craft counts its own cells; a controller uses the last scan.
        return craft != null && craft.visual() != null ? craft.visual().cells().size() : get(0);
    }
    public NativeVehiclePropulsion.Readout flightReadout() {
        // A craft reports its own readout; a controller rebuilds it from the scanned metrics.
        if (craft != null) return craft.flightReadout();
        // Gives null before any scan (0 blocks) and after a failed one (-1). Field 12 is passed
        // before field 8, matching the fields scan writes for rated takeoff mass and ceiling.
        if (get(0) <= 0) return null;
        return new NativeVehiclePropulsion.Readout(
                number(1), number(2), get(3), get(4), get(5), number(6), number(7),
                number(12), number(8), get(9) != 0);
    }
    public boolean securityEnabled() { return metrics.get(20) != 0; }
    public boolean mayChangeSecurity() { return metrics.get(21) != 0; }
    /** Whether the viewer may emergency-park the craft. */
    public boolean offersEmergencyPark() { return metrics.get(22) != 0; }

    @Override public void broadcastChanges() {
        if (carriedViewer != null) {
            // Recomputed on every broadcast, so the flag follows the craft's current
            // emergency-park rule for this viewer.
            metrics.set(22, craft.mayEmergencyPark(carriedViewer) ? 1 : 0);
        }
        // Refresh the security flag from the controller on the server.
        if (controller != null && controller.getLevel() instanceof ServerLevel) {
            metrics.set(20, controller.securityEnabled() ? 1 : 0);
        }
        super.broadcastChanges();
    }

    /** Scans the controller's structure and publishes its flight readout, or -1 blocks on failure. */
    private void scan(ServerPlayer player) {
        // The reader position found by mount is passed to the scan, or null when no reader is
        // mounted.
        try {
            ServerLevel level = player.serverLevel();
            NativeCredentialReaderEntity reader =
                    NativeVehicleDesignWriter.mount(level, controller.getBlockPos());
            NativeVehicleScan.Result result = NativeVehicleScan.scan(
                    level, controller.getBlockPos(), player.getUUID(),
                    reader == null ? null : reader.getBlockPos());
            NativeVehiclePropulsion.Readout readout =
                    NativeVehiclePropulsion.preview(
                            result.local(), player.serverLevel(), controller.getBlockPos());
            put(0, result.local().cells().size());
            number(1, readout.mass());
            number(2, readout.effectiveMass());
            put(3, readout.drives());
            put(4, readout.fuel());
            put(5, readout.capacity());
            number(6, readout.thrust());
            number(7, readout.takeoffMass());
            number(12, readout.ratedTakeoffMass());
            number(8, readout.ceiling());
            put(9, readout.canHover() ? 1 : 0);
        } catch (IllegalArgumentException | IllegalStateException failure) {
            // -1 blocks makes flightReadout return null and makes writeDesign refuse until a later
            // scan succeeds.
            put(0, -1);
            player.sendSystemMessage(Component.literal(failure.getMessage()));
        }
        // Sends the new metrics at once rather than waiting for the next tick's sync.
        broadcastChanges();
    }

    /** Writes the scanned design under the given name to a Vehicle Chip. */
    void writeDesign(ServerPlayer player, String name) {
        // Needs controller mode, this menu still open and valid, and a successful scan in this
        // menu, since the metrics start at 0.
        if (controller == null || player.containerMenu != this
                || !stillValid(player) || blocks() <= 0) {
            return;
        }
        try {
            NativeVehicleDesignWriter.write(player, controller, name);
            player.sendSystemMessage(Component.literal("Wrote Vehicle Chip"));
        } catch (IllegalArgumentException | IllegalStateException failure) {
            player.sendSystemMessage(Component.literal(failure.getMessage()));
        }
    }

    @Override public boolean clickMenuButton(Player actor, int button) {
        // Client-side calls return false; every action runs on the server.
        if (!(actor instanceof ServerPlayer player)
                || player.containerMenu != this || !stillValid(player)) return false;
        if (button == SCAN && controller != null) { scan(player); return true; }
        if (button == SECURITY_ON || button == SECURITY_OFF) {
            if (controller == null) return false;
            // Only a real change is broadcast and reported as handled.
            boolean changed = controller.setSecurity(player, button == SECURITY_ON);
            if (changed) broadcastChanges();
            return changed;
        }
        if (button == EMERGENCY_PARK) {
            if (craft == null || !craft.requestEmergencyPark(player)) return false;
            // The menu closes only after the craft accepts the park request.
            player.closeContainer();
            return true;
        }
        if (button != CONVERT) return false;
        // Only controller mode needs mayOperate; parking a craft is gated by stillValid alone.
        if (controller != null && !controller.mayOperate(player)) {
            player.sendSystemMessage(Component.literal(
                    "Insert the accepted Access Card in the Controller's reader."));
            return false;
        }
        // The menu is closed before assembly or parking begins.
        player.closeContainer();
        if (controller != null) {
            NativeVehicleTransfer.assemble(player, controller.getBlockPos());
        } else {
            NativeVehicleTransfer.park(player, craft);
        }
        return true;
    }

    /**
     * The menu has no slots, so shift-clicking never moves an item.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }
}
