/*
 * Maps integer GUI IDs to a server-side Container and a client-side screen for the block, tile or
 * held item the request points at, under the Forge IGuiHandler contract. Each public entry point
 * calls a private factory that tests the ID against a chain of if-blocks, and the first branch
 * that returns decides the result. A null result means nothing opens. Every Container made on the
 * server, and the container inside every GuiContainer made on the client, is passed to
 * InlineTransmitters.attach with the player. The two factories test the IDs in nearly the same
 * order with matching tile checks, so a branch added on one side needs its counterpart on the
 * other.
 */
package com.evmevel;

import com.evmevel.blocks.BlockBridgeChair;
import com.evmevel.blocks.BlockConnectedSeat;
import com.evmevel.blocks.BlockDiagonalHalfConsole;
import com.evmevel.blocks.BlockProgrammableBlock;
import com.evmevel.blocks.BlockProgrammableCornerWall;
import com.evmevel.blocks.BlockProgrammableFullInput;
import com.evmevel.blocks.BlockProgrammableHalfConsole;
import com.evmevel.blocks.BlockProgrammableInput;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.blocks.BlockProgrammableStairs;
import com.evmevel.blocks.BlockProgrammableTrigger;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.client.GuiAPU;
import com.evmevel.client.GuiAnimatedScreenSelector;
import com.evmevel.client.GuiAutopilot;
import com.evmevel.client.GuiChipAppliance;
import com.evmevel.client.GuiCockpit;
import com.evmevel.client.GuiConnectedSeat;
import com.evmevel.client.GuiCoupler;
import com.evmevel.client.GuiDuplifier;
import com.evmevel.client.GuiLandingGear;
import com.evmevel.client.GuiLargeCanopy;
import com.evmevel.client.GuiMatterInfuser;
import com.evmevel.client.GuiModularGear;
import com.evmevel.client.GuiModuleRack;
import com.evmevel.client.GuiNavigationTable;
import com.evmevel.client.GuiPilotModes;
import com.evmevel.client.GuiPressurePlate;
import com.evmevel.client.GuiProgrammableArmor;
import com.evmevel.client.GuiProgrammableChair;
import com.evmevel.client.GuiProgrammableGlass;
import com.evmevel.client.GuiProgrammableHalfConsole;
import com.evmevel.client.GuiProgrammableInput;
import com.evmevel.client.GuiProgrammableLight;
import com.evmevel.client.GuiProgrammableSurface;
import com.evmevel.client.GuiProgrammableTrapdoor;
import com.evmevel.client.GuiProgrammableTrigger;
import com.evmevel.client.GuiProgrammableWall;
import com.evmevel.client.GuiRampController;
import com.evmevel.client.GuiRedstoneChannel;
import com.evmevel.client.GuiResourcePort;
import com.evmevel.client.GuiSegmentedDoor;
import com.evmevel.client.GuiSpaceDoor;
import com.evmevel.client.GuiStorageStatus;
import com.evmevel.client.GuiSynthesisTower;
import com.evmevel.client.GuiTokenSlot;
import com.evmevel.client.GuiTrack;
import com.evmevel.client.GuiTransmitterItem;
import com.evmevel.client.GuiTurntable;
import com.evmevel.client.GuiWirelessRedstone;
import com.evmevel.container.ContainerAPU;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.container.ContainerChipAppliance;
import com.evmevel.container.ContainerCockpit;
import com.evmevel.container.ContainerDuplifier;
import com.evmevel.container.ContainerLargeCanopy;
import com.evmevel.container.ContainerMatterInfuser;
import com.evmevel.container.ContainerMaxwellDrive;
import com.evmevel.container.ContainerModularGear;
import com.evmevel.container.ContainerModuleRack;
import com.evmevel.container.ContainerProgrammableArmor;
import com.evmevel.container.ContainerProgrammableChair;
import com.evmevel.container.ContainerProgrammableGlass;
import com.evmevel.container.ContainerProgrammableTrapdoor;
import com.evmevel.container.ContainerRampController;
import com.evmevel.container.ContainerRedstoneChannel;
import com.evmevel.container.ContainerSpaceDoor;
import com.evmevel.container.ContainerStorageStatus;
import com.evmevel.container.ContainerSurface;
import com.evmevel.container.ContainerSynthesisTower;
import com.evmevel.container.ContainerTokenSlot;
import com.evmevel.container.ContainerTransmitterItem;
import com.evmevel.container.ContainerTurntable;
import com.evmevel.container.ContainerWirelessRedstone;
import com.evmevel.copier.CopyControllerContainer;
import com.evmevel.copier.client.GuiCopyController;
import com.evmevel.coupler.ContainerCoupler;
import com.evmevel.gear.ArmCoreUse;
import com.evmevel.gear.ContainerCarriedCore;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.items.ModItems;
import com.evmevel.plate.PlateContainer;
import com.evmevel.plate.PlateTile;
import com.evmevel.ports.ResourcePortContainer;
import com.evmevel.ports.ResourcePortTile;
import com.evmevel.programmer.ProgrammerContainer;
import com.evmevel.programmer.ProgrammerTile;
import com.evmevel.programmer.client.GuiProgrammer;
import com.evmevel.redstone.InlineTransmitters;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.segmented.SegmentedDoorContainer;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.TileEntityAPU;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityChipAppliance;
import com.evmevel.tiles.TileEntityConnectedSeat;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityMatterInfuser;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityProgrammableChair;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.tiles.TileEntityProgrammableStorage;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntityProgrammableTrigger;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.tiles.TileEntitySecuredDisplay;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.tiles.TileEntityWirelessRedstone;
import com.evmevel.vehicle.VehicleService;

import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.gui.inventory.GuiChest;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.network.IGuiHandler;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public class GuiHandler implements IGuiHandler {

    /**
     * Each constant is an ID that the factories below compare against, so only the values matter,
     * not the order of declaration. Values must stay distinct and must avoid 1000 to 2255, which
     * both factories reject early. They must also avoid any ID that ArmCoreUse.gui accepts,
     * because that test runs before the token slot, turntable and later branches and would claim
     * the ID first.
     */
    public static final int GUI_MAXWELL_DRIVE = 34;
    public static final int GUI_APU = 35;
    public static final int GUI_SYNTHESIS_TOWER = 33;
    public static final int GUI_MODULE_RACK = 32;
    public static final int GUI_RESOURCE_PORT = 31;
    public static final int GUI_SEGMENTED_DOOR = 30;
    public static final int GUI_TRANSMITTER_ITEM = 29;
    public static final int GUI_COPY = 26;
    public static final int GUI_SURFACE = 28;

    public static final int GUI_PROGRAMMER = 24;
    public static final int GUI_COUPLER = 25;
    public static final int GUI_PRESSURE_PLATE = 27;

    public static final int GUI_WIRELESS_REDSTONE = 23;
    public static final int GUI_TOKEN_SLOT = 22;
    public static final int GUI_STORAGE_STATUS = 21;
    public static final int GUI_TURNTABLE = 19;
    public static final int GUI_MODULAR_GEAR = 20;
    public static final int GUI_COCKPIT = 18;
    public static final int GUI_MATTER_INFUSER = 17;

    public static final int GUI_PILOT_MODES = 16;
    public static final int GUI_AUTOPILOT = 15;

    public static final int GUI_LARGE_CANOPY = 14;
    public static final int GUI_PROGRAMMABLE_ARMOR = 13;
    /**
     * The two redstone screen IDs select slot 0 and slot 1 in the supportsSlot test. For example,
     * 11 gives slot 0 and 12 gives slot 1.
     */
    public static final int GUI_REDSTONE_SCREEN = 11;
    public static final int GUI_REDSTONE_SCREEN_SECONDARY = 12;
    /**
     * ID 0 is also rewritten to GUI_STORAGE_STATUS when the tile at the position is a
     * TileEntityHexTank, so hex tanks never reach the screen selector branches.
     */
    public static final int GUI_ANIMATED_SCREEN_SELECTOR = 0;
    public static final int GUI_RAMP_CONTROLLER = 1;
    public static final int GUI_REDSTONE_CHANNEL = 2;
    public static final int GUI_SPACE_DOOR = 3;
    public static final int GUI_PROGRAMMABLE_GLASS = 4;
    public static final int GUI_PROGRAMMABLE_LIGHT = 5;
    public static final int GUI_PROGRAMMABLE_CHAIR = 6;
    public static final int GUI_DUPLIFIER = 7;
    public static final int GUI_LANDING_GEAR = 8;
    public static final int GUI_PROGRAMMABLE_TRAPDOOR = 9;
    public static final int GUI_PROGRAMMABLE_STORAGE = 10;

    /**
     * Resolves the tile for a door click. When the block at pos is a BlockVandorDoor whose HALF
     * property is UPPER, pos is moved by func_177977_b before the tile lookup. Any other block is
     * looked up at pos unchanged. The GUI_SPACE_DOOR branches on both sides use this, so a click
     * on either half reaches the same TileEntitySpaceDoor.
     */
    private static TileEntity doorTile(World world, BlockPos pos) {
        IBlockState state = world.func_180495_p(pos);

        // The instanceof test comes first so that HALF is read only from BlockVandorDoor states,
        // the only ones this code expects to carry it.
        if ((state.func_177230_c() instanceof BlockVandorDoor) && state.func_177229_b(BlockVandorDoor.HALF) == BlockDoor.EnumDoorHalf.UPPER) {
            pos = pos.func_177977_b();
        }
        return world.func_175625_s(pos);
    }

    /**
     * Same redirect as doorTile, but for BlockBridgeChair and BlockConnectedSeat. For both block
     * types the boolean BlockBridgeChair.UPPER property is read, so this relies on
     * BlockConnectedSeat states carrying that same property. Both GUI_PROGRAMMABLE_CHAIR branches
     * use it, so clicking the upper part opens the chair tile stored at the other position.
     */
    private static TileEntity chairTile(World world, BlockPos pos) {
        IBlockState state = world.func_180495_p(pos);

        if ((state.func_177230_c() instanceof BlockBridgeChair || state.func_177230_c() instanceof BlockConnectedSeat) && state.func_177229_b(BlockBridgeChair.UPPER)) {
            pos = pos.func_177977_b();
        }
        return world.func_175625_s(pos);
    }

    /**
     * Server-side entry point. It builds the element through createServerGuiElement, then attaches
     * inline transmitters when the result is a Container. Null, meaning no GUI opens, is returned
     * unchanged.
     */
    @Override
    public Object getServerGuiElement(int ID, EntityPlayer player, World world, int x, int y, int z) {
        Object result = createServerGuiElement(ID, player, world, x, y, z);
        // The instanceof test also filters out null, so attach is never called without a
        // container.
        if (result instanceof Container) {
            InlineTransmitters.attach((Container) result, player);
        }
        return result;
    }

    /**
     * Dispatch for the server side: the first branch whose ID test matches and returns wins.
     * Several branches (redstone screens, landing gear, chair, light, glass, trapdoor, door,
     * channel, ramp, selector) don't return when their inner checks fail. They fall through to the
     * final null, because no later test accepts the same ID. ID is reassigned once, for the hex
     * tank redirect.
     */
    private Object createServerGuiElement(int ID, EntityPlayer player, World world, int x, int y, int z) {
        // ContainerMaxwellDrive.resolve does its own lookup from the raw coordinates, and its
        // result, including null, is returned as is.
        if (ID == GUI_MAXWELL_DRIVE) {
            return ContainerMaxwellDrive.resolve(player, world, x, y, z);
        }
        // Both the func_175667_e test on the position and ConfigurationAccess.canEditDialog must
        // pass before the tile is read. The tile must then be a TileEntityAPU, or the result is
        // null.
        if (ID == GUI_APU) {
            BlockPos at = new BlockPos(x, y, z);
            if (!world.func_175667_e(at) || !ConfigurationAccess.canEditDialog(player, world, at)) {
                return null;
            }
            TileEntity raw = world.func_175625_s(at);
            return raw instanceof TileEntityAPU ? new ContainerAPU((TileEntityAPU) raw) : null;
        }

        // Besides the position and permission gates, the TileEntityConstructor must report both
        // builder() and formed(). Otherwise null is returned and no GUI opens. The client branch
        // repeats the same checks so both sides agree.
        if (ID == GUI_SYNTHESIS_TOWER) {
            BlockPos at = new BlockPos(x, y, z);
            if (!world.func_175667_e(at) || !ConfigurationAccess.canEditDialog(player, world, at)) {
                return null;
            }
            TileEntity raw = world.func_175625_s(at);
            return raw instanceof TileEntityConstructor && ((TileEntityConstructor) raw).builder()
                   && ((TileEntityConstructor) raw).formed() ? new ContainerSynthesisTower(player.field_71071_by, (TileEntityConstructor) raw) : null;
        }

        // This branch is gated by canEditDialog alone before the TileEntityModuleRack type test.
        if (ID == GUI_MODULE_RACK) {
            BlockPos at = new BlockPos(x, y, z);
            if (!ConfigurationAccess.canEditDialog(player, world, at)) {
                return null;
            }
            TileEntity raw = world.func_175625_s(at);
            return raw instanceof TileEntityModuleRack ? new ContainerModuleRack((TileEntityModuleRack) raw) : null;
        }

        // The container is built before the permission decision because the player test is
        // func_75145_c on the container itself. When that test rejects the player, the new
        // container is discarded and null returned.
        if (ID == GUI_RESOURCE_PORT) {
            BlockPos at = new BlockPos(x, y, z);
            if (!world.func_175667_e(at)) {
                return null;
            }
            TileEntity raw = world.func_175625_s(at);
            if (!(raw instanceof ResourcePortTile)) {
                return null;
            }
            ResourcePortContainer c = new ResourcePortContainer((ResourcePortTile) raw);
            return c.func_75145_c(player) ? c : null;
        }

        // Same build-then-test pattern as the resource port, without the position check first.
        if (ID == GUI_SEGMENTED_DOOR) {
            TileEntity raw = world.func_175625_s(new BlockPos(x, y, z));
            if (!(raw instanceof SegmentedDoorTile)) {
                return null;
            }
            SegmentedDoorContainer c = new SegmentedDoorContainer((SegmentedDoorTile) raw);
            return c.func_75145_c(player) ? c : null;
        }

        // y and z are not used here. The container is kept only when its func_75145_c accepts the
        // player. For example, x = 1 opens the off hand's transmitter item.
        if (ID == GUI_TRANSMITTER_ITEM) {
            // x carries the hand: 0 is the main hand, anything else the off hand
            ContainerTransmitterItem c = new ContainerTransmitterItem(player, x == 0 ? EnumHand.MAIN_HAND : EnumHand.OFF_HAND);
            return c.func_75145_c(player) ? c : null;
        }

        // No GUI is opened for IDs in this range
        if (ID >= 1000 && ID < 2256) {
            // The range is 1000 inclusive to 2256 exclusive. So ID 1000 and ID 2255 return null
            // here, while 2256 goes on to the tests below.
            return null;
        }

        // CopyControllerContainer.resolve does the lookup and checks from the raw coordinates, and
        // null passes straight through.
        if (ID == GUI_COPY) {
            return CopyControllerContainer.resolve(player, world, x, y, z);
        }

        // The tile must be a TileEntityTurntableSurface, and the container must accept the player
        // through func_75145_c.
        if (ID == GUI_SURFACE) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            if (!(tile instanceof TileEntityTurntableSurface)) {
                return null;
            }
            ContainerSurface container = new ContainerSurface((TileEntityTurntableSurface) tile);
            return container.func_75145_c(player) ? container : null;
        }

        // ProgrammerTile.usable(player) is checked before anything is built. The container gets
        // the player's inventory from field_71071_by together with the tile.
        if (ID == GUI_PROGRAMMER) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            return tile instanceof ProgrammerTile && ((ProgrammerTile) tile).usable(player)
                   ? new ProgrammerContainer(player.field_71071_by, (ProgrammerTile) tile) : null;
        }

        // Same build-then-test pattern as the surface branch, for a PlateTile.
        if (ID == GUI_PRESSURE_PLATE) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            if (!(tile instanceof PlateTile)) {
                return null;
            }
            PlateContainer container = new PlateContainer((PlateTile) tile);
            return container.func_75145_c(player) ? container : null;
        }

        // ContainerCoupler.resolve does its own lookup. A null result stays null.
        if (ID == GUI_COUPLER) {
            return ContainerCoupler.resolve(player, world, x, y, z);
        }

        // Hex tanks opened with the screen selector ID show their storage status instead
        if (ID == GUI_ANIMATED_SCREEN_SELECTOR && world.func_175625_s(new BlockPos(x, y, z)) instanceof TileEntityHexTank) {
            // Rewriting ID here means the later GUI_ANIMATED_SCREEN_SELECTOR branch never sees hex
            // tanks. For example, ID 0 on a TileEntityHexTank becomes 21 and is handled by the
            // storage status branch just below.
            ID = GUI_STORAGE_STATUS;
        }
        // A TileEntityBattery is cast to ResourcePortTile, which requires every battery tile to be
        // a ResourcePortTile. It is kept only when func_75145_c accepts the player. A hex tank
        // gets a ContainerStorageStatus without that test. Any other tile gives null.
        if (ID == GUI_STORAGE_STATUS) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            if (tile instanceof TileEntityBattery) {
                ResourcePortContainer container = new ResourcePortContainer((ResourcePortTile) tile);
                return container.func_75145_c(player) ? container : null;
            }
            return tile instanceof TileEntityHexTank ? new ContainerStorageStatus(tile) : null;
        }

        // The tile must be a TileEntityWirelessRedstone and its usable(player) must pass.
        if (ID == GUI_WIRELESS_REDSTONE) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            return tile instanceof TileEntityWirelessRedstone && ((TileEntityWirelessRedstone) tile).usable(player)
                   ? new ContainerWirelessRedstone((TileEntityWirelessRedstone) tile) : null;
        }

        // This runs after every fixed ID above it, so it only sees IDs those branches didn't
        // claim. The ID itself is passed on so ContainerCarriedCore.resolve can tell requests
        // apart.
        if (ArmCoreUse.gui(ID)) {
            return ContainerCarriedCore.resolve(player, world, ID, x, y, z);
        }

        // A TileEntityChipAppliance is tried first and a TileEntityTokenSlot second. Each must
        // pass its own func_70300_a(player). The branch always returns, so GUI_TOKEN_SLOT never
        // reaches later tests, and any other tile gives null.
        if (ID == GUI_TOKEN_SLOT) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            if (tile instanceof TileEntityChipAppliance && ((TileEntityChipAppliance) tile).func_70300_a(player)) {
                return new ContainerChipAppliance(player.field_71071_by, (TileEntityChipAppliance) tile);
            }
            if (tile instanceof TileEntityTokenSlot && ((TileEntityTokenSlot) tile).func_70300_a(player)) {
                ContainerTokenSlot container = new ContainerTokenSlot(player.field_71071_by, (TileEntityTokenSlot) tile);
                return container;
            }
            return null;
        }

        // ContainerTurntable.resolve does the lookup, and null passes through.
        if (ID == GUI_TURNTABLE) {
            return ContainerTurntable.resolve(player, world, x, y, z);
        }

        // ContainerModularGear.resolve does the lookup. The client later picks between two screens
        // for the same container.
        if (ID == GUI_MODULAR_GEAR) {
            return ContainerModularGear.resolve(player, world, x, y, z);
        }

        // ContainerCockpit.resolve does the lookup, and null passes through.
        if (ID == GUI_COCKPIT) {
            return ContainerCockpit.resolve(player, world, x, y, z);
        }

        // Only the tile type is checked here, with no permission test. The container takes the
        // player's inventory and the tile.
        if (ID == GUI_MATTER_INFUSER) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            return tile instanceof TileEntityMatterInfuser ? new ContainerMatterInfuser(
                player.field_71071_by,
                (TileEntityMatterInfuser) tile
            ) : null;
        }

        // The tile type and canEditDialog must both pass. The server side uses a
        // ContainerRedstoneChannel over the tile, while the client shows GuiPilotModes.
        if (ID == GUI_PILOT_MODES) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            return tile instanceof TileEntityVehicleController
                   && ConfigurationAccess.canEditDialog(player, world, new BlockPos(x, y, z))
                   ? new ContainerRedstoneChannel((TileEntityPilotSeat) tile) : null;
        }

        // Same gates as pilot modes. The server again builds a ContainerRedstoneChannel, and the
        // client shows GuiAutopilot.
        if (ID == GUI_AUTOPILOT) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            return tile instanceof TileEntityAutopilot
                   && ConfigurationAccess.canEditDialog(player, world, new BlockPos(x, y, z))
                   ? new ContainerRedstoneChannel((TileEntityAutopilot) tile) : null;
        }

        // TileEntityCanopy.at does the lookup and may return null, which short-circuits before
        // owner().configurable() is read. That must be true for the container to be built.
        if (ID == GUI_LARGE_CANOPY) {
            TileEntityCanopy tile = TileEntityCanopy.at(world, new BlockPos(x, y, z));
            return tile != null && tile.owner().configurable() ? new ContainerLargeCanopy(tile) : null;
        }

        // resolve may return null. The || short-circuits on null so func_75145_c is only called on
        // a real container.
        if (ID == GUI_PROGRAMMABLE_ARMOR) {
            ContainerProgrammableArmor armor = ContainerProgrammableArmor.resolve(player, world, x, y, z);
            return armor == null || !armor.func_75145_c(player) ? null : armor;
        }

        // canConfigure(player) gates both screen IDs. The tile's func_145838_q() value and the
        // slot number go to supportsSlot. For example, ID 12 on a selector that supports slot 1
        // opens a ContainerAnimatedScreenSelector. If either test fails, control falls through to
        // the final null.
        if ((ID == GUI_REDSTONE_SCREEN || ID == GUI_REDSTONE_SCREEN_SECONDARY)
            && ConfigurationAccess.canConfigure(player)) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            int slot = ID == GUI_REDSTONE_SCREEN ? 0 : 1;
            if (tile instanceof TileEntityAnimatedScreenSelector
                && RedstoneScreenInteractions.supportsSlot(tile.func_145838_q(), slot)) {
                return new ContainerAnimatedScreenSelector(
                    player.field_71071_by,
                    (TileEntityAnimatedScreenSelector) tile
                );
            }
        }

        // The vanilla ContainerChest is built over the tile as its inventory, and only after the
        // tile's func_70300_a accepts the player. Otherwise the branch returns null.
        if (ID == GUI_PROGRAMMABLE_STORAGE) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            if (tile instanceof TileEntityProgrammableStorage
                && ((TileEntityProgrammableStorage) tile).func_70300_a(player)) {
                return new ContainerChest(
                    player.field_71071_by,
                    (TileEntityProgrammableStorage) tile,
                    player
                );
            }
            return null;
        }

        // The coordinates are ignored. The request is honoured only while the item in the stack
        // from func_184614_ca is ModItems.DUPLIFIER, and the container only takes the player's
        // inventory.
        if (ID == GUI_DUPLIFIER && player.func_184614_ca().func_77973_b() == ModItems.DUPLIFIER) {
            return new ContainerDuplifier(player.field_71071_by);
        }

        // Both canConfigure(player) and isRoot() on the tile are required. Landing gear shares the
        // ContainerRedstoneChannel type on the server, and the client shows GuiLandingGear.
        if (ID == GUI_LANDING_GEAR && ConfigurationAccess.canConfigure(player)) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            if (tile instanceof TileEntityLandingGear && ((TileEntityLandingGear) tile).isRoot()) {
                return new ContainerRedstoneChannel((TileEntityLandingGear) tile);
            }
        }

        // Goes through chairTile so a click on the upper part finds the chair's tile. The client
        // tests TileEntityConnectedSeat before TileEntityProgrammableChair, but this server branch
        // only tests the latter.
        if (ID == GUI_PROGRAMMABLE_CHAIR) {
            TileEntity tile = chairTile(world, new BlockPos(x, y, z));
            if (tile instanceof TileEntityProgrammableChair) {
                return new ContainerProgrammableChair((TileEntityProgrammableChair) tile);
            }
        }

        // Programmable lights use the same ContainerAnimatedScreenSelector type as screen
        // selectors, built with the player's inventory.
        if (ID == GUI_PROGRAMMABLE_LIGHT) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            if (tile instanceof TileEntityProgrammableLight) {
                return new ContainerAnimatedScreenSelector(
                    player.field_71071_by,
                    (TileEntityProgrammableLight) tile
                );
            }
        }

        // Only the tile type is checked before building the ContainerProgrammableGlass.
        if (ID == GUI_PROGRAMMABLE_GLASS) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            if (tile instanceof TileEntityProgrammableGlass) {
                return new ContainerProgrammableGlass((TileEntityProgrammableGlass) tile);
            }
        }

        // Both canConfigure(player) and the trapdoor tile's usable(player) must pass.
        if (ID == GUI_PROGRAMMABLE_TRAPDOOR && ConfigurationAccess.canConfigure(player)) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            if (tile instanceof TileEntityProgrammableTrapdoor
                && ((TileEntityProgrammableTrapdoor) tile).usable(player)) {
                return new ContainerProgrammableTrapdoor(
                    (TileEntityProgrammableTrapdoor) tile
                );
            }
        }

        // Goes through doorTile so the upper half of a BlockVandorDoor resolves to the
        // TileEntitySpaceDoor at the other position.
        if (ID == GUI_SPACE_DOOR) {
            TileEntity tile = doorTile(world, new BlockPos(x, y, z));
            if (tile instanceof TileEntitySpaceDoor) {
                return new ContainerSpaceDoor((TileEntitySpaceDoor) tile);
            }
        }

        // A TileEntityPilotSeat is tested first. Instead of opening a GUI, it calls
        // VehicleService.previewAssembly with the player cast to EntityPlayerMP and returns null.
        // The client branch also returns null for it, so no screen opens. If a pilot seat were
        // also a RedstoneChannelMember, this order keeps it on the preview path.
        if (ID == GUI_REDSTONE_CHANNEL) {
            TileEntity te = world.func_175625_s(new BlockPos(x, y, z));
            if (te instanceof TileEntityPilotSeat) {
                VehicleService.previewAssembly(
                    (EntityPlayerMP) player,
                    new BlockPos(x, y, z)
                );
                return null;
            }
            if (te instanceof RedstoneChannelMember) {
                return new ContainerRedstoneChannel((RedstoneChannelMember) te);
            }
        }

        // After canEditDialog passes, authorizeInteraction(player) is called on the tile before
        // the container is returned. The client branch does not make that call.
        if (ID == GUI_RAMP_CONTROLLER) {
            TileEntity te = world.func_175625_s(new BlockPos(x, y, z));
            if (te instanceof TileEntityRampController && ConfigurationAccess.canEditDialog(player, world, new BlockPos(x, y, z))) {
                ((TileEntityRampController) te).authorizeInteraction(player);
                return new ContainerRampController((TileEntityRampController) te);
            }
        }

        // A TileEntityProgrammableStorage here needs canConfigure(player), otherwise null. Every
        // TileEntityAnimatedScreenSelector gets the same container type on the server, while the
        // client chooses among several screens by block type.
        if (ID == GUI_ANIMATED_SCREEN_SELECTOR) {
            TileEntity te = world.func_175625_s(new BlockPos(x, y, z));
            if (te instanceof TileEntityProgrammableStorage && !ConfigurationAccess.canConfigure(player)) {
                return null;
            }
            if (te instanceof TileEntityAnimatedScreenSelector) {
                return new ContainerAnimatedScreenSelector(
                    player.field_71071_by,
                    (TileEntityAnimatedScreenSelector) te
                );
            }
        }

        // Reached by unknown IDs and by branches whose inner checks failed without returning.
        return null;
    }

    /**
     * Client-side entry point. A GuiContainer result has the container held in its field_147002_h
     * attached to inline transmitters. The redstone screen branch calls this method again with ID
     * 0, so on that path attach is reached twice with the same container, once in the inner call
     * and once here.
     */
    @Override
    public Object getClientGuiElement(int ID, EntityPlayer player, World world, int x, int y, int z) {
        Object result = createClientGuiElement(ID, player, world, x, y, z);
        if (result instanceof GuiContainer) {
            InlineTransmitters.attach(((GuiContainer) result).field_147002_h, player);
        }
        return result;
    }

    @SideOnly(Side.CLIENT)
    private Object createClientGuiElement(int ID, EntityPlayer player, World world, int x, int y, int z) {
        // The client checks only the position with func_175667_e. The canEditDialog gate is
        // applied in the server branch.
        if (ID == GUI_APU) {
            BlockPos at = new BlockPos(x, y, z);
            if (!world.func_175667_e(at)) {
                return null;
            }
            TileEntity raw = world.func_175625_s(at);
            return raw instanceof TileEntityAPU ? new GuiAPU(new ContainerAPU((TileEntityAPU) raw)) : null;
        }

        // The same ContainerMaxwellDrive.resolve is used as on the server, and a non-null
        // container is wrapped in GuiNavigationTable.
        if (ID == GUI_MAXWELL_DRIVE) {
            ContainerMaxwellDrive container = ContainerMaxwellDrive.resolve(player, world, x, y, z);
            return container == null ? null : new GuiNavigationTable(container);
        }

        // The same position, permission, builder() and formed() checks as the server.
        // GuiSynthesisTower takes the inventory and tile directly.
        if (ID == GUI_SYNTHESIS_TOWER) {
            BlockPos at = new BlockPos(x, y, z);
            if (!world.func_175667_e(at) || !ConfigurationAccess.canEditDialog(player, world, at)) {
                return null;
            }
            TileEntity raw = world.func_175625_s(at);
            return raw instanceof TileEntityConstructor && ((TileEntityConstructor) raw).builder()
                   && ((TileEntityConstructor) raw).formed() ? new GuiSynthesisTower(player.field_71071_by, (TileEntityConstructor) raw) : null;
        }

        // GuiModuleRack is built from the tile itself after the canEditDialog gate.
        if (ID == GUI_MODULE_RACK) {
            BlockPos at = new BlockPos(x, y, z);
            if (!ConfigurationAccess.canEditDialog(player, world, at)) {
                return null;
            }
            TileEntity raw = world.func_175625_s(at);
            return raw instanceof TileEntityModuleRack ? new GuiModuleRack((TileEntityModuleRack) raw) : null;
        }

        // A GuiResourcePort wraps a new ResourcePortContainer without the func_75145_c test used
        // on the server.
        if (ID == GUI_RESOURCE_PORT) {
            BlockPos at = new BlockPos(x, y, z);
            if (!world.func_175667_e(at)) {
                return null;
            }
            TileEntity raw = world.func_175625_s(at);
            return raw instanceof ResourcePortTile ? new GuiResourcePort(new ResourcePortContainer((ResourcePortTile) raw)) : null;
        }

        // A GuiSegmentedDoor wraps a new container when the tile is a SegmentedDoorTile.
        if (ID == GUI_SEGMENTED_DOOR) {
            TileEntity raw = world.func_175625_s(new BlockPos(x, y, z));
            return raw instanceof SegmentedDoorTile ? new GuiSegmentedDoor(new SegmentedDoorContainer((SegmentedDoorTile) raw)) : null;
        }

        // The screen is built without the func_75145_c test that the server branch applies.
        if (ID == GUI_TRANSMITTER_ITEM) {
            // x carries the hand: 0 is the main hand, anything else the off hand
            return new GuiTransmitterItem(new ContainerTransmitterItem(player, x == 0 ? EnumHand.MAIN_HAND : EnumHand.OFF_HAND));
        }

        // No GUI is opened for IDs in this range
        if (ID >= 1000 && ID < 2256) {
            // The same bounds as the server side, so both sides open nothing for IDs 1000 through
            // 2255.
            return null;
        }

        // A non-null resolved container is wrapped in GuiCopyController.
        if (ID == GUI_COPY) {
            CopyControllerContainer container = CopyControllerContainer.resolve(player, world, x, y, z);
            return container == null ? null : new GuiCopyController(container);
        }

        // GuiProgrammableSurface wraps a new ContainerSurface when the tile type matches.
        if (ID == GUI_SURFACE) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            return tile instanceof TileEntityTurntableSurface
                   ? new GuiProgrammableSurface(new ContainerSurface((TileEntityTurntableSurface) tile)) : null;
        }

        // The client builds GuiProgrammer from the tile type alone. The usable(player) test is
        // applied on the server.
        if (ID == GUI_PROGRAMMER) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            return tile instanceof ProgrammerTile ? new GuiProgrammer(new ProgrammerContainer(player.field_71071_by, (ProgrammerTile) tile)) : null;
        }

        // GuiPressurePlate wraps a new PlateContainer when the tile is a PlateTile.
        if (ID == GUI_PRESSURE_PLATE) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            return tile instanceof PlateTile ? new GuiPressurePlate(new PlateContainer((PlateTile) tile)) : null;
        }

        // A non-null resolved coupler container is wrapped in GuiCoupler.
        if (ID == GUI_COUPLER) {
            ContainerCoupler container = ContainerCoupler.resolve(player, world, x, y, z);
            return container == null ? null : new GuiCoupler(container);
        }

        // Hex tanks opened with the screen selector ID show their storage status instead
        if (ID == GUI_ANIMATED_SCREEN_SELECTOR && world.func_175625_s(new BlockPos(x, y, z)) instanceof TileEntityHexTank) {
            // Mirrors the server redirect: ID 0 on a TileEntityHexTank becomes GUI_STORAGE_STATUS
            // before the status branch below.
            ID = GUI_STORAGE_STATUS;
        }
        // Nested choice: a TileEntityBattery gets GuiResourcePort over a ResourcePortContainer, a
        // TileEntityHexTank gets GuiStorageStatus, and anything else gives null.
        if (ID == GUI_STORAGE_STATUS) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            return tile instanceof TileEntityBattery ? new GuiResourcePort(new ResourcePortContainer((ResourcePortTile) tile)) : tile instanceof TileEntityHexTank
                   ? new GuiStorageStatus(new ContainerStorageStatus(tile)) : null;
        }

        // Same tile type and usable(player) checks as the server branch.
        if (ID == GUI_WIRELESS_REDSTONE) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            return tile instanceof TileEntityWirelessRedstone && ((TileEntityWirelessRedstone) tile).usable(player)
                   ? new GuiWirelessRedstone(new ContainerWirelessRedstone((TileEntityWirelessRedstone) tile)) : null;
        }

        // Carried-core containers are shown with GuiNavigationTable, the same screen used for the
        // Maxwell drive and secured displays.
        if (ArmCoreUse.gui(ID)) {
            ContainerCarriedCore container = ContainerCarriedCore.resolve(player, world, ID, x, y, z);
            return container == null ? null : new GuiNavigationTable(container);
        }

        // The same two tile types and func_70300_a checks as the server, in the same order, so
        // both sides pick the same container.
        if (ID == GUI_TOKEN_SLOT) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            if (tile instanceof TileEntityChipAppliance
                && ((TileEntityChipAppliance) tile).func_70300_a(player)) {
                return new GuiChipAppliance(new ContainerChipAppliance(
                    player.field_71071_by,
                    (TileEntityChipAppliance) tile
                ));
            }
            if (tile instanceof TileEntityTokenSlot
                && ((TileEntityTokenSlot) tile).func_70300_a(player)) {
                ContainerTokenSlot container = new ContainerTokenSlot(
                    player.field_71071_by,
                    (TileEntityTokenSlot) tile
                );
                // A TileEntitySecuredDisplay gets GuiNavigationTable over the same
                // ContainerTokenSlot, and any other token slot gets GuiTokenSlot.
                return tile instanceof TileEntitySecuredDisplay
                       ? new GuiNavigationTable(container) : new GuiTokenSlot(container);
            }
            return null;
        }

        // A non-null resolved container is wrapped in GuiTurntable.
        if (ID == GUI_TURNTABLE) {
            ContainerTurntable container = ContainerTurntable.resolve(player, world, x, y, z);
            return container == null ? null : new GuiTurntable(container);
        }

        // One container type backs two screens: when the container's track field is set it shows
        // GuiTrack, otherwise GuiModularGear.
        if (ID == GUI_MODULAR_GEAR) {
            ContainerModularGear container = ContainerModularGear.resolve(player, world, x, y, z);
            return container == null ? null : container.track != null ? new GuiTrack(container) : new GuiModularGear(container);
        }

        // A non-null resolved container is wrapped in GuiCockpit.
        if (ID == GUI_COCKPIT) {
            ContainerCockpit container = ContainerCockpit.resolve(player, world, x, y, z);
            return container == null ? null : new GuiCockpit(container);
        }

        // GuiMatterInfuser takes the inventory and tile directly, with the same type-only check as
        // the server.
        if (ID == GUI_MATTER_INFUSER) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            return tile instanceof TileEntityMatterInfuser ? new GuiMatterInfuser(
                player.field_71071_by,
                (TileEntityMatterInfuser) tile
            ) : null;
        }

        // The same type and canEditDialog gates as the server. GuiPilotModes is built from the
        // tile cast to TileEntityPilotSeat.
        if (ID == GUI_PILOT_MODES) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            return tile instanceof TileEntityVehicleController
                   && ConfigurationAccess.canEditDialog(player, world, new BlockPos(x, y, z))
                   ? new GuiPilotModes((TileEntityPilotSeat) tile) : null;
        }

        // The same gates as the server. GuiAutopilot is built from the tile directly.
        if (ID == GUI_AUTOPILOT) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            return tile instanceof TileEntityAutopilot
                   && ConfigurationAccess.canEditDialog(player, world, new BlockPos(x, y, z))
                   ? new GuiAutopilot((TileEntityAutopilot) tile) : null;
        }

        // The same null and owner().configurable() checks as the server, then GuiLargeCanopy over
        // the tile.
        if (ID == GUI_LARGE_CANOPY) {
            TileEntityCanopy tile = TileEntityCanopy.at(world, new BlockPos(x, y, z));
            return tile != null && tile.owner().configurable() ? new GuiLargeCanopy(tile) : null;
        }

        // The same null short-circuit and func_75145_c test as the server before
        // GuiProgrammableArmor is built.
        if (ID == GUI_PROGRAMMABLE_ARMOR) {
            ContainerProgrammableArmor armor = ContainerProgrammableArmor.resolve(
                player,
                world,
                x,
                y,
                z
            );
            return armor == null || !armor.func_75145_c(player)
                   ? null : new GuiProgrammableArmor(armor);
        }

        // After the same canConfigure and supportsSlot checks as the server, the method re-enters
        // with GUI_ANIMATED_SCREEN_SELECTOR, so the block-type screen choice at the end of this
        // method decides the screen. For example, ID 11 gives slot 0 and then ID 0. The recursion
        // stops after one level because ID 0 never matches this test.
        if ((ID == GUI_REDSTONE_SCREEN || ID == GUI_REDSTONE_SCREEN_SECONDARY)
            && ConfigurationAccess.canConfigure(player)) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            int slot = ID == GUI_REDSTONE_SCREEN ? 0 : 1;
            if (tile instanceof TileEntityAnimatedScreenSelector
                && RedstoneScreenInteractions.supportsSlot(
                tile.func_145838_q(),
                slot
            )) {
                return getClientGuiElement(
                    GUI_ANIMATED_SCREEN_SELECTOR,
                    player,
                    world,
                    x,
                    y,
                    z
                );
            }
        }

        // The vanilla GuiChest over the tile's inventory opens after func_70300_a accepts the
        // player, matching the server's ContainerChest.
        if (ID == GUI_PROGRAMMABLE_STORAGE) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            if (tile instanceof TileEntityProgrammableStorage
                && ((TileEntityProgrammableStorage) tile).func_70300_a(player)) {
                return new GuiChest(
                    player.field_71071_by,
                    (TileEntityProgrammableStorage) tile
                );
            }
            return null;
        }

        // The same held-item test as the server, so both sides agree on whether the duplifier
        // opens.
        if (ID == GUI_DUPLIFIER && player.func_184614_ca().func_77973_b() == ModItems.DUPLIFIER) {
            return new GuiDuplifier(player.field_71071_by);
        }

        // The same canConfigure and isRoot() gates as the server.
        if (ID == GUI_LANDING_GEAR && ConfigurationAccess.canConfigure(player)) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            if (tile instanceof TileEntityLandingGear && ((TileEntityLandingGear) tile).isRoot()) {
                return new GuiLandingGear((TileEntityLandingGear) tile);
            }
        }

        // A TileEntityConnectedSeat is tried before TileEntityProgrammableChair, so a tile
        // matching both gets GuiConnectedSeat.
        if (ID == GUI_PROGRAMMABLE_CHAIR) {
            TileEntity tile = chairTile(world, new BlockPos(x, y, z));
            if (tile instanceof TileEntityConnectedSeat) {
                return new GuiConnectedSeat((TileEntityConnectedSeat) tile);
            }
            if (tile instanceof TileEntityProgrammableChair) {
                return new GuiProgrammableChair(
                    (TileEntityProgrammableChair) tile
                );
            }
        }

        // GuiProgrammableLight takes the inventory and tile, matching the server's
        // ContainerAnimatedScreenSelector for lights.
        if (ID == GUI_PROGRAMMABLE_LIGHT) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            if (tile instanceof TileEntityProgrammableLight) {
                return new GuiProgrammableLight(
                    player.field_71071_by,
                    (TileEntityProgrammableLight) tile
                );
            }
        }

        // Only the tile type is checked, as on the server.
        if (ID == GUI_PROGRAMMABLE_GLASS) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            if (tile instanceof TileEntityProgrammableGlass) {
                return new GuiProgrammableGlass(
                    (TileEntityProgrammableGlass) tile
                );
            }
        }

        // The same canConfigure and usable(player) gates as the server.
        if (ID == GUI_PROGRAMMABLE_TRAPDOOR && ConfigurationAccess.canConfigure(player)) {
            TileEntity tile = world.func_175625_s(new BlockPos(x, y, z));
            if (tile instanceof TileEntityProgrammableTrapdoor
                && ((TileEntityProgrammableTrapdoor) tile).usable(player)) {
                return new GuiProgrammableTrapdoor(
                    (TileEntityProgrammableTrapdoor) tile
                );
            }
        }

        // Goes through doorTile as on the server.
        if (ID == GUI_SPACE_DOOR) {
            TileEntity tile = doorTile(world, new BlockPos(x, y, z));
            if (tile instanceof TileEntitySpaceDoor) {
                return new GuiSpaceDoor((TileEntitySpaceDoor) tile);
            }
        }

        // A pilot seat gives null here, matching the server, which starts the assembly preview
        // instead of opening a container.
        if (ID == GUI_REDSTONE_CHANNEL) {
            TileEntity te = world.func_175625_s(new BlockPos(x, y, z));
            if (te instanceof TileEntityPilotSeat) {
                return null;
            }
            if (te instanceof RedstoneChannelMember) {
                return new GuiRedstoneChannel((RedstoneChannelMember) te);
            }
        }

        // The same canEditDialog gate as the server, without the authorizeInteraction call.
        if (ID == GUI_RAMP_CONTROLLER) {
            TileEntity te = world.func_175625_s(new BlockPos(x, y, z));
            if (te instanceof TileEntityRampController && ConfigurationAccess.canEditDialog(player, world, new BlockPos(x, y, z))) {
                return new GuiRampController((TileEntityRampController) te);
            }
        }

        // The screen is chosen from the block at the position, and the block state is re-read for
        // each test. The first matching test in the order below decides, and a selector tile on
        // any other block falls back to GuiAnimatedScreenSelector.
        if (ID == GUI_ANIMATED_SCREEN_SELECTOR) {
            TileEntity te = world.func_175625_s(new BlockPos(x, y, z));
            if (te instanceof TileEntityProgrammableStorage && !ConfigurationAccess.canConfigure(player)) {
                return null;
            }
            if (te instanceof TileEntityAnimatedScreenSelector) {

                // The trigger test runs first. Its cast requires a BlockProgrammableTrigger to
                // hold a TileEntityProgrammableTrigger.
                if (world.func_180495_p(new BlockPos(x, y, z)).func_177230_c() instanceof BlockProgrammableTrigger) {
                    return new GuiProgrammableTrigger(player.field_71071_by, (TileEntityProgrammableTrigger) te);
                }

                // Walls, full blocks, slabs, stairs, corner walls and hex tank tiles all share
                // GuiProgrammableWall.
                if (world.func_180495_p(new BlockPos(x, y, z)).func_177230_c() instanceof BlockProgrammableWall || world.func_180495_p(new BlockPos(x, y, z)).func_177230_c() instanceof BlockProgrammableBlock || world.func_180495_p(new BlockPos(x, y, z)).func_177230_c() instanceof BlockProgrammableSlab || world.func_180495_p(new BlockPos(x, y, z)).func_177230_c() instanceof BlockProgrammableStairs || te instanceof TileEntityHexTank || world.func_180495_p(new BlockPos(x, y, z)).func_177230_c() instanceof BlockProgrammableCornerWall) {
                    return new GuiProgrammableWall(player.field_71071_by, (TileEntityAnimatedScreenSelector) te);
                }

                // This is tested before the BlockProgrammableInput check below, so a block
                // matching both gets this screen rather than GuiProgrammableInput.
                if (world.func_180495_p(new BlockPos(x, y, z)).func_177230_c() instanceof BlockProgrammableFullInput) {
                    return new GuiAnimatedScreenSelector(player.field_71071_by, (TileEntityAnimatedScreenSelector) te);
                }

                // Input blocks and diagonal half consoles share GuiProgrammableInput.
                if (world.func_180495_p(new BlockPos(x, y, z)).func_177230_c() instanceof BlockProgrammableInput || world.func_180495_p(new BlockPos(x, y, z)).func_177230_c() instanceof BlockDiagonalHalfConsole) {
                    return new GuiProgrammableInput(player.field_71071_by, (TileEntityAnimatedScreenSelector) te);
                }

                // Half consoles get their own screen, but only if none of the earlier block tests
                // matched.
                if (world.func_180495_p(new BlockPos(x, y, z)).func_177230_c() instanceof BlockProgrammableHalfConsole) {
                    return new GuiProgrammableHalfConsole(player.field_71071_by, (TileEntityAnimatedScreenSelector) te);
                }

                // The default for a selector tile on any block not listed above.
                return new GuiAnimatedScreenSelector(player.field_71071_by, (TileEntityAnimatedScreenSelector) te);
            }
        }

        // Reached by unknown IDs and by branches whose checks failed without returning.
        return null;
    }
}
