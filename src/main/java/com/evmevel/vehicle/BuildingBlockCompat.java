/*
 * Decides which third-party building, furniture and screen blocks a vehicle may carry, and adjusts
 * their block states and tile NBT when a vehicle structure is turned or rebuilt. The three static
 * class-name sets drive every decision: supported filters captured cells against them, rotate
 * chooses property-aware turning for listed blocks, and furniture tests tiles. rotateTile and
 * canonical edit tile NBT in place, passing it through other compat helpers first, and createTile
 * rebuilds tiles in the destination world. required grows one position into the group of positions
 * that must be captured together, throwing IllegalArgumentException with a player-facing message
 * when a paired assembly or joined screen rectangle is incomplete or inconsistent. The sets are
 * only read here, never changed.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.tiles.FrameAppearance;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Closed support list, rotation handling and required-set rules for third-party building and furniture blocks. */
public final class BuildingBlockCompat {
    /**
     * Block classes accepted only when the cell has no tile and no saved tile data. Membership is
     * tested with the exact runtime class name, so an unlisted subclass of a listed block is
     * refused. rotate also uses this set to select its property-by-property turning.
     */
    private static final Set<String> BUILDING = new HashSet<>(Arrays.asList(
            "cofh.thermalfoundation.block.BlockGlass", "cofh.thermalfoundation.block.BlockGlassAlloy", "cofh.thermalfoundation.block.BlockOre",
            "cofh.thermalfoundation.block.BlockOreFluid", "cofh.thermalfoundation.block.BlockRockwool", "cofh.thermalfoundation.block.BlockStorage",
            "cofh.thermalfoundation.block.BlockStorageAlloy", "cofh.thermalfoundation.block.BlockStorageResource",
            "micdoodle8.mods.galacticraft.core.blocks.BlockBasic", "micdoodle8.mods.galacticraft.core.blocks.BlockBasicMoon",
            "micdoodle8.mods.galacticraft.core.blocks.BlockCheese", "micdoodle8.mods.galacticraft.core.blocks.BlockConcealedRedstone",
            "micdoodle8.mods.galacticraft.core.blocks.BlockConcealedRepeater", "micdoodle8.mods.galacticraft.core.blocks.BlockDoubleSlabGC",
            "micdoodle8.mods.galacticraft.core.blocks.BlockGlowstoneTorch", "micdoodle8.mods.galacticraft.core.blocks.BlockGrating",
            "micdoodle8.mods.galacticraft.core.blocks.BlockSlabGC", "micdoodle8.mods.galacticraft.core.blocks.BlockSpaceGlass",
            "micdoodle8.mods.galacticraft.core.blocks.BlockStairsGC", "micdoodle8.mods.galacticraft.core.blocks.BlockUnlitTorch",
            "micdoodle8.mods.galacticraft.core.blocks.BlockWallGC", "micdoodle8.mods.galacticraft.planets.asteroids.blocks.BlockBasicAsteroids",
            "micdoodle8.mods.galacticraft.planets.asteroids.blocks.BlockIceAsteroids", "micdoodle8.mods.galacticraft.planets.mars.blocks.BlockBasicMars",
            "micdoodle8.mods.galacticraft.planets.venus.blocks.BlockBasicVenus", "micdoodle8.mods.galacticraft.planets.venus.blocks.BlockScorchedRock",
            "zmaster587.advancedRocketry.block.BlockAdvancedBipropellantRocketMotor", "zmaster587.advancedRocketry.block.BlockAdvancedRocketMotor",
            "zmaster587.advancedRocketry.block.BlockBipropellantRocketMotor", "zmaster587.advancedRocketry.block.BlockCharcoalLog",
            "zmaster587.advancedRocketry.block.BlockCrystal", "zmaster587.advancedRocketry.block.BlockIntake",
            "zmaster587.advancedRocketry.block.BlockLens", "zmaster587.advancedRocketry.block.BlockLinkedHorizontalTexture",
            "zmaster587.advancedRocketry.block.BlockMiningDrill", "zmaster587.advancedRocketry.block.BlockNuclearCore",
            "zmaster587.advancedRocketry.block.BlockNuclearRocketMotor", "zmaster587.advancedRocketry.block.BlockRegolith",
            "zmaster587.advancedRocketry.block.BlockRocketMotor", "zmaster587.advancedRocketry.block.BlockSeat",
            "zmaster587.advancedRocketry.block.BlockThermiteTorch", "zmaster587.advancedRocketry.block.BlockTorchUnlit",
            "zmaster587.advancedRocketry.block.plant.BlockLightwoodLeaves", "zmaster587.advancedRocketry.block.plant.BlockLightwoodPlanks",
            "zmaster587.advancedRocketry.block.plant.BlockLightwoodWood", "zmaster587.libVulpes.block.BlockAlphaTexture",
            "zmaster587.libVulpes.block.BlockFullyRotatable", "zmaster587.libVulpes.block.BlockMetalBlock",
            "zmaster587.libVulpes.block.BlockMotor", "zmaster587.libVulpes.block.BlockOre",
            "zmaster587.libVulpes.block.multiblock.BlockMultiBlockComponentVisible",
            "zmaster587.libVulpes.block.multiblock.BlockMultiBlockComponentVisibleAlphaTexture"));

    /**
     * Furniture block classes; with no tile they are accepted like BUILDING entries, and with a
     * live tile they are accepted only when that tile's class is also in FURNITURE_TILES.
     */
    private static final Set<String> FURNITURE = new HashSet<>(Arrays.asList(
            "com.mrcrayfish.furniture.blocks.BlockBarStool", "com.mrcrayfish.furniture.blocks.BlockBasin", "com.mrcrayfish.furniture.blocks.BlockBath",
            "com.mrcrayfish.furniture.blocks.BlockBedsideCabinet", "com.mrcrayfish.furniture.blocks.BlockBench", "com.mrcrayfish.furniture.blocks.BlockBin",
            "com.mrcrayfish.furniture.blocks.BlockBirdBath", "com.mrcrayfish.furniture.blocks.BlockBlender", "com.mrcrayfish.furniture.blocks.BlockBlinds",
            "com.mrcrayfish.furniture.blocks.BlockCabinet", "com.mrcrayfish.furniture.blocks.BlockCabinetKitchen", "com.mrcrayfish.furniture.blocks.BlockCandle",
            "com.mrcrayfish.furniture.blocks.BlockCastleNetting", "com.mrcrayfish.furniture.blocks.BlockCeilingFan", "com.mrcrayfish.furniture.blocks.BlockCeilingLight",
            "com.mrcrayfish.furniture.blocks.BlockChair", "com.mrcrayfish.furniture.blocks.BlockChimney", "com.mrcrayfish.furniture.blocks.BlockChoppingBoard",
            "com.mrcrayfish.furniture.blocks.BlockCoffeeTable", "com.mrcrayfish.furniture.blocks.BlockComputer", "com.mrcrayfish.furniture.blocks.BlockCookieJar",
            "com.mrcrayfish.furniture.blocks.BlockCouchJeb", "com.mrcrayfish.furniture.blocks.BlockCouchNormal", "com.mrcrayfish.furniture.blocks.BlockCounter",
            "com.mrcrayfish.furniture.blocks.BlockCounterDrawer", "com.mrcrayfish.furniture.blocks.BlockCounterSink", "com.mrcrayfish.furniture.blocks.BlockCrate",
            "com.mrcrayfish.furniture.blocks.BlockCup", "com.mrcrayfish.furniture.blocks.BlockCurtainsClosed", "com.mrcrayfish.furniture.blocks.BlockCurtainsOpen",
            "com.mrcrayfish.furniture.blocks.BlockDesk", "com.mrcrayfish.furniture.blocks.BlockDeskCabinet", "com.mrcrayfish.furniture.blocks.BlockDigitalClock",
            "com.mrcrayfish.furniture.blocks.BlockDishwasher", "com.mrcrayfish.furniture.blocks.BlockDivingboard", "com.mrcrayfish.furniture.blocks.BlockDoorBell",
            "com.mrcrayfish.furniture.blocks.BlockDoorMat", "com.mrcrayfish.furniture.blocks.BlockElectricFence", "com.mrcrayfish.furniture.blocks.BlockEsky",
            "com.mrcrayfish.furniture.blocks.BlockFairyLight", "com.mrcrayfish.furniture.blocks.BlockFireAlarm", "com.mrcrayfish.furniture.blocks.BlockFirePitOff",
            "com.mrcrayfish.furniture.blocks.BlockFirePitOn", "com.mrcrayfish.furniture.blocks.BlockFreezer", "com.mrcrayfish.furniture.blocks.BlockFridge",
            "com.mrcrayfish.furniture.blocks.BlockGrandChair", "com.mrcrayfish.furniture.blocks.BlockGrill", "com.mrcrayfish.furniture.blocks.BlockHedge",
            "com.mrcrayfish.furniture.blocks.BlockInflatableCastle", "com.mrcrayfish.furniture.blocks.BlockLamp", "com.mrcrayfish.furniture.blocks.BlockLampOn",
            "com.mrcrayfish.furniture.blocks.BlockLightSwitch", "com.mrcrayfish.furniture.blocks.BlockMailBox", "com.mrcrayfish.furniture.blocks.BlockMantelPiece",
            "com.mrcrayfish.furniture.blocks.BlockMicrowave", "com.mrcrayfish.furniture.blocks.BlockMirror", "com.mrcrayfish.furniture.blocks.BlockModernBed",
            "com.mrcrayfish.furniture.blocks.BlockModernCouch", "com.mrcrayfish.furniture.blocks.BlockModernLight", "com.mrcrayfish.furniture.blocks.BlockModernSlidingDoor",
            "com.mrcrayfish.furniture.blocks.BlockModernStair", "com.mrcrayfish.furniture.blocks.BlockModernTV", "com.mrcrayfish.furniture.blocks.BlockModernTable",
            "com.mrcrayfish.furniture.blocks.BlockModernWindow", "com.mrcrayfish.furniture.blocks.BlockOutdoorTable", "com.mrcrayfish.furniture.blocks.BlockOven",
            "com.mrcrayfish.furniture.blocks.BlockParkBench", "com.mrcrayfish.furniture.blocks.BlockPhotoFrame", "com.mrcrayfish.furniture.blocks.BlockPlate",
            "com.mrcrayfish.furniture.blocks.BlockPresent", "com.mrcrayfish.furniture.blocks.BlockPrinter", "com.mrcrayfish.furniture.blocks.BlockRangeHood",
            "com.mrcrayfish.furniture.blocks.BlockShower", "com.mrcrayfish.furniture.blocks.BlockShowerHeadOff", "com.mrcrayfish.furniture.blocks.BlockShowerHeadOn",
            "com.mrcrayfish.furniture.blocks.BlockStereo", "com.mrcrayfish.furniture.blocks.BlockStonePath", "com.mrcrayfish.furniture.blocks.BlockTV",
            "com.mrcrayfish.furniture.blocks.BlockTVStand", "com.mrcrayfish.furniture.blocks.BlockTable", "com.mrcrayfish.furniture.blocks.BlockTap",
            "com.mrcrayfish.furniture.blocks.BlockToaster", "com.mrcrayfish.furniture.blocks.BlockToilet", "com.mrcrayfish.furniture.blocks.BlockTrampoline",
            "com.mrcrayfish.furniture.blocks.BlockTree", "com.mrcrayfish.furniture.blocks.BlockUpgradedFence", "com.mrcrayfish.furniture.blocks.BlockUpgradedGate",
            "com.mrcrayfish.furniture.blocks.BlockWallCabinet", "com.mrcrayfish.furniture.blocks.BlockWashingMachine", "com.mrcrayfish.furniture.blocks.BlockWhiteFence",
            "com.mrcrayfish.furniture.blocks.BlockWhiteGate", "com.mrcrayfish.furniture.blocks.BlockWreath"));

    /**
     * Tile classes allowed to travel with a FURNITURE block; furniture() tests against this same
     * set.
     */
    private static final Set<String> FURNITURE_TILES = new HashSet<>(Arrays.asList(
            "com.mrcrayfish.furniture.tileentity.TileEntityBath", "com.mrcrayfish.furniture.tileentity.TileEntityBedsideCabinet",
            "com.mrcrayfish.furniture.tileentity.TileEntityBin", "com.mrcrayfish.furniture.tileentity.TileEntityBlender",
            "com.mrcrayfish.furniture.tileentity.TileEntityCabinet", "com.mrcrayfish.furniture.tileentity.TileEntityCabinetKitchen",
            "com.mrcrayfish.furniture.tileentity.TileEntityCeilingFan", "com.mrcrayfish.furniture.tileentity.TileEntityChoppingBoard",
            "com.mrcrayfish.furniture.tileentity.TileEntityCoffeeTable", "com.mrcrayfish.furniture.tileentity.TileEntityColoured",
            "com.mrcrayfish.furniture.tileentity.TileEntityComputer", "com.mrcrayfish.furniture.tileentity.TileEntityCookieJar",
            "com.mrcrayfish.furniture.tileentity.TileEntityCrate", "com.mrcrayfish.furniture.tileentity.TileEntityCup",
            "com.mrcrayfish.furniture.tileentity.TileEntityDeskCabinet", "com.mrcrayfish.furniture.tileentity.TileEntityDigitalClock",
            "com.mrcrayfish.furniture.tileentity.TileEntityDishwasher", "com.mrcrayfish.furniture.tileentity.TileEntityDoorMat",
            "com.mrcrayfish.furniture.tileentity.TileEntityEsky", "com.mrcrayfish.furniture.tileentity.TileEntityFreezer",
            "com.mrcrayfish.furniture.tileentity.TileEntityFridge", "com.mrcrayfish.furniture.tileentity.TileEntityGrill",
            "com.mrcrayfish.furniture.tileentity.TileEntityKitchenCounter", "com.mrcrayfish.furniture.tileentity.TileEntityKitchenCounterDrawer",
            "com.mrcrayfish.furniture.tileentity.TileEntityLightSwitch", "com.mrcrayfish.furniture.tileentity.TileEntityMailBox",
            "com.mrcrayfish.furniture.tileentity.TileEntityMicrowave", "com.mrcrayfish.furniture.tileentity.TileEntityMirror",
            "com.mrcrayfish.furniture.tileentity.TileEntityModernSlidingDoor", "com.mrcrayfish.furniture.tileentity.TileEntityOven",
            "com.mrcrayfish.furniture.tileentity.TileEntityPhotoFrame", "com.mrcrayfish.furniture.tileentity.TileEntityPlate",
            "com.mrcrayfish.furniture.tileentity.TileEntityPresent", "com.mrcrayfish.furniture.tileentity.TileEntityPrinter",
            "com.mrcrayfish.furniture.tileentity.TileEntityShowerHead", "com.mrcrayfish.furniture.tileentity.TileEntityStereo",
            "com.mrcrayfish.furniture.tileentity.TileEntityTV", "com.mrcrayfish.furniture.tileentity.TileEntityTVStand",
            "com.mrcrayfish.furniture.tileentity.TileEntityToaster", "com.mrcrayfish.furniture.tileentity.TileEntityTree",
            "com.mrcrayfish.furniture.tileentity.TileEntityWallCabinet", "com.mrcrayfish.furniture.tileentity.TileEntityWashingMachine"));

    /**
     * Accepts or refuses a captured cell. With a live tile, a Galacticraft screen tile passes at
     * once, and any other tile needs both its block in FURNITURE and its own class in
     * FURNITURE_TILES. Without a live tile, the cell must carry no tile data and its block must
     * not report a tile entity, and then either list may match. Example: a BlockChair cell with no
     * tile returns true, while the same block paired with an unlisted tile class returns false.
     */
    public static boolean supported(VehicleStructure.Cell cell, TileEntity live) {
        String block = cell.state.func_177230_c().getClass().getName();
        if (live != null) {
            String tile = live.getClass().getName();
            // The screen tile is accepted before the block class is looked at, so the block behind
            // a screen need not be in any list.
            if (tile.equals("micdoodle8.mods.galacticraft.core.tile.TileEntityScreen")) return true;
            // A light switch tile passes only when the "lights" list read from the cell's tile
            // data reports zero entries, so a switch that records lights is refused.
            return FURNITURE.contains(block) && FURNITURE_TILES.contains(tile)
                    && (!tile.endsWith("TileEntityLightSwitch") || cell.tileData().func_150295_c("lights", 4).func_74745_c() == 0);
        }
        // With no live tile, any cell that still has tile data, or whose block says it would have
        // a tile, is refused, because only the live-tile branch above can accept tiles.
        if (cell.hasTileData() || cell.state.func_177230_c().hasTileEntity(cell.state)) return false;
        // This class is accepted only under the registry path "grating"; any other registration of
        // the same class is refused even though the class is in BUILDING.
        if (block.equals("micdoodle8.mods.galacticraft.core.blocks.BlockGrating")
                && !cell.state.func_177230_c().getRegistryName().func_110623_a().equals("grating")) return false;
        // Reaching here means no tile is involved, so FURNITURE blocks are accepted on the same
        // terms as BUILDING blocks.
        return BUILDING.contains(block) || FURNITURE.contains(block);
    }

    /**
     * Rotates a block state. Industrial Renewal structures are handed off whole, and blocks
     * outside the decor, BUILDING, FURNITURE and Galacticraft screen sets get only the plain
     * func_185907_a call. For listed blocks that call's result is then corrected property by
     * property: EnumFacing values are rotated, Axis values swap X and Z on quarter turns, and any
     * other property named "axis" swaps its "x" and "z" values by text. A new value is written
     * only when the property allows it, otherwise the base result for that property stands.
     */
    public static IBlockState rotate(IBlockState input, Rotation rotation) {
        if (IndustrialRenewalVehicle.structure(input)) return IndustrialRenewalVehicle.rotate(input, rotation);
        String block = input.func_177230_c().getClass().getName();
        if (!IndustrialDecorCompat.decor(input) && !BUILDING.contains(block) && !FURNITURE.contains(block)
                && !block.equals("micdoodle8.mods.galacticraft.core.blocks.BlockScreen")) return input.func_185907_a(rotation);
        // The base result is kept, and each correction is computed from the input's value and not
        // from output's, so a facing the base call already turned is overwritten with one turn,
        // never turned twice.
        IBlockState output = input.func_185907_a(rotation);
        for (IProperty<?> property : input.func_177227_a()) {
            // value starts equal to old, and stays so unless a branch below finds a change.
            Object old = input.func_177229_b(property);
            Object value = old;
            // Odd rotation ordinals are quarter turns, which swap the X and Z axes.
            if (old instanceof EnumFacing) value = rotation.func_185831_a((EnumFacing) old);
            else if (old instanceof EnumFacing.Axis && (rotation.ordinal() & 1) != 0) value = old == EnumFacing.Axis.X ? EnumFacing.Axis.Z
                    : old == EnumFacing.Axis.Z ? EnumFacing.Axis.X : old;
            else if ((rotation.ordinal() & 1) != 0 && property.func_177701_a().equals("axis")) {
                // For properties whose values are not Axis, such as a mod's own enum, "x" and "z"
                // are matched ignoring case, so values printed as X or x are both recognised.
                String wanted = old.toString().equalsIgnoreCase("x") ? "z" : old.toString().equalsIgnoreCase("z") ? "x" : "";
                // The replacement is taken from the property's own allowed values, so the object
                // written is one the property accepts; if several print the same text, the last
                // one wins.
                for (Object allowed : property.func_177700_c()) if (allowed.toString().equalsIgnoreCase(wanted)) value = allowed;
            }
            // The reference check skips unchanged values, such as Y axes or a half turn applied to
            // an axis, and the allowed-values check skips facings this property cannot hold,
            // leaving the base result.
            if (value != old && property.func_177700_c().contains(value)) {
                // Raw casts are needed because the wildcard property type cannot be matched to the
                // value's type at compile time.
                output = output.func_177226_a((IProperty) property, (Comparable) value);
            }
        }
        return output;
    }

    /**
     * Turns tile NBT in place, letting the Industrial Renewal, Industrial Decor and Structural
     * Decor helpers each act first, in that order. A furniture plate then has its integer
     * "Rotation" advanced by the rotation's ordinal and masked with & 3 so it stays in 0 to 3.
     * Example: Rotation 3 turned by ordinal 2 gives 5 & 3 = 1. Plates whose "Rotation" entry fails
     * the func_150297_b check are left untouched.
     */
    public static void rotateTile(IBlockState state, NBTTagCompound nbt, Rotation rotation) {
        IndustrialRenewalVehicle.rotateTile(state, nbt, rotation);
        IndustrialDecorCompat.rotateTile(state, nbt, rotation);
        StructuralDecorCompat.rotateTile(state, nbt, rotation);
        if (state.func_177230_c().getClass().getName().equals("com.mrcrayfish.furniture.blocks.BlockPlate")
                && nbt.func_150297_b("Rotation", 3)) nbt.func_74768_a("Rotation", (nbt.func_74762_e("Rotation") + rotation.ordinal()) & 3);
    }

    /**
     * Normalizes tile NBT in place and returns that same object, for callers that want the result
     * inline. Structural Decor runs first; for animated screen selector blocks, legacy screen data
     * is migrated before the display is initialised, so initialisation sees the migrated layout. A
     * furniture door mat without a "message" key gets an empty one, so every door mat's NBT
     * carries that key afterwards.
     */
    public static NBTTagCompound canonical(IBlockState state, NBTTagCompound nbt) {
        StructuralDecorCompat.canonicalize(state, nbt);
        if (state.func_177230_c() instanceof BlockAnimatedScreenSelector) {
            FrameAppearance.migrateLegacyScreen(nbt);
            FrameAppearance.initializeDisplay(state.func_177230_c(), nbt);
        }
        if (state.func_177230_c().getClass().getName().equals("com.mrcrayfish.furniture.blocks.BlockDoorMat") && !nbt.func_74764_b("message")) {
            nbt.func_74778_a("message", "");
        }
        return nbt;
    }

    /**
     * Returns false for null, otherwise tests the tile's exact class name against FURNITURE_TILES.
     */
    public static boolean furniture(TileEntity tile) {
        return tile != null && FURNITURE_TILES.contains(tile.getClass().getName());
    }

    /**
     * Rebuilds a tile in the destination world from saved NBT. Both TV block classes get their
     * tile from the block's createTileEntity with the cell's state, then func_145834_a with the
     * destination and func_145839_a with the NBT, in that order, and null is returned if the block
     * makes no tile. Every other block goes through TileEntity.func_190200_a with the destination
     * and the NBT.
     */
    public static TileEntity createTile(VehicleStructure.Cell cell, World destination, NBTTagCompound nbt) {
        String block = cell.state.func_177230_c().getClass().getName();
        if (block.equals("com.mrcrayfish.furniture.blocks.BlockTV")
                || block.equals("com.mrcrayfish.furniture.blocks.BlockModernTV")) {
            TileEntity created = cell.state.func_177230_c().createTileEntity(destination, cell.state);
            if (created != null) {
                created.func_145834_a(destination);
                created.func_145839_a(nbt);
            }
            return created;
        }
        return TileEntity.func_190200_a(destination, nbt);
    }

    /**
     * Linear search of the state's properties by name; the first match wins, and null means the
     * state has no such property.
     */
    private static Object property(IBlockState state, String name) {
        for (IProperty<?> property : state.func_177227_a()) if (property.func_177701_a().equals(name)) return state.func_177229_b(property);
        return null;
    }

    /**
     * Falls back to NORTH when there is no "facing" property or its value is not an EnumFacing, so
     * two blocks without a facing always compare as equal in the checks below.
     */
    private static EnumFacing facing(IBlockState state) {
        Object value = property(state, "facing");
        return value instanceof EnumFacing ? (EnumFacing) value : EnumFacing.NORTH;
    }

    /**
     * Turns a failed check into an IllegalArgumentException carrying the given player-facing
     * message.
     */
    private static void require(boolean ok, String message) { if (!ok) throw new IllegalArgumentException(message); }

    /**
     * Lists the positions that must be captured together with pos, in insertion order. The result
     * is empty for blocks that are neither paired furniture nor a Galacticraft screen tile. Paired
     * furniture adds pos and its one partner; a screen adds every position of its joined
     * rectangle, pos included. Any failed check throws instead of returning a partial set.
     */
    public static Set<BlockPos> required(World world, BlockPos pos) {
        IBlockState state = world.func_180495_p(pos);
        String block = state.func_177230_c().getClass().getName();
        String path = state.func_177230_c().getRegistryName().func_110623_a();
        Set<BlockPos> required = new LinkedHashSet<>();
        BlockPos partner = null;
        String expected = null;
        // Bath and modern bed halves are told apart by registry path: a path ending in "bottom" is
        // the bottom half, and any other path is treated as the top. The bottom half looks along
        // its facing and the top half along func_176734_d of it, and the expected partner path
        // swaps the suffix, so "bath_bottom" expects "bath_top". replace changes every occurrence
        // of the word in the path.
        if (block.equals("com.mrcrayfish.furniture.blocks.BlockBath") || block.equals("com.mrcrayfish.furniture.blocks.BlockModernBed")) {
            boolean bottom = path.endsWith("bottom");
            partner = pos.func_177972_a(bottom ? facing(state) : facing(state).func_176734_d());
            expected = path.replace(bottom ? "bottom" : "top", bottom ? "top" : "bottom");
        } else if (block.equals("com.mrcrayfish.furniture.blocks.BlockFreezer")) { partner = pos.func_177984_a(); expected = "fridge"; }
        else if (block.equals("com.mrcrayfish.furniture.blocks.BlockFridge")) { partner = pos.func_177977_b(); expected = "freezer"; }
        else if (block.equals("com.mrcrayfish.furniture.blocks.BlockModernSlidingDoor")) {
            // Boolean.TRUE.equals treats a missing "top" property (null) as the bottom section.
            boolean top = Boolean.TRUE.equals(property(state, "top"));
            partner = top ? pos.func_177977_b() : pos.func_177984_a();
            // Both sliding door sections share the same registry path, so the partner must carry
            // this block's own path.
            expected = path;
            // The two sections must differ in "top", so two bottom halves stacked on each other
            // are refused.
            require(world.func_175667_e(partner) && !Objects.equals(property(state, "top"), property(world.func_180495_p(partner), "top")),
                    "Include both furniture door sections");
        }
        if (partner != null) {
            // The partner must be present under func_175667_e, registered as "cfm:" plus the
            // expected path, and face the same way; blocks with no facing pass the last test
            // because facing defaults to NORTH.
            require(world.func_175667_e(partner) && world.func_180495_p(partner).func_177230_c().getRegistryName().toString().equals("cfm:" + expected)
                    && facing(world.func_180495_p(partner)) == facing(state), "Include the complete furniture assembly");
            // pos is added before the partner, and the LinkedHashSet keeps that order.
            required.add(pos); required.add(partner);
        }
        TileEntity tile = world.func_175625_s(pos);
        // A Galacticraft screen checks its whole joined rectangle, whatever block it sits on.
        if (tile != null && tile.getClass().getName().equals("micdoodle8.mods.galacticraft.core.tile.TileEntityScreen")) {
            NBTTagCompound root = tile.func_189515_b(new NBTTagCompound());
            // The four connection counts give how many screens extend on each side of this one,
            // read from this tile's freshly written NBT.
            int left = root.func_74762_e("connectionsLeft"), right = root.func_74762_e("connectionsRight");
            int up = root.func_74762_e("connectionsUp"), down = root.func_74762_e("connectionsDown");
            // Rejects negative counts and spans beyond 8 on either axis before the loop below
            // visits the rectangle.
            require(validScreenDimensions(left, right, up, down), "Invalid Galacticraft screen dimensions");
            EnumFacing face = facing(state);
            // A screen whose facing fails the func_176722_c axis test may not be joined: all four
            // counts must then be zero.
            require(face.func_176740_k().func_176722_c() || left + right + up + down == 0, "Only wall-mounted Galacticraft screens can form a joined display");
            // WEST is used only for a lone screen; with every count zero the loop visits just dx =
            // 0, dy = 0, where the direction has no effect.
            EnumFacing horizontal = face.func_176740_k().func_176722_c() ? face.func_176735_f() : EnumFacing.WEST;
            // Every screen in the joined rectangle must report connection counts consistent with its offset from this one.
            for (int dx = -left; dx <= right; dx++) for (int dy = -down; dy <= up; dy++) {
                // Moves -dx steps along the horizontal direction and dy steps with func_177981_b;
                // dx = 0, dy = 0 is pos itself, so this screen is checked and added too.
                BlockPos screenPos = pos.func_177967_a(horizontal, -dx).func_177981_b(dy);
                require(world.func_175667_e(screenPos) && world.func_180495_p(screenPos).func_177230_c() == state.func_177230_c()
                        && facing(world.func_180495_p(screenPos)) == face, "Include the complete Galacticraft screen rectangle");
                TileEntity connected = world.func_175625_s(screenPos);
                require(connected != null && connected.getClass().getName().equals(tile.getClass().getName()), "Missing Galacticraft screen data");
                NBTTagCompound connectedData = connected.func_189515_b(new NBTTagCompound());
                // Each screen must share this screen's type and report counts shifted by its
                // offset. Example: with left 1, right 2, up 0, down 1, the screen at dx 1, dy 0
                // must report left 2, right 1, up 0, down 1. A mismatch means the group is still
                // being rebuilt, hence the retry message.
                require(connectedData.func_74762_e("type") == root.func_74762_e("type")
                        && connectedData.func_74762_e("connectionsLeft") == left + dx
                        && connectedData.func_74762_e("connectionsRight") == right - dx
                        && connectedData.func_74762_e("connectionsUp") == up - dy
                        && connectedData.func_74762_e("connectionsDown") == down + dy, "Galacticraft screen group is changing; retry after it settles");
                // A rectangle of (left + right + 1) by (up + down + 1) positions is added, at most
                // 9 by 9 given the limits.
                required.add(screenPos);
            }
        }
        return required;
    }

    /**
     * Checks the counts: each must be non-negative, and each axis may span at most 8 neighbours.
     * The long casts keep the sums from wrapping; two counts near Integer.MAX_VALUE added as int
     * would come out negative and pass the limit.
     */
    static boolean validScreenDimensions(int left, int right, int up, int down) {
        return left >= 0 && right >= 0 && up >= 0 && down >= 0
                && (long)left + right <= 8L && (long)up + down <= 8L;
    }

    /**
     * Private constructor; the class holds only static members.
     */
    private BuildingBlockCompat() { }
}
