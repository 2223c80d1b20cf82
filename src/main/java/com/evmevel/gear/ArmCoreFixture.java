/*
 * Builds a test scene in which a two-section gear arm touches a Part block of a formed constructor
 * frame, and returns the position of a block placed beside that frame. setup clears a cube around
 * ROOT, places and configures the arm, lays out the frame around a Core, and activates it through
 * its right-click path. It then gives the Core a data chip and checks the contact. Before any of
 * this, enableCaps subscribes the class once, so every new Core or Part tile gets a Probe that
 * adds a tag when the tile is saved. emptyHands is a separate helper that resets a player's hands.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockConstructorPart;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.items.ModItems;
import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.ObserverScale;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.network.play.server.SPacketSetSlot;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Builds an arm driving a Part/Core constructor frame for tests. */
public final class ArmCoreFixture {
    /**
     * Fixed anchor for the whole scene; setup clears every block from -8 to +8 around it on each
     * axis, a 17-block cube.
     */
    static final BlockPos ROOT = new BlockPos(2735, 110, 240);
    static final ResourceLocation CAPS = new ResourceLocation("evmevel", "core_arm_probe");
    /**
     * Guard flag that keeps enableCaps from registering the class on the event bus more than once,
     * however many times setup runs.
     */
    private static boolean registered;
    static void enableCaps() {
        if (!registered) {
            registered = true;
            MinecraftForge.EVENT_BUS.register(ArmCoreFixture.class);
        }
    }

    /**
     * Turns a failed check into an IllegalStateException whose message names the step, so a test
     * stops at the first setup stage that did not work.
     */
    private static void need(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException("Core arm setup: " + why);
        }
    }

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<TileEntity> event) {
        // Only Core and Part tiles get the probe; every other tile entity is left alone.
        if (event.getObject() instanceof TileEntityConstructor || event.getObject() instanceof TileEntityConstructorPart) {
            event.addCapability(CAPS, new Probe(event.getObject()));
        }
    }

    /**
     * Offers no capability: hasCapability is always false and getCapability always null. Its only
     * effect is the tag returned by serializeNBT; deserializeNBT ignores whatever it is given.
     */
    private static final class Probe implements ICapabilitySerializable<NBTTagCompound> {
        final TileEntity tile;
        Probe(TileEntity tile) {
            this.tile = tile;
        }

        @Override
        public boolean hasCapability(Capability<?> cap, EnumFacing side) {
            return false;
        }

        @Override
        public <T> T getCapability(Capability<T> cap, EnumFacing side) {
            return null;
        }

        @Override
        public NBTTagCompound serializeNBT() {
            NBTTagCompound tag = new NBTTagCompound();
            // The stored int depends only on whether the tile's world is a VehicleWorld, so saved
            // data differs between vehicle and ordinary worlds.
            tag.func_74768_a("Representation", tile.func_145831_w() instanceof VehicleWorld ? 47 : 22);
            tag.func_74773_a("OpaqueInsertedToken", new byte[] {4, -3, 17});
            return tag;
        }

        @Override
        public void deserializeNBT(NBTTagCompound tag) {
        }
    }

    /** Give the test actor a fixed empty hand and acknowledged server inventory. */
    static void emptyHands(EntityPlayerMP actor, GameType mode) {
        // Resets the player's hotbar selection to slot 0 and empties both hands. The two packets
        // that follow send the client the same empty selection, so both sides agree before a test
        // acts.
        actor.func_71033_a(mode);
        actor.field_71075_bZ.field_75101_c = true;
        actor.field_71075_bZ.field_75100_b = true;
        actor.func_71016_p();
        actor.field_71071_by.field_70461_c = 0;
        actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        actor.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
        actor.field_71069_bz.func_75142_b();
        actor.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
        actor.field_71135_a.func_147359_a(new SPacketSetSlot(-2, 0, ItemStack.field_190927_a));
    }

    /**
     * The overloads fill in defaults one at a time: the meridian_drive_core, no inversion, and
     * widthOverride 0, which means the core's own dimensions are used.
     */
    static BlockPos setup(WorldServer world, EntityPlayerMP player, int profile) {
        return setup(world, player, profile, "meridian_drive_core");
    }
    
    static BlockPos setup(WorldServer world, EntityPlayerMP player, int profile, String coreId) {
        return setup(world, player, profile, coreId, false);
    }

    static BlockPos setup(WorldServer world, EntityPlayerMP player, int profile, String coreId, boolean inverted) {
        return setup(world, player, profile, coreId, inverted, 0);
    }
    
    static BlockPos setup(WorldServer world, EntityPlayerMP player, int profile, String coreId, boolean inverted,
            int widthOverride) {
        // Must run before the Core and Part tiles are created, or the attach event will not give
        // them a probe.
        enableCaps();
        // Profile 1 mounts a swing arm on EAST. Profile 0 mounts an extender UP, and any other
        // profile mounts a swing arm UP.
        EnumFacing mount = profile == 1 ? EnumFacing.EAST : EnumFacing.UP;
        GearBlock block = profile == 0 ? GearRegistry.GEAR_EXTENDER : GearRegistry.GEAR_SWING_ARM;
        // Clear the area, leaving a stone floor seven blocks below the root.
        for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-8, -8, -8), ROOT.func_177982_a(8, 8, 8))) {
            world.func_175713_t(at);
            // Only the layer at ROOT's y minus 7 becomes stone; everything else in the cube
            // becomes air. For example, with ROOT at y 110 the floor is at y 103.
            world.func_180501_a(at, at.func_177956_o() == ROOT.func_177956_o() - 7
                    ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
        }

        player.func_71033_a(GameType.CREATIVE);
        player.field_71071_by.field_70461_c = 0;
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        world.func_180501_a(ROOT.func_177972_a(mount.func_176734_d()), Blocks.field_150348_b.func_176223_P(), 2);
        // Two items, one for each section; the loop below places on the stone support first and on
        // ROOT second, so the second section builds on the first.
        player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block, 2));
        // Place both arm sections through the ordinary item-use path.
        for (BlockPos support : new BlockPos[] {ROOT.func_177972_a(mount.func_176734_d()), ROOT})
            need(player.func_184614_ca().func_179546_a(player, world, support, EnumHand.MAIN_HAND,
                    mount, .5F, .5F, .5F) == EnumActionResult.SUCCESS, "ordinary supported arm placement");
        GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
        // The cast assumes the arm tile sits at ROOT; rebuild must return true for the two
        // sections to count as one assembled arm.
        need(arm.rebuild(), "two-section assembly");
        NBTTagCompound settings = arm.settings();
        // Payload rotation is on only for profile 1, and Direction is always reset to 0.
        settings.func_74757_a("RotatePayload", profile == 1);
        settings.func_74768_a("Direction", 0);
        arm.configure(settings);

        // The cast throws if coreId names a block that is not a BlockConstructorCore.
        BlockConstructorCore core = (BlockConstructorCore) Block.field_149771_c.func_82594_a(new ResourceLocation("evmevel", coreId));
        // Contact is two blocks from ROOT along mount; the arm's tip should meet a Part block
        // there.
        BlockPos contact = ROOT.func_177967_a(mount, 2);
        BlockPos owner = profile == 1 ? contact.func_177977_b() : contact.func_177976_e();
        // With widthOverride 0 the core's own size is used. Any other value gives a square
        // footprint: override 5 makes width 5, depth 5 and height ObserverScale.height(design, 5).
        int width = widthOverride == 0 ? core.width : widthOverride;
        int height = widthOverride == 0 ? core.height : ObserverScale.height(core.design, width);
        int depth = widthOverride == 0 ? core.depth : width;
        // Observers are placed so that the contact lies at the middle of the frame.
        if (ObserverScale.observer(core.design) && profile != 1 && centreObservers) {
            CoreLayout centred = new CoreLayout(width, height, depth, EnumFacing.NORTH.func_176745_a(), 0, 0);
            owner = contact.func_177982_a(-centred.x(width / 2, depth / 2), 0, -centred.z(width / 2, depth / 2));
        }
        if (inverted)
            owner = owner.func_177981_b(height - 1);
        // NORTH matches the facing index given to CoreLayout, so the x/z offsets from the layout
        // agree with the Core's orientation.
        world.func_180501_a(owner, core.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, EnumFacing.NORTH), 2);
        TileEntityConstructor tile = (TileEntityConstructor) world.func_175625_s(owner);
        CoreLayout layout = new CoreLayout(width, height, depth, EnumFacing.NORTH.func_176745_a(), 0, 0);
        Block matter = Block.field_149771_c.func_82594_a(new ResourceLocation("evmevel:programmable_block"));
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                for (int z = 0; z < depth; z++) {
                    BlockPos normal = owner.func_177982_a(layout.x(x, z), y, layout.z(x, z));
                    BlockPos at = inverted
                            ? new BlockPos(normal.func_177958_n(), owner.func_177956_o() - y, normal.func_177952_p()) : normal;
                    // Skips the Core's own cell and every cell that layout.frame leaves out of the
                    // frame.
                    if (!at.equals(owner) && layout.frame(x, y, z))
                        world.func_180501_a(at, matter.func_176223_P(), 2);
                }
        // Use Core's ordinary right-click path to form the frame and verify it.
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        // Both conditions must hold: the activation call returns true and the tile then reports
        // itself formed.
        need(core.func_180639_a(world, owner, world.func_180495_p(owner), player, EnumHand.MAIN_HAND,
                EnumFacing.NORTH, .5F, .5F, .5F) && tile.formed(), "ordinary Core frame activation");

        // Observers receive the chip through their saved data, others through the slot.
        if (tile.observer()) {
            // Observers get the chip written into their saved tag under InsertedToken and reloaded
            // from it. The check at 185 then requires that this reload filled slot 0.
            NBTTagCompound legacy = tile.func_189515_b(new NBTTagCompound());
            legacy.func_74782_a("InsertedToken", new ItemStack(ModItems.DATA_CHIP, 1, 0)
                    .func_77955_b(new NBTTagCompound()));
            tile.func_145839_a(legacy);
        } else
            tile.func_70299_a(0, new ItemStack(ModItems.DATA_CHIP, 1, 0));
        need(!tile.func_70301_a(0).func_190926_b(), "real inserted chip");
        // Observers get a configured transmitter route.
        if (tile.observer())
            TransmitterSlots.configure(tile, ChannelList.of(47), 256, false);
        // The arm must touch a Part block, not the Core itself.
        need(world.func_180495_p(contact).func_177230_c() instanceof BlockConstructorPart,
                "arm contacts Part rather than Core");

        // Place a block beside the frame and return its position.
        BlockPos neighbour = (profile == 1 ? owner.func_177970_e(depth) : owner.func_177965_g(width)).func_177984_a();
        world.func_180501_a(neighbour, Blocks.field_150347_e.func_176223_P(), 2);
        return neighbour;
    }

    /**
     * Static and mutable, so it is shared across tests. Setting it false keeps the owner next to
     * the contact for every later setup call until it is reset.
     */
    static boolean centreObservers = true;

    /**
     * Static helpers only; no instances.
     */
    private ArmCoreFixture() {
    }
}
