/*
 * Keeps the redstone members carried by one ground vehicle linked to the shared channel registry
 * on the server. tick rescans the vehicle's tiles whenever the view's tile revision changes and
 * wraps each member that has channels in a Link, which the registry sees at the member's current
 * world position. tick also drives timers for cockpits, security doors, token slots, screen
 * pulses, momentary switches and thrusters. Levels arriving from the registry reach the carried
 * blocks through Link.setChannelLevel. Every change records a position in the dirty set, and flush
 * snapshots those tiles into the structure and sends them to tracking clients; apply writes such a
 * received control packet back into its tile and cell.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockLamp;
import com.evmevel.blocks.BlockLampOff;
import com.evmevel.blocks.BlockProgrammableLight;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockSignalControl;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockVandorConsole;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.GlassVehicleDisplayHit;
import com.evmevel.blocks.ProgrammableLightConnections;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.blocks.ScreenChipSupport;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.navigation.NavigationInteractions;
import com.evmevel.navigation.NavigationVehicle;
import com.evmevel.network.TrackingPackets;
import com.evmevel.plate.PlateBlock;
import com.evmevel.plate.PlateTile;
import com.evmevel.plate.PlateVehicles;
import com.evmevel.rack.ModuleRackOutput;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelLatch;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.SignalUpdateBatch;
import com.evmevel.redstone.StorageChannelOutput;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.TileEntityAPU;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.TileEntityNavigationTable;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.tiles.TileEntityRedstoneChannel;
import com.evmevel.tiles.TileEntityRedstoneLight;
import com.evmevel.tiles.TileEntitySignalControl;
import com.evmevel.tiles.TileEntitySlidingDoor;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.tiles.TileEntityWirelessRedstone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/**
 * Server-side redstone channel and control handling for one vehicle. Carried channel members are
 * rescanned from the vehicle's tiles and registered with the shared channel registry through links.
 */
public final class VehicleSignals {
    private final EntityGroundVehicle craft;
    /**
     * Ticked and flushed against the dirty set near the end of tick and in persist, and closed by
     * close.
     */
    final VehicleResources resources;
    /** Keyed by the identity of the carried channel member. */
    private final Map<RedstoneChannelMember, Link> links = new IdentityHashMap<>();
    /**
     * Positions whose tile data the next flush must snapshot and send; insertion order keeps the
     * packets in the order the changes were made. The set is cleared only by flush and close.
     */
    private final Set<BlockPos> dirty = new LinkedHashSet<>();
    /**
     * detached is set by close and cleared by open; while it is set, changed drops positions, tick
     * does nothing and links ignore levels. hasLocalSegmentedDoors is recomputed on each rescan
     * and gates the neighbour search in flush.
     */
    private boolean detached, hasLocalSegmentedDoors;
    /**
     * Root door segments whose power must be recomputed; flush drains this set, and roots
     * refreshed as part of another root are removed so each one refreshes once.
     */
    private final Set<SegmentedDoorTile> pendingSegmentedDoors = new LinkedHashSet<>();
    /**
     * Levels that arrived while a transfer was in progress, at most one per link, so only the
     * latest level survives; tick replays them once the transfer is over.
     */
    private final Map<Link, Integer> deferredLevels = new IdentityHashMap<>();
    /** Only rows whose pulse is still running. */
    private final Set<RedstoneScreenContents.Row> screenPulses =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /** Tile revision of the last member scan; -1 forces a rescan. */
    private int revision = -1;
    /**
     * Caches rebuilt on each rescan in tick; identity sets keep two distinct tiles apart even if
     * they compare equal.
     */
    private final Set<TileEntityCockpit> cockpits = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<TileEntityWirelessRedstone> wirelessPorts =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<TileEntitySpaceDoor> securityDoors =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<TileEntityTokenSlot> tokenSlots =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Constructors with maxwell() set whose cell is active; each tick feeds them the vehicle's
     * flight demand and burn factor, and persist marks them dirty.
     */
    private final List<TileEntityConstructor> maxwellEngines = new ArrayList<>();
    // Thruster controls with a requested step that has not settled yet.
    private final Set<BlockPos> pendingThrusters = new HashSet<>();
    // Storage outputs are re-announced to the channel registry every tick.
    private final List<com.evmevel.redstone.StorageChannelOutput> storageOutputs = new ArrayList<>();

    /**
     * Forces a rescan before the lookup so a member whose channels just changed already has a
     * link, then reports its channels and position to the registry. The source's tile is marked
     * dirty and persist flushes it at once.
     */
    public void transmitterChanged(RedstoneChannelMember source) {
        revision = -1;
        tick();
        Link link = links.get(source);
        if (link != null) {
            RedstoneChannels.channelChanged(link, source.getRedstoneChannels());
            RedstoneChannels.positionChanged(link);
        }
        changed(source.channelTile().func_174877_v());
        persist();
    }
    /**
     * The cockpit is marked dirty before the rescan, then each control that has a link reports its
     * channels and input; controls without channels never get a link and are skipped here.
     */
    public void cockpitChanged(TileEntityCockpit cockpit) {
        revision = -1;
        dirty.add(cockpit.func_174877_v()); tick();
        for (TileEntityCockpit.Control control : cockpit.controls) {
            Link link = links.get(control);
            if (link != null) {
                RedstoneChannels.channelChanged(link, control.getRedstoneChannels());
                RedstoneChannels.inputChanged(link);
            }
        }
        flush();
    }

    /**
     * The passed control may come from a stale tile, so the live cockpit at the same position is
     * fetched and its control with the same id receives the level. A latching link hears the level
     * directly; any other link is told its input changed.
     */
    public void activateCockpit(TileEntityCockpit.Control control, int value) {
        tick();
        BlockPos origin = control.channelTile().func_174877_v();
        TileEntity actualTile = craft.view.func_175625_s(origin);
        if (!(actualTile instanceof TileEntityCockpit)) return;
        TileEntityCockpit.Control actual = ((TileEntityCockpit) actualTile).control(control.id);
        if (actual == null) return;
        actual.setLocalLevel(value);
        dirty.add(origin);
        Link link = links.get(actual);
        if (link instanceof LatchLink && ((LatchLink) link).isChannelLatch()) {
            RedstoneChannels.latchLevelChanged((LatchLink) link, value);
        } else if (link != null) {
            RedstoneChannels.inputChanged(link);
        }
        flush();
    }

    VehicleSignals(EntityGroundVehicle craft) {
        this.craft = craft;
        this.resources = new VehicleResources(craft);
    }

    /**
     * Dropped while detached, so positions recorded after close never reach a later flush.
     */
    public void changed(BlockPos pos) {
        if (!detached) dirty.add(pos.func_185334_h());
    }

    /** Active output levels per channel, the strongest source winning. */
    public Map<Integer, Integer> outputLevels() {
        Map<Integer, Integer> out = new LinkedHashMap<>();
        for (Link link : links.values()) {
            if (!link.isChannelMemberActive()) continue;
            // Storage outputs contribute the channels they transmit; every other member
            // contributes the channels it is set to.
            ChannelList channels = link.source instanceof com.evmevel.redstone.StorageChannelOutput
                    ? ((com.evmevel.redstone.StorageChannelOutput) link.source).transmittedChannels()
                    : link.getRedstoneChannels();
            for (int channel : channels.toArray()) {
                // Latching links report their latched level per channel, others their local level.
                // Example: links giving 9 and 20 on channel 3 merge as min(15, 9) = 9 and then
                // max(9, 15) = 15.
                int level = link instanceof RedstoneChannelLatch
                        && ((RedstoneChannelLatch) link).isChannelLatch()
                        ? ((RedstoneChannelLatch) link).latchedLevel(channel)
                        : link.localSignalLevel(channel);
                if (level > 0) out.merge(channel, Math.min(15, level), Math::max);
            }
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Landing gear, gear tiles and propulsion lights count only while their structure cell is
     * active; any other tile passes.
     */
    private boolean vehicleAdapterActive(TileEntity tile) {
        return (!(tile instanceof TileEntityLandingGear)
                && !(tile instanceof GearTileEntity)
                && !(tile.func_145838_q() instanceof BlockPropulsionLight))
                || craft.structure.isActive(tile.func_174877_v());
    }

    /** Registry proxy for a carried member; its tile is a placeholder anchor, not the carried block. */
    private class Link implements RedstoneChannelMember {
        final RedstoneChannelMember source;
        /**
         * A bare tile given the vehicle's world in the constructor; channelTile returns it, so the
         * registry never receives the carried tile itself.
         */
        final TileEntity anchor = new TileEntity() {};
        /**
         * Latch mode at registration time; a rescan re-registers the link when the member's
         * isChannelLatch no longer matches it.
         */
        boolean registeredLatch;
        /**
         * World position last reported to the registry; it starts as null, so the first tick after
         * creation always reports the position.
         */
        BlockPos registeredPosition;

        Link(RedstoneChannelMember source) {
            this.source = source;
            this.anchor.func_145834_a(craft.field_70170_p);
            this.registeredLatch = source instanceof RedstoneChannelLatch
                    && ((RedstoneChannelLatch) source).isChannelLatch();
        }

        @Override public TileEntity channelTile() { return anchor; }
        @Override public com.evmevel.redstone.ChannelList transmittedChannels() {
            return source.transmittedChannels();
        }
        @Override public int transmissionRange() { return source.transmissionRange(); }
        /** The world block the carried member currently occupies. */
        @Override public BlockPos channelPosition() {
            // Maps the block centre to world space: a member at local (2, 0, 3) is looked up at
            // the world block containing the transformed point (2.5, 0.5, 3.5).
            return new BlockPos(craft.toWorld(
                    new Vec3d(source.channelTile().func_174877_v()).func_72441_c(.5, .5, .5)));
        }
        /**
         * Requires the member's tile to still be the one the view holds at its position, the
         * vehicle to be attached, alive, unblocked and with a view, and storage outputs to sit in
         * an active cell.
         */
        @Override public boolean isChannelMemberActive() {
            return vehicleAdapterActive(source.channelTile()) && !detached && !craft.field_70128_L
                    && !craft.ownershipBlocked
                    && craft.view != null
                    && craft.view.func_175625_s(source.channelTile().func_174877_v()) == source.channelTile()
                    && (!(source instanceof com.evmevel.redstone.StorageChannelOutput)
                    || craft.structure.isActive(source.channelTile().func_174877_v()));
        }
        @Override public int getRedstoneChannel() { return source.getRedstoneChannel(); }
        @Override public com.evmevel.redstone.ChannelList getRedstoneChannels() {
            return source.getRedstoneChannels();
        }
        /**
         * Always throws, so nothing can change a channel through the proxy.
         */
        @Override public void setRedstoneChannel(int channel) { throw new UnsupportedOperationException(); }
        /**
         * Only channel tiles, cockpit controls, rack outputs and storage outputs report a local
         * signal; any other member reports none, whatever its own answer.
         */
        @Override public boolean hasLocalRedstoneSignal() {
            return (source instanceof TileEntityRedstoneChannel
                    || source instanceof TileEntityCockpit.Control
                    || source instanceof ModuleRackOutput
                    || source instanceof com.evmevel.redstone.StorageChannelOutput)
                    && source.hasLocalRedstoneSignal();
        }
        @Override public int localSignalLevel(int channel) {
            return source instanceof TileEntityRedstoneChannel
                    || source instanceof TileEntityCockpit.Control
                    || source instanceof ModuleRackOutput
                    || source instanceof com.evmevel.redstone.StorageChannelOutput
                    ? source.localSignalLevel(channel) : 0;
        }
        @Override public void setChannelSignal(boolean on) { setChannelLevel(on ? 15 : 0); }
        /**
         * Sends an incoming level to the carried block according to its tile type; levels for an
         * inactive adapter or a detached, dead or blocked vehicle are ignored.
         */
        @Override public void setChannelLevel(int level) {
            if (detached || craft.field_70128_L || craft.ownershipBlocked
                    || !vehicleAdapterActive(source.channelTile())) return;
            if (craft.transferInProgress) {
                // Applied on the next tick once the transfer has finished.
                deferredLevels.put(this, level);
                return;
            }
            TileEntity t = source.channelTile();
            BlockPos p = t.func_174877_v();
            // Toggles only when the canopy listens to redstone and its target differs from the
            // wanted state; with activateOnPower set, level 7 wants it open and level 0 wants it
            // closed.
            if (t instanceof TileEntityCanopy) {
                TileEntityCanopy canopy = (TileEntityCanopy) t;
                if (canopy.large.redstone && canopy.targetOpen != (level > 0 == canopy.large.activateOnPower)) {
                    VehicleCanopies.toggle(craft, p);
                }
            } else if (t instanceof SegmentedDoorTile) {
                // The segment stores the signal and its root is queued, so the next flush
                // recomputes power for the whole door.
                SegmentedDoorTile segment = (SegmentedDoorTile) t;
                segment.setChannelSignal(level > 0);
                pendingSegmentedDoors.add(segment.root());
            } else if (t instanceof TileEntityLandingGear) {
                TileEntityLandingGear gear = (TileEntityLandingGear) t;
                // Mode 0 ignores signals, mode 1 extends on power and any other mode extends at
                // level 0; setExtended runs only when the EXTENDED property differs.
                if (gear.getMode() != 0) {
                    IBlockState old = craft.view.func_180495_p(p);
                    boolean open = gear.getMode() == 1 ? level > 0 : level == 0;
                    if (old.func_177229_b(BlockTelescopicLandingGear.EXTENDED) != open) {
                        VehicleLandingGear.setExtended(craft, p, open);
                    }
                }
            } else if (t instanceof TileEntityRampController) {
                VehicleRamps.signal(craft, p, level);
            } else if (VehicleDoors.supports(t.func_145838_q())) {
                // Space doors and programmable trapdoors supply their own trigger mode; any other
                // supported door uses mode 1.
                int mode = t instanceof TileEntitySpaceDoor ? ((TileEntitySpaceDoor) t).getTrigger()
                        : t instanceof TileEntityProgrammableTrapdoor ? ((TileEntityProgrammableTrapdoor) t).getTrigger() : 1;
                if (t instanceof TileEntitySpaceDoor && ((TileEntitySpaceDoor) t).securityMode() > 0) {
                    // Security doors follow their credential state rather than the signal level.
                    VehicleDoors.securitySet(craft, p, ((TileEntitySpaceDoor) t).securityOpen());
                    return;
                }
                if (mode == 0) return;
                // Mode 1 opens on any level above 0, other non-zero modes open at level 0. The
                // state passed through the block's func_176221_a with the view is what gets
                // compared, and toggle runs only on a real difference.
                boolean open = mode == 1 ? level > 0 : level == 0;
                IBlockState old = craft.view.func_180495_p(p);
                IBlockState actual = t.func_145838_q().func_176221_a(old, craft.view, p);
                if (actual.func_177229_b(BlockDoor.field_176519_b) != open) VehicleDoors.toggle(craft, p);
            } else {
                // Any other member takes the level itself and is marked dirty; programmable lights
                // refresh their connections once the signal batch finishes.
                source.setChannelLevel(level);
                if (t instanceof TileEntityProgrammableLight) SignalUpdateBatch.afterSignals(t,
                        () -> ProgrammableLightConnections.refreshVehicle(craft.view, p));
                if (t instanceof TileEntityRedstoneLight) {
                    // Swaps between the lamp's on and off blocks, keeping FACING and VERTICAL. In
                    // brightness mode any activation level above 0 means powered; otherwise
                    // powered is level > 0 unless inverted, so an inverted light at level 0 is
                    // powered.
                    TileEntityRedstoneLight sink = (TileEntityRedstoneLight) t;
                    IBlockState old = craft.view.func_180495_p(p);
                    boolean powered = sink.isSignalBrightness() ? sink.getActivationLevel() > 0
                            : (level > 0) != sink.isRedstoneInverted();
                    Block replacement = powered && old.func_177230_c() instanceof BlockLampOff
                            ? ((BlockLampOff) old.func_177230_c()).getOnBlock()
                            : !powered && old.func_177230_c() instanceof BlockLamp
                            ? BlockLampOff.byOn(old.func_177230_c()) : null;
                    if (replacement != null) replaceState(p, replacement.func_176223_P()
                            .func_177226_a(BlockVandorConsole.FACING, old.func_177229_b(BlockVandorConsole.FACING))
                            .func_177226_a(BlockVandorConsole.VERTICAL, old.func_177229_b(BlockVandorConsole.VERTICAL)));
                }
                dirty.add(p);
            }
        }
    }

    /** Link for members that can latch channel levels. */
    private final class LatchLink extends Link implements RedstoneChannelLatch {
        final RedstoneChannelLatch latch;

        LatchLink(RedstoneChannelLatch source) {
            super(source);
            latch = source;
        }

        @Override public boolean isChannelLatch() { return latch.isChannelLatch(); }
        @Override public boolean latchOn() { return latch.latchOn(); }
        @Override public com.evmevel.redstone.ChannelList latchedChannels() {
            return latch.latchedChannels();
        }
        @Override public int latchedLevel(int channel) { return latch.latchedLevel(channel); }
        @Override public int localSignalLevel(int channel) { return latch.localSignalLevel(channel); }

        /**
         * Each linked apply forwards to the member and marks its tile dirty so the next flush
         * sends the new state.
         */
        @Override
        public void applyLinkedLatch(boolean on) {
            latch.applyLinkedLatch(on);
            dirty.add(source.channelTile().func_174877_v());
        }

        @Override
        public void applyLinkedChannels(com.evmevel.redstone.ChannelList channels) {
            latch.applyLinkedChannels(channels);
            dirty.add(source.channelTile().func_174877_v());
        }

        @Override
        public void applyLinkedLevels(Map<Integer, Integer> levels) {
            // Redstone channel tiles are updated through their saved data, and the block state follows.
            if (source instanceof TileEntityRedstoneChannel) {
                TileEntityRedstoneChannel channel = (TileEntityRedstoneChannel) source;
                NBTTagCompound nbt = channel.func_189515_b(new NBTTagCompound());
                ChannelList channels = channel.getRedstoneChannels();
                // One level per configured channel in channel order. Example: channels [2, 5, 7]
                // with levels {5: 12} give LatchedLevels [0, 12, 0] and LatchedChannels [5];
                // LocalOn needs every channel above 0, so it is false here, and also false with no
                // channels.
                int[] level = new int[channels.size()];
                List<Integer> indices = new ArrayList<>();
                for (int i = 0; i < level.length; i++) {
                    level[i] = levels.getOrDefault(channels.get(i), 0);
                    if (level[i] > 0) indices.add(channels.get(i));
                }
                nbt.func_74783_a("LatchedLevels", level);
                nbt.func_74783_a("LatchedChannels", indices.stream()
                        .mapToInt(Integer::intValue).toArray());
                nbt.func_74757_a("LocalOn", !indices.isEmpty() && indices.size() == level.length);
                channel.func_145839_a(nbt);
                // A switch shows the new output through ON and a lever through POWERED; other
                // blocks keep their state and only the tile data changes.
                IBlockState state = craft.view.func_180495_p(channel.func_174877_v());
                if (state.func_177228_b().containsKey(BlockVandorSwitch.ON)) {
                    replaceState(channel.func_174877_v(), state.func_177226_a(BlockVandorSwitch.ON,
                            channel.getOutputLevel() > 0));
                } else if (state.func_177228_b().containsKey(BlockIndustrialLever.POWERED)) {
                    replaceState(channel.func_174877_v(), state.func_177226_a(BlockIndustrialLever.POWERED,
                            channel.getOutputLevel() > 0));
                }
            } else latch.applyLinkedLevels(levels);
            dirty.add(source.channelTile().func_174877_v());
        }
    }

    /**
     * Ignored on the client side, without a view, or when the plate is no longer the tile the view
     * holds at its position or its block is not a PlateBlock.
     */
    public void pressurePlate(PlateTile plate, int level) {
        if (craft.field_70170_p.field_72995_K || craft.view == null
                || craft.view.func_175625_s(plate.func_174877_v()) != plate) return;
        IBlockState state = craft.view.func_180495_p(plate.func_174877_v());
        if (!(state.func_177230_c() instanceof PlateBlock)) return;
        // Clamps to 0..15, so 22 becomes 15 and -3 becomes 0; the registry and flush hear of it
        // only when POWER or the plate's output level actually changed.
        level = Math.max(0, Math.min(15, level));
        int before = plate.getOutputLevel();
        boolean changed = state.func_177229_b(PlateBlock.POWER) != level;
        plate.carriedPower(level);
        if (changed) replaceState(plate.func_174877_v(), state.func_177226_a(PlateBlock.POWER, level));
        if (changed || before != plate.getOutputLevel()) {
            Link link = links.get(plate);
            if (link != null) RedstoneChannels.inputChanged(link);
            dirty.add(plate.func_174877_v());
        }
    }

    /**
     * Uses the same guards as pressurePlate; LOCKED follows powered, and the coupler is marked
     * dirty even when the state already matched.
     */
    public void couplerState(TileCoupler coupler, boolean powered) {
        if (craft.field_70170_p.field_72995_K || craft.view == null
                || craft.view.func_175625_s(coupler.func_174877_v()) != coupler) return;
        IBlockState state = craft.view.func_180495_p(coupler.func_174877_v());
        if (!(state.func_177230_c() instanceof BlockCoupler)) return;
        if (state.func_177229_b(BlockCoupler.LOCKED) != powered)
            replaceState(coupler.func_174877_v(), state.func_177226_a(BlockCoupler.LOCKED, powered));
        dirty.add(coupler.func_174877_v());
    }

    /** Swaps the block state of one cell and rebuilds the vehicle structure. */
    private void replaceState(BlockPos position, IBlockState next) {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        // Only the cell at position takes the new state, keeping its tile data; all other cells
        // are reused as they are.
        for (VehicleStructure.Cell cell : craft.structure.cells) cells.add(cell.pos.equals(position)
                ? new VehicleStructure.Cell(position, next, cell.tileData()) : cell);
        // structural is true when the stored state object is a different object from next.
        boolean structural = craft.structure.at(position).state != next;
        craft.updateCanopies(new VehicleStructure(cells, craft.structure.seat,
                craft.structure.facing, craft.structure.gearCount), structural);
        craft.view.func_175625_s(position).func_145836_u();
    }
    /**
     * Members with neither listened nor transmitted channels get no link at all.
     */
    private void add(Set<RedstoneChannelMember> out, RedstoneChannelMember m) {
        if (!m.getRedstoneChannels().isEmpty() || !m.transmittedChannels().isEmpty()) out.add(m);
    }

    /**
     * Runs on the server each tick and before interactions: re-registers moved links, replays
     * deferred levels, rescans members when the tile revision changed, then drives timers,
     * resources and engines and finishes with flush.
     */
    public void tick() {
        // An ownership block detaches everything through close, and tick stays idle until open
        // clears detached.
        if (craft.ownershipBlocked) {
            close();
            return;
        }
        if (craft.field_70170_p.field_72995_K || craft.view == null || craft.field_70128_L || detached
                || craft.ownershipBlocked) return;
        // Nothing runs during a transfer; levels arriving meanwhile wait in deferredLevels.
        if (craft.transferInProgress) return;
        // Re-register links whose world position has moved.
        RedstoneChannels.beginTransfer(craft.field_70170_p);
        // Position updates are bracketed by beginTransfer and endTransfer, and endTransfer sits in
        // finally so the registry leaves transfer mode even if an update throws.
        try {
            for (Link link : new ArrayList<>(links.values())) {
                BlockPos current = link.channelPosition();
                if (current.equals(link.registeredPosition)) continue;
                link.registeredPosition = current;
                RedstoneChannels.positionChanged(link);
            }
        } finally {
            RedstoneChannels.endTransfer(craft.field_70170_p);
        }
        if (!deferredLevels.isEmpty()) {
            // Copied and cleared before replaying, so setChannelLevel can write to deferredLevels
            // without disturbing the loop; links that went inactive lose their level.
            Map<Link, Integer> pending = new IdentityHashMap<>(deferredLevels);
            deferredLevels.clear();
            for (Map.Entry<Link, Integer> entry : pending.entrySet()) {
                if (entry.getKey().isChannelMemberActive()) entry.getKey().setChannelLevel(entry.getValue());
            }
        }

        // A rescan rebuilds every cache and the wanted member set from the view's tiles;
        // transmitterChanged, cockpitChanged and open request one by setting revision to -1.
        if (revision != craft.view.tileRevision) {
            revision = craft.view.tileRevision;
            cockpits.clear();
            maxwellEngines.clear();
            hasLocalSegmentedDoors = false;
            tokenSlots.clear();
            securityDoors.clear(); wirelessPorts.clear();
            storageOutputs.clear();
            Set<RedstoneChannelMember> wanted = Collections.newSetFromMap(new IdentityHashMap<>());
            for (TileEntity tile : craft.view.tiles.values()) {
                // Maxwell constructors are collected before the observer check, so an observer
                // that is also maxwell is still ticked but never gets a link.
                if (tile instanceof TileEntityConstructor && ((TileEntityConstructor) tile).maxwell()
                        && craft.structure.isActive(tile.func_174877_v())) maxwellEngines.add((TileEntityConstructor) tile);
                if (tile instanceof TileEntityConstructor && ((TileEntityConstructor) tile).observer()) continue;
                // Inactive gear and propulsion light tiles are skipped, so they get no link until
                // their cell becomes active.
                if (!vehicleAdapterActive(tile)) continue;
                for (com.evmevel.redstone.StorageChannelOutput storage
                        : com.evmevel.redstone.StorageChannelOutput.all(tile)) {
                    // Storage outputs that transmit nothing are neither linked nor re-announced
                    // each tick.
                    if (!storage.transmittedChannels().isEmpty()) {
                        add(wanted, storage);
                        storageOutputs.add(storage);
                    }
                }
                if (tile instanceof SegmentedDoorTile) {
                    SegmentedDoorTile segment = (SegmentedDoorTile) tile;
                    add(wanted, segment);
                    hasLocalSegmentedDoors |= segment.localRedstone;
                    // Every root segment is queued on each rescan so flush recomputes door power
                    // against the new layout.
                    if (segment.isRoot()) pendingSegmentedDoors.add(segment);
                }
                if (tile instanceof TileEntityAPU) add(wanted, (RedstoneChannelMember) tile);
                if (tile instanceof TileEntityWirelessRedstone) wirelessPorts.add((TileEntityWirelessRedstone) tile);
                if (tile instanceof TileEntitySpaceDoor && ((TileEntitySpaceDoor) tile).isSecurityRoot()) {
                    securityDoors.add((TileEntitySpaceDoor) tile);
                }
                if (tile instanceof TileEntityTokenSlot) tokenSlots.add((TileEntityTokenSlot) tile);
                if (tile instanceof TileEntityCockpit) {
                    TileEntityCockpit cockpit = (TileEntityCockpit) tile;
                    cockpits.add(cockpit);
                    for (TileEntityCockpit.Control control : cockpit.controls) add(wanted, control);
                }
                // The release time is the world time plus 20; a position already waiting in
                // releases keeps its earlier time.
                if (tile instanceof TileEntityRedstoneChannel && tile.func_145838_q() instanceof BlockVandorSwitch
                        && ((BlockVandorSwitch) tile.func_145838_q()).isMomentary()
                        && ((TileEntityRedstoneChannel) tile).isLocalOn()
                        && !releases.containsKey(tile.func_174877_v())) {
                    // A momentary switch found switched on gets its release scheduled.
                    releases.put(tile.func_174877_v(), craft.field_70170_p.func_82737_E() + 20);
                }
                if (tile instanceof TileEntityModuleRack) {
                    // The rack output plus the receivers of its installed modules.
                    TileEntityModuleRack rack = (TileEntityModuleRack) tile;
                    add(wanted, rack.output);
                    for (RedstoneChannelMember receiver : rack.moduleReceivers()) add(wanted, receiver);
                }
                // Racks are handled above and excluded here; landing gear joins only through its
                // root tile, and screen selectors only when their block is a
                // BlockProgrammableLight.
                if (!(tile instanceof TileEntityModuleRack)
                        && (tile instanceof TileEntityRampController
                        || tile instanceof TileEntityAutopilot
                        || tile instanceof TileEntityRedstoneChannel
                        || tile instanceof TileEntityCanopy
                        || tile instanceof TileEntitySlidingDoor
                        || tile instanceof TileEntityProgrammableTrapdoor
                        || (tile instanceof TileEntityLandingGear && ((TileEntityLandingGear) tile).isRoot())
                        || tile instanceof TileEntityRedstoneLight
                        || tile instanceof TileCoupler
                        || (tile instanceof TileEntityAnimatedScreenSelector
                        && tile.func_145838_q() instanceof BlockProgrammableLight))) {
                    add(wanted, (RedstoneChannelMember) tile);
                }
                if (tile instanceof TileEntityAnimatedScreenSelector
                        && RedstoneScreenInteractions.supports(tile.func_145838_q())) {
                    // Each row of a screen publishing redstone rows is a member of its own.
                    TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector) tile;
                    // Surfaces 0 to 3 are scanned; a surface adds its rows only when it publishes
                    // them and the block supports that slot.
                    for (int surface = 0; surface < 4; surface++) if (screen.publishesRedstoneRows(surface)
                            && RedstoneScreenInteractions.supportsSlot(tile.func_145838_q(), surface)) {
                        for (RedstoneScreenContents.Row row : screen.redstoneScreen(surface).rows()) {
                            add(wanted, row);
                        }
                    }
                }
            }
            // Links of members no longer wanted are removed and unregistered, and a pulse still
            // running on such a row is dropped.
            for (RedstoneChannelMember member : new ArrayList<>(links.keySet())) {
                if (!wanted.contains(member)) {
                    Link link = links.remove(member);
                    RedstoneChannels.unregister(link);
                    screenPulses.remove(member);
                }
            }
            // Existing links whose member switched latch mode are unregistered and registered
            // again so the registry treats them by the new mode.
            for (RedstoneChannelMember member : wanted) {
                Link existing = links.get(member);
                boolean shouldLatch = member instanceof RedstoneChannelLatch
                        && ((RedstoneChannelLatch) member).isChannelLatch();
                if (existing == null || existing.registeredLatch == shouldLatch) continue;
                RedstoneChannels.unregister(existing);
                existing.registeredLatch = shouldLatch;
                RedstoneChannels.register(existing);
            }
            for (RedstoneChannelMember member : wanted) {
                if (!links.containsKey(member)) {
                    // Any member implementing RedstoneChannelLatch gets a LatchLink even when it
                    // does not latch now, so a later mode switch only needs re-registration.
                    Link link = member instanceof RedstoneChannelLatch
                            ? new LatchLink((RedstoneChannelLatch) member) : new Link(member);
                    links.put(member, link);
                    RedstoneChannels.register(link);
                    // A newly linked row with pulseUntil above 0 is tracked so tick can expire its
                    // pulse.
                    if (member instanceof RedstoneScreenContents.Row
                            && ((RedstoneScreenContents.Row) member).pulseUntil() > 0) {
                        screenPulses.add((RedstoneScreenContents.Row) member);
                    }
                }
            }
        }
        PlateVehicles.tick(craft);
        for (TileEntityWirelessRedstone port : wirelessPorts) if (port.transmitter()) port.sampleInput();
        boolean cockpitMotion = false;
        // Each cockpit updates its power; when a cockpit's timer expires, every linked control of
        // it reports changed input.
        for (TileEntityCockpit cockpit : new ArrayList<>(cockpits)) {
            cockpitMotion |= cockpit.motionCompleted();
            cockpit.updatePower();
            if (cockpit.expire(craft.field_70170_p.func_82737_E())) {
                for (TileEntityCockpit.Control control : cockpit.controls) {
                    Link link = links.get(control);
                    if (link != null) RedstoneChannels.inputChanged(link);
                }
            }
        }
        // Cockpit geometry is refreshed once a motion has completed.
        if (cockpitMotion) VehicleCockpits.refreshGeometry(craft);
        // Skipped when not in security mode and no credential is returning; the live tile is used
        // because the cached one may have been replaced.
        for (TileEntitySpaceDoor credential : new ArrayList<>(securityDoors)) {
            if (credential.securityMode() == 0 && !credential.hasReturningCredential()) continue;
            // Resolve the live tile, which may no longer be the cached one.
            TileEntity tile = craft.view.func_175625_s(credential.func_174877_v());
            if (!(tile instanceof TileEntitySpaceDoor) || !((TileEntitySpaceDoor) tile).isSecurityRoot()) continue;
            TileEntitySpaceDoor door = (TileEntitySpaceDoor) tile;
            // Each of the two key readers that expires marks the door dirty; in security mode the
            // door is then forced to securityOpen whenever the OPEN property differs.
            for (int side = 0; side < 2; side++) if (door.keyReader(side)
                    .expire(craft.field_70170_p.func_82737_E())) dirty.add(door.func_174877_v());
            if (door.securityMode() > 0) {
                boolean open = door.securityOpen();
                if (craft.view.func_180495_p(door.func_174877_v())
                        .func_177229_b(BlockDoor.field_176519_b) != open) {
                    VehicleDoors.securitySet(craft, door.func_174877_v(), open);
                }
            }
        }
        // An expired token slot reports changed input and is marked dirty.
        for (TileEntityTokenSlot slot : tokenSlots) if (slot.expire(craft.field_70170_p.func_82737_E())) {
            Link link = links.get(slot);
            if (link != null) RedstoneChannels.inputChanged(link);
            dirty.add(slot.func_174877_v());
        }
        if (!screenPulses.isEmpty()) {
            // A row leaves screenPulses once its pulse expires, after its link reports the input
            // change and its tile is marked dirty.
            for (RedstoneScreenContents.Row row : new ArrayList<>(screenPulses)) {
                if (row.expirePulse(craft.field_70170_p.func_82737_E())) {
                    Link link = links.get(row);
                    if (link != null) RedstoneChannels.inputChanged(link);
                    dirty.add(row.channelTile().func_174877_v());
                    screenPulses.remove(row);
                }
            }
        }
        // A due release switches the channel tile off, clears ON, notifies its link and marks it
        // dirty; an entry whose tile is no longer a channel tile is just dropped. Example: a
        // switch pressed at time 100 is released on the first tick at 120 or later.
        for (BlockPos p : new ArrayList<>(releases.keySet())) {
            if (craft.field_70170_p.func_82737_E() < releases.get(p)) continue;
            TileEntity t = craft.view.func_175625_s(p);
            if (t instanceof TileEntityRedstoneChannel) {
                ((TileEntityRedstoneChannel) t).setLocalOn(false);
                IBlockState state = craft.view.func_180495_p(p);
                if (state.func_177228_b().containsKey(BlockVandorSwitch.ON)) {
                    replaceState(p, state.func_177226_a(BlockVandorSwitch.ON, false));
                }
                Link link = links.get(t);
                if (link != null) RedstoneChannels.inputChanged(link);
                dirty.add(p);
            }
            releases.remove(p);
        }
        // Thrusters settle before resources flush the dirty set, storage outputs re-announce their
        // input on every tick, and flush sends everything this tick changed.
        craft.articulation.tickCapturedControls();
        settleThrusters();
        resources.tick();
        resources.flushChanges(dirty, false);
        boolean maxwellPowered = craft.maxwellFlightDemand();
        double maxwellBurn = craft.maxwellBurnFactor();
        for (TileEntityConstructor engine : maxwellEngines) engine.tickMaxwell(maxwellPowered, maxwellBurn);
        for (com.evmevel.redstone.StorageChannelOutput storage : storageOutputs) {
            Link link = links.get(storage);
            if (link != null) RedstoneChannels.inputChanged(link);
        }
        NavigationVehicle.tick(craft);
        flush();
    }

    /**
     * Clears all pending work but leaves the cached tile sets, which the rescan forced by open
     * rebuilds.
     */
    public void close() {
        detached = true;
        // Unregister every link so none stays in the shared channel registry after detaching.
        for (Link link : links.values()) RedstoneChannels.unregister(link);
        links.clear(); pendingSegmentedDoors.clear(); deferredLevels.clear();
        dirty.clear(); releases.clear(); screenPulses.clear(); pendingThrusters.clear();
        resources.close();
    }

    public void open() {
        detached = false;
        revision = -1;
    }


    /**
     * Resources flush with the persist flag, and each maxwell engine still present in the view is
     * marked dirty so its data reaches the structure in this flush.
     */
    public void persist() {
        if (craft.field_70170_p.field_72995_K || detached) return;
        resources.flushChanges(dirty, true);
        for (TileEntityConstructor engine : maxwellEngines) if (craft.view != null
                && craft.view.func_175625_s(engine.func_174877_v()) == engine) dirty.add(engine.func_174877_v());
        flush();
    }

    /**
     * True for channel tiles and navigation glass, and for screens with a supported slot among 0
     * to 3 that shows texture -2 or has status controls, a chip surface or navigation.
     */
    public static boolean supports(VehicleWorld view, BlockPos pos) {
        TileEntity tile = view.func_175625_s(pos);
        if (tile instanceof TileEntityRedstoneChannel || GlassVehicleDisplayHit.navigation(tile)) return true;
        if (!(tile instanceof TileEntityAnimatedScreenSelector)) return false;
        TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector) tile;
        for (int slot = 0; slot < 4; slot++) if ((screen.getSurfaceTexture(slot) == -2
                || screen.hasVehicleStatusControls(slot) || screen.hasChipSurface(slot)
                || screen.hasNavigation(slot))
                && RedstoneScreenInteractions.supportsSlot(tile.func_145838_q(), slot)) return true;
        return false;
    }

    public boolean click(BlockPos pos, EntityPlayer player) {
        return click(pos, player, false);
    }

    /** Handles only the emergency park action of a status screen. */
    boolean clickEmergencyPark(BlockPos pos, EntityPlayer player) {
        return VehicleStatus.offersEmergencyPark(craft.view, player) && click(pos, player, true);
    }

    /**
     * With emergencyOnly only screens are handled and only status action 6 is accepted; the normal
     * path handles every other action and never action 6.
     */
    private boolean click(BlockPos pos, EntityPlayer player, boolean emergencyOnly) {
        if (emergencyOnly && !(craft.view.func_175625_s(pos) instanceof TileEntityAnimatedScreenSelector)) return false;
        if (craft.view.func_175625_s(pos) instanceof TileEntityNavigationTable) {
            TileEntityNavigationTable table = (TileEntityNavigationTable) craft.view.func_175625_s(pos);
            // Reach is capped at 8, so a reach attribute of 10 gives 8; both ray ends are
            // converted into vehicle-local space relative to pos.
            double reach = Math.min(8d, player.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e());
            Vec3d origin = VehicleInteraction.eyes(player);
            Vec3d start = craft.toLocal(origin, pos); Vec3d end = craft.toLocal(origin.func_178787_e(
                    VehicleInteraction.look(player).func_186678_a(reach)), pos);
            if (NavigationVehicle.tableUse(table, player, start, end)) {
                flush(); return true;
            }
            return false;
        }
        // Sneaking clicks and token slots are not handled here.
        if (!player.func_70093_af() && !(craft.view.func_175625_s(pos) instanceof TileEntityTokenSlot)) {
            TileEntity probe = craft.view.func_175625_s(pos);
            if (!emergencyOnly && GlassVehicleDisplayHit.navigation(probe)) {
                return NavigationVehicle.glassUse(craft, probe, player);
            }
            if (craft.view.func_175625_s(pos) instanceof TileEntityRedstoneChannel) return clickControl(pos);
            if (!(craft.view.func_175625_s(pos) instanceof TileEntityAnimatedScreenSelector)) return false;
            TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector) craft.view.func_175625_s(pos);
            IBlockState state = craft.view.func_180495_p(pos);
            double reach = Math.min(8d, player.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e());
            Vec3d startWorld = VehicleInteraction.eyes(player);
            Vec3d lookWorld = VehicleInteraction.look(player);
            Vec3d endWorld = startWorld.func_178787_e(lookWorld.func_186678_a(reach));
            // For screens the ray is also shifted by the block position, so hit tests work
            // relative to the block's own origin.
            Vec3d start = craft.toLocal(startWorld, pos).func_178788_d(new Vec3d(pos));
            Vec3d end = craft.toLocal(endWorld, pos).func_178788_d(new Vec3d(pos));
            if (!emergencyOnly) {
                tick(); // Picks up links added since the last scan before interacting.
                if (NavigationInteractions.screen(screen, player, EnumHand.MAIN_HAND, start, end)) {
                    flush(); return true;
                }
                if (ScreenChipSupport.activate(screen, player, EnumHand.MAIN_HAND, start, end)) {
                    dirty.add(pos); flush(); return true;
                }
            }
            // Status controls are checked on surfaces 0 and 1 only, and a negative action means
            // nothing was hit.
            for (int surface = 0; surface < 2; surface++) if (screen.hasVehicleStatusControls(surface)
                    && RedstoneScreenInteractions.supportsSlot(state.func_177230_c(), surface)) {
                int control = RedstoneScreenInteractions.statusAction(state, screen, surface, start, end);
                if (control >= 0 && emergencyOnly == (control == 6)) {
                    VehicleStatus.activate(craft.view, pos, player, control); return true;
                }
            }
            if (emergencyOnly) return false;
            // For each surface showing texture -2 the hit row selects a screen row; a row without
            // a latching link rejects the click, a status row accepts it unchanged and a pulse row
            // starts its pulse.
            for (int surface = 0; surface < 4; surface++) {
                if (screen.getSurfaceTexture(surface) != -2
                        || !RedstoneScreenInteractions.supportsSlot(state.func_177230_c(), surface)) continue;
                RedstoneScreenContents contents = screen.redstoneScreen(surface);
                int row = RedstoneScreenInteractions.hitRow(state, screen, surface, start, end,
                        contents.rows().size());
                if (row < 0) continue;
                RedstoneScreenContents.Row targetRow = contents.rows().get(row);
                Link link = links.get(targetRow);
                if (!(link instanceof LatchLink)) return false;
                if (targetRow.status) return true;
                if (targetRow.pulse) {
                    contents.pulseRow(row);
                    screenPulses.add(targetRow); RedstoneChannels.inputChanged(link);
                    dirty.add(pos); flush(); return true;
                }
                int level;
                // Columns 60 up to 120 map onto the row's segments; with 4 segments, u = 95 gives
                // (95 - 60) * 4 / 60 = 2.33, truncated to segment 2. Columns outside that band
                // reject the click.
                if (targetRow.slider) {
                    double u = RedstoneScreenInteractions.hitColumn(state, screen, surface,
                            start, end);
                    if (u < 60 || u >= 120) return false;
                    level = targetRow.segmentValue((int) ((u - 60) * targetRow.segments() / 60));
                } else {
                    // Other rows toggle: 0 when all of the row's channels are already powered at
                    // its world position, otherwise 15.
                    level = RedstoneChannels.allPowered(craft.field_70170_p,
                            new BlockPos(craft.toWorld(new Vec3d(targetRow.channelTile().func_174877_v())
                                    .func_72441_c(.5, .5, .5))), targetRow.channels) ? 0 : 15;
                }
                RedstoneChannels.latchLevelChanged((LatchLink) link, level); flush(); return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Release times of switched-on channel tiles by local position, in world ticks; filled by
     * clicks and rescans and drained by tick.
     */
    private final Map<BlockPos, Long> releases = new HashMap<>();
    /**
     * Thrusters are stepped instead of toggled. The rescan runs before the link lookup, and a
     * switch without link or channels rejects the click.
     */
    private boolean clickControl(BlockPos originalPos) {
        if (thruster(craft.view, originalPos)) return stepThruster(originalPos, false);
        tick(); // A newly installed switch may not have a link yet.
        TileEntityRedstoneChannel original = (TileEntityRedstoneChannel) craft.view.func_175625_s(originalPos);
        Link link = links.get(original);
        if (link == null || original.getRedstoneChannels().isEmpty()) return false;
        IBlockState state = craft.view.func_180495_p(originalPos);
        boolean momentary = state.func_177230_c() instanceof BlockVandorSwitch
                && ((BlockVandorSwitch) state.func_177230_c()).isMomentary();
        // Signal controls advance one step modulo 4, so step 3 wraps to 0; other switches go to 0
        // when on and to 15 when off, except momentary switches, which always send 15.
        int level = original instanceof TileEntitySignalControl
                ? ((TileEntitySignalControl) original)
                .levelForStep((((TileEntitySignalControl) original).getStep() + 1) % 4)
                : original.getOutputLevel() > 0 && !momentary ? 0 : 15;
        // A latching link gets the level directly. Otherwise the tile is switched on, shows ON,
        // reports changed input and gets a release 20 ticks later, so the switch turns itself off
        // again.
        if (link instanceof LatchLink && ((LatchLink) link).isChannelLatch()) {
            RedstoneChannels.latchLevelChanged((LatchLink) link, level);
        } else {
            original.setLocalOn(true);
            if (state.func_177228_b().containsKey(BlockVandorSwitch.ON)) {
                replaceState(originalPos, state.func_177226_a(BlockVandorSwitch.ON, true));
            }
            RedstoneChannels.inputChanged(link);
            releases.put(originalPos, craft.field_70170_p.func_82737_E() + 20L);
        }
        dirty.add(originalPos); flush();
        return true;
    }


    static boolean thruster(VehicleWorld view, BlockPos pos) {
        Block block = view.func_180495_p(pos).func_177230_c();
        return block instanceof BlockSignalControl && ((BlockSignalControl) block).hasSelectableType()
                && view.func_175625_s(pos) instanceof TileEntitySignalControl;
    }

    /**
     * The step is only requested here, with a click sound for the current step; settleThrusters
     * applies it once the control reports it has settled.
     */
    boolean stepThruster(BlockPos pos, boolean reverse) {
        if (!thruster(craft.view, pos)) return false;
        tick();
        TileEntitySignalControl thruster = (TileEntitySignalControl) craft.view.func_175625_s(pos);
        thruster.requestStep(reverse);
        pendingThrusters.add(pos.func_185334_h());
        BlockSignalControl.playClick(craft.field_70170_p, craft.toWorld(
                new Vec3d(pos).func_72441_c(.5, .5, .5), pos), thruster.getStep());
        dirty.add(pos);
        flush();
        return true;
    }

    /**
     * Drops positions that no longer hold a thruster, waits while ticksUntilSettled is above 0 and
     * ignores a negative settled step.
     */
    private void settleThrusters() {
        Iterator<BlockPos> iterator = pendingThrusters.iterator();
        while (iterator.hasNext()) {
            BlockPos pos = iterator.next();
            if (!thruster(craft.view, pos)) { iterator.remove(); continue; }
            TileEntitySignalControl thruster = (TileEntitySignalControl) craft.view.func_175625_s(pos);
            if (thruster.ticksUntilSettled() > 0) continue;
            iterator.remove();
            int step = thruster.settleStep();
            if (step < 0) continue;
            thruster.setStep(step);
            Link link = links.get(thruster);
            // An applied step goes to a latch link as the step's level; without one, ON follows
            // the output level, and the structure is rebuilt only if the state object changed.
            if (link instanceof LatchLink) {
                RedstoneChannels.latchLevelChanged((LatchLink) link, thruster.levelForStep(step));
            } else {
                IBlockState state = craft.view.func_180495_p(pos);
                IBlockState changed = state.func_177226_a(BlockVandorSwitch.ON, thruster.getOutputLevel() > 0);
                if (changed != state) replaceState(pos, changed);
            }
            dirty.add(pos);
        }
    }
    /** Tile data as it is stored in the structure cell. */
    static NBTTagCompound snapshotData(TileEntity tile, NBTTagCompound previous) {
        // Gear and coupler tiles build their data from the previous copy; any other tile saves
        // fresh data and keeps the capabilities held in previous.
        if (tile instanceof GearTileEntity) return ((GearTileEntity) tile).currentData(previous);
        if (tile instanceof TileCoupler) return ((TileCoupler) tile).currentData(previous);
        return VehicleTileData.retainCapabilities(previous, tile.func_189515_b(new NBTTagCompound()));
    }
    private void queueLocalSegment(BlockPos position) {
        TileEntity tile = craft.view.func_175625_s(position);
        // Only segments marked localRedstone are queued, as their root.
        if (tile instanceof SegmentedDoorTile && ((SegmentedDoorTile) tile).localRedstone) {
            pendingSegmentedDoors.add(((SegmentedDoorTile) tile).root());
        }
    }
    /**
     * Spreads dirty power sources to nearby locally powered segmented doors, drains the door
     * queue, then snapshots each dirty tile into the structure and sends it to clients.
     */
    private void flush() {
        // Changed power sources may alter what nearby locally powered segmented doors receive.
        if (hasLocalSegmentedDoors) for (BlockPos source : dirty) {
            // Dirty positions whose state passes func_185897_m act as sources; their six
            // neighbours are queued, and the neighbours of any neighbour passing func_185915_l as
            // well, reaching doors two steps away.
            if (!craft.view.func_180495_p(source).func_185897_m()) continue;
            for (EnumFacing facing : EnumFacing.values()) {
                BlockPos adjacent = source.func_177972_a(facing);
                queueLocalSegment(adjacent);
                if (craft.view.func_180495_p(adjacent).func_185915_l()) {
                    for (EnumFacing neighbor : EnumFacing.values()) {
                        queueLocalSegment(adjacent.func_177972_a(neighbor));
                    }
                }
            }
        }
        // refreshVehiclePower's result is removed from the queue, so roots it already covered are
        // not refreshed again; roots no longer in the view are dropped.
        while (!pendingSegmentedDoors.isEmpty()) {
            SegmentedDoorTile root = pendingSegmentedDoors.iterator().next();
            pendingSegmentedDoors.remove(root);
            if (craft.view.func_175625_s(root.func_174877_v()) == root) {
                pendingSegmentedDoors.removeAll(root.refreshVehiclePower());
            }
        }
        if (dirty.isEmpty()) return;
        Map<BlockPos, NBTTagCompound> updated = new HashMap<>();
        boolean mirrors = false;
        boolean hasNavigationTable = false;
        for (BlockPos origin : new ArrayList<>(dirty)) {
            TileEntity tile = craft.view.func_175625_s(origin);
            if (tile == null) continue;
            VehicleStructure.Cell oldCell = craft.structure.at(origin);
            NBTTagCompound previous = oldCell == null ? null : oldCell.tileData();
            NBTTagCompound data = snapshotData(tile, previous);
            // Pilot seats and maxwell constructors whose data equals the stored copy are skipped
            // entirely and send no packet.
            if ((tile instanceof TileEntityPilotSeat || tile instanceof TileEntityConstructor
                    && ((TileEntityConstructor) tile).maxwell())
                    && craft.structure.at(origin) != null
                    && data.equals(craft.structure.at(origin).tileData())) continue;
            // Signal controls update their cell only when sameTileData reports a difference; every
            // other tile always updates it.
            if (!(tile instanceof TileEntitySignalControl)
                    || oldCell == null || !oldCell.sameTileData(data)) updated.put(origin, data);
            hasNavigationTable |= tile instanceof TileEntityNavigationTable;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // These tiles send their client update tag instead of the full saved data.
                CompressedStreamTools.func_74799_a(tile instanceof TileEntityTokenSlot
                        || tile instanceof TileEntityAnimatedScreenSelector
                        || tile instanceof TileEntitySignalControl
                        ? tile.func_189517_E_() : data, baos);
                if (baos.size() > 28_000) {
                    mirrors = true;
                    continue; // Too large for a control packet; the whole structure is resent below.
                }
                // The packet identifies the vehicle by id, token and coupler generation, and
                // sequence carries the block state id that apply reads back with func_176220_d.
                VehicleNetwork.Packet packet = new VehicleNetwork.Packet(14);
                packet.entity = craft.func_145782_y();
                packet.token = craft.func_110124_au();
                packet.associationGeneration = craft.couplerAssociationGeneration();
                packet.origin = origin;
                packet.data = baos.toByteArray();
                packet.sequence = Block.func_176210_f(craft.view.func_180495_p(origin));
                TrackingPackets.send(packet, craft);
            } catch (IOException error) {
                // A write failure is rethrown unchecked, so flush stops before applying the
                // structure and the dirty set stays filled.
                throw new IllegalStateException("Cannot synchronize vehicle control", error);
            }
        }
        // All updated cells go into one new structure; its encoded length is carried over only
        // when no navigation table was among the dirty tiles.
        if (!updated.isEmpty()) {
            List<VehicleStructure.Cell> cells = new ArrayList<>();
            for (VehicleStructure.Cell cell : craft.structure.cells) {
                cells.add(updated.containsKey(cell.pos) ? new VehicleStructure.Cell(
                        cell.pos, cell.state, updated.get(cell.pos)) : cell);
            }
            VehicleStructure next = new VehicleStructure(cells, craft.structure.seat,
                    craft.structure.facing, craft.structure.gearCount);
            if (!hasNavigationTable) next.inheritEncodedLength(craft.structure);
            craft.updateCanopies(next, false);
        }
        if (mirrors) {
            // Resend the full structure to tracking players and passengers.
            Set<EntityPlayer> players = new HashSet<>(((WorldServer) craft.field_70170_p).func_73039_n()
                    .getTrackingPlayers(craft));
            for (Entity rider : craft.func_184188_bt()) if (rider instanceof EntityPlayer) {
                players.add((EntityPlayer) rider);
            }
            for (EntityPlayer trackingPlayer : players) if (trackingPlayer instanceof EntityPlayerMP) {
                VehicleNetwork.send((EntityPlayerMP) trackingPlayer, craft.structure,
                        craft.func_145782_y(), craft.func_110124_au(), new BlockPos(craft), false, false);
            }
        }
        // Cleared only at the end, so positions skipped as oversized or unchanged are not retried.
        dirty.clear();
    }

    /** Stores the tile data and state of one cell and applies the resulting structure. */
    static void save(EntityGroundVehicle craft, BlockPos pos,
                     NBTTagCompound data, IBlockState state) {
        VehicleStructure.Cell previous = craft.structure.at(pos);
        // Capabilities stored in the previous cell data carry over into the new data.
        data = VehicleTileData.retainCapabilities(previous == null ? null : previous.tileData(), data);
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (VehicleStructure.Cell cell : craft.structure.cells) {
            cells.add(cell.pos.equals(pos) ? new VehicleStructure.Cell(pos, state, data) : cell);
        }
        boolean gearExtension = craft.view.func_175625_s(pos) instanceof TileEntityLandingGear;
        boolean gearWorld = craft.view.func_175625_s(pos) instanceof GearTileEntity;
        // Counts as structural when the state object differs or the cell holds landing gear or a
        // gear tile; pilot seat changes go through updateSettings instead.
        boolean changed = craft.structure.at(pos).state != state || gearExtension || gearWorld;
        VehicleStructure next = new VehicleStructure(cells, craft.structure.seat,
                craft.structure.facing, craft.structure.gearCount);
        next.inheritEncodedLength(craft.structure);
        // Pilot seat changes only update the settings.
        if (craft.view.func_175625_s(pos) instanceof TileEntityPilotSeat) craft.updateSettings(next);
        else craft.updateCanopies(next, changed);
    }


    /**
     * Accepts a gear update that differs only in observer status: both tags need an ArmPayload
     * compound, the received tag with the old payload put back must keep arm ownership and gear
     * configuration, and the gear must accept the received payload. Only then is the cell
     * rewritten with the gear's payload.
     */
    private static boolean applyArmObserverStatus(EntityGroundVehicle craft, VehicleStructure.Cell previous,
                                                  GearTileEntity gear, NBTTagCompound received) {
        NBTTagCompound old = previous.tileData();
        if (!old.func_150297_b("ArmPayload", 10) || !received.func_150297_b("ArmPayload", 10)) return false;
        NBTTagCompound candidate = received.func_74737_b();
        candidate.func_74782_a("ArmPayload", old.func_74781_a("ArmPayload").func_74737_b());
        if (!previous.sameArmOwnership(candidate)
                || !previous.sameGearConfiguration(new VehicleStructure.Cell(
                previous.pos, previous.state, candidate))
                || !gear.applyObserverVisualStatus(received.func_74775_l("ArmPayload"))) return false;
        // previous comes from craft.structure.at, so indexOf finds that same cell in the copied
        // list.
        List<VehicleStructure.Cell> cells = new ArrayList<>(craft.structure.cells);
        cells.set(cells.indexOf(previous), previous.withArmObserverStatus(gear.payload().write()));
        VehicleStructure structure = new VehicleStructure(cells, craft.structure.seat,
                craft.structure.facing, craft.structure.gearCount);
        structure.inheritEncodedLength(craft.structure);
        craft.updateCanopies(structure, false);
        return true;
    }

    /**
     * Packets for positions without a tile, or whose id tag disagrees with the stored cell, are
     * ignored; decoding or apply failures become warnings rather than exceptions.
     */
    public static void apply(EntityGroundVehicle craft, VehicleNetwork.Packet control) {
        TileEntity tile = craft.view.func_175625_s(control.origin);
        if (tile == null) return;
        try {
            NBTTagCompound data = CompressedStreamTools.func_74796_a(
                    new ByteArrayInputStream(control.data));
            VehicleStructure.Cell original = craft.structure.at(control.origin);
            if (original == null || !data.func_74779_i("id").equals(original.tileString("id"))) return;
            // Gear updates identical in state and data are dropped; an ownership mismatch is
            // applied in place when only observer status changed, and otherwise asks the vehicle
            // for the ownership source instead.
            if (tile instanceof GearTileEntity) {
                if (original.state == Block.func_176220_d(control.sequence)
                        && original.sameTileData(data)) return;
                if (!original.sameArmOwnership(data)) {
                    if (original.state == Block.func_176220_d(control.sequence)
                            && applyArmObserverStatus(craft, original, (GearTileEntity) tile, data)) return;
                    craft.requestOwnershipSource();
                    return;
                }
            }
            if (tile instanceof TileEntityLandingGear) {
                // The received data is loaded only to read its progress; the cell then stores the
                // gear's own saved data under the received state.
                TileEntityLandingGear gear = (TileEntityLandingGear) tile;
                float local = gear.progress;
                tile.func_145839_a(data);
                float remote = gear.progress;
                gear.previous = local;
                gear.progress = local;
                // Keep the local progress and correct towards the received one.
                VehicleLandingGear.correct(craft, control.origin, remote);
                List<VehicleStructure.Cell> cells = new ArrayList<>();

                for (VehicleStructure.Cell cell : craft.structure.cells) {
                    cells.add(cell.pos.equals(control.origin) ? new VehicleStructure.Cell(
                            cell.pos, Block.func_176220_d(control.sequence),
                            gear.func_189515_b(new NBTTagCompound())) : cell);
                }
                craft.updateCanopies(new VehicleStructure(cells, craft.structure.seat,
                        craft.structure.facing, craft.structure.gearCount), false);
            } else {
                IBlockState state = Block.func_176220_d(control.sequence);
                // A changed step triggers controlAppearanceChanged; the cell is saved only when
                // the state or the re-snapshotted data differ, so an update matching the stored
                // cell does not rebuild the structure.
                if (tile instanceof TileEntitySignalControl) {
                    TileEntitySignalControl signalControl = (TileEntitySignalControl) tile;
                    int oldStep = signalControl.getStep();
                    signalControl.func_145839_a(data);
                    if (oldStep != signalControl.getStep()) craft.view.controlAppearanceChanged();
                    NBTTagCompound saved = snapshotData(signalControl, original.tileData());
                    if (state != original.state || !original.sameTileData(saved)) {
                        save(craft, control.origin, saved, state);
                    }
                } else {
                    // Other tiles load the data and save it with the received state every time.
                    tile.func_145839_a(data);
                    save(craft, control.origin, data, state);
                }
            }
            tile.func_145836_u();
        } catch (IOException | RuntimeException error) {
            VehicleCompatibility.warn(
                    tile.func_145838_q(), "control update", error);
        }
    }
}
