/*
 * Exercises texture layout modes on real blocks and packets, and throws IllegalStateException
 * through require at the first mismatch, so the final PASS line prints only when every check
 * holds. It first places the programmable cube from items carrying different legacy or explicit
 * NBT and checks the tile's main layout. Then, for each of eleven registered block paths and modes
 * 0 to 2, it applies settings, reads the mode back through the placed tile, an NBT-reloaded copy,
 * a capture, a configured item and a duplicate-style reapply. Finally, four message types are
 * serialized and decoded to check that layout and channels survive. The finally block clears the
 * test position and a second position derived from it, whether or not a check failed.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.DuplifierApplyOptions;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.network.MessageProgrammableLight;
import com.evmevel.network.MessageProgrammableSlabSides;
import com.evmevel.network.MessageProgrammableTrapdoor;
import com.evmevel.network.MessageSpaceDoor;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntitySpaceDoor;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

/**
 * Runtime checks that texture layout modes survive placement, saving,
 * capture, item data, copying and packet round trips.
 */
final class TextureLayoutRuntimeChecks {
    static void run(World world, EntityPlayerMP player) {
        // One fixed position is reused for every case, so each iteration clears or overwrites it
        // before placing again.
        BlockPos position = new BlockPos(166, 225, 166);
        // Counts per-block mode cases that passed every check; a complete run reaches 33 (eleven
        // paths times three modes).
        int exercised = 0;
        try {
            Block cube = ModBlocks.PROGRAMMABLE_BLOCK;
            ItemBlock cubeItem = (ItemBlock) Item.func_150898_a(cube);
            // -1 places a stack with no NBT; 0 to 2 are explicit layouts; 3 and 4 carry only other
            // legacy keys, to check how the tile defaults.
            for (int itemMode : new int[] {-1, 0, 1, 2, 3, 4}) {
                world.func_175698_g(position);
                ItemStack stack = new ItemStack(cube);
                if (itemMode >= 0) {
                    NBTTagCompound blockData = new NBTTagCompound();
                    if (itemMode < 3) {
                        blockData.func_74768_a("MainTextureLayout", itemMode);
                    } else if (itemMode == 3) {
                        blockData.func_74757_a("SlabTileSides", false);
                    } else {
                        blockData.func_74768_a("HousingTexture", 8);
                    }
                    stack.func_77983_a("BlockEntityTag", blockData);
                }
                require(cubeItem.placeBlockAt(stack, player, world, position, EnumFacing.UP,
                        0.5F, 0.5F, 0.5F, cube.func_176223_P()),
                        "default/configured cube placement");
                // Maps the item mode to the layout the tile must report: -1 gives 1, 0 to 2 keep
                // their value, 3 (SlabTileSides only) gives 0, and 4 (HousingTexture only) gives
                // 1.
                int expected = itemMode >= 0 && itemMode != 4
                        ? itemMode == 3 ? 0 : itemMode : 1;
                require(((TileEntityAnimatedScreenSelector) world.func_175625_s(position))
                        .getMainTextureLayout() == expected,
                        "Tile default preserves explicit and legacy item modes");
            }
            String[] programmableBlocks = {
                    "programmable_block", "programmable_slab", "programmable_stairs",
                    "programmable_wall", "programmable_diagonal_wall", "programmable_viewscreen",
                    "programmable_light", "programmable_glass", "programmable_diagonal_glass",
                    "programmable_door", "programmable_trapdoor"};
            for (String path : programmableBlocks) {
                Block block = Block.func_149684_b("evmevel:" + path);
                require(block != null, "registered " + path);
                for (int mode = 0; mode < 3; mode++) {
                    world.func_175656_a(position, block.func_176223_P());
                    TileEntity tile = world.func_175625_s(position);
                    NBTTagCompound settings = new NBTTagCompound();
                    // Doors and trapdoors read their layout from their own settings keys; every
                    // other non-glass block uses "texture_layout".
                    String tag = tile instanceof TileEntitySpaceDoor
                            ? "door_texture_layout"
                            : tile instanceof TileEntityProgrammableTrapdoor
                                    ? "trapdoor_texture_layout"
                                    : "texture_layout";
                    // Diagonal glass is matched by path because its tile is read as a
                    // TileEntityAnimatedScreenSelector in layout(), not as
                    // TileEntityProgrammableGlass.
                    boolean glass = tile instanceof TileEntityProgrammableGlass
                            || path.contains("diagonal_glass");
                    // Glass takes its mode inside a nested "glass_layout" compound, with Stretch
                    // false only in mode 1 and TextureJoin always set.
                    if (glass) {
                        NBTTagCompound glassSettings = new NBTTagCompound();
                        glassSettings.func_74768_a("Mode", mode);
                        glassSettings.func_74757_a("Stretch", mode != 1);
                        glassSettings.func_74757_a("TextureJoin", true);
                        settings.func_74782_a("glass_layout", glassSettings);
                    } else {
                        settings.func_74768_a(tag, mode);
                    }
                    // Lights also get a separate OFF face texture so the capture below can prove
                    // that value is kept alongside the layout.
                    if (tile instanceof TileEntityProgrammableLight) {
                        settings.func_74768_a("light_off_face_texture", 8);
                    }
                    require(ProgrammableSettings.apply(world, position, settings),
                            "apply layout " + path);
                    require(layout(tile, path) == mode, "applied mode " + path);
                    // A fresh tile loaded from what the placed tile writes checks that the layout
                    // survives an NBT write and read outside the world.
                    TileEntity restored = block.createTileEntity(world, block.func_176223_P());
                    restored.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
                    require(layout(restored, path) == mode, "saved mode " + path);
                    NBTTagCompound captured = ProgrammableSettings.capture(world, position);
                    if (tile instanceof TileEntityProgrammableLight) {
                        require(captured.func_74762_e("light_off_face_texture") == 8,
                                "independent OFF artwork capture");
                    }
                    require((glass ? captured.func_74775_l("glass_layout").func_74762_e("Mode")
                                    : captured.func_74762_e(tag)) == mode,
                            "capture mode " + path);

                    // The pick-block stack is the base item that applyToItem writes the settings
                    // into.
                    ItemStack pick = block.getPickBlock(world.func_180495_p(position), null,
                            world, position, player);
                    ItemStack item = ProgrammableSettings.applyToItem(pick, settings);
                    require(!item.func_190926_b(), "configured item " + path);
                    // TileEntityProgrammableGlass items keep settings under
                    // "ProgrammableGlassSettings"; all others use "BlockEntityTag".
                    NBTTagCompound itemData = item.func_179543_a(tile instanceof TileEntityProgrammableGlass
                            ? "ProgrammableGlassSettings" : "BlockEntityTag");
                    require(itemData != null, "configured item settings " + path);
                    // Order matters: TileEntityProgrammableGlass is tested before the glass flag,
                    // so only diagonal glass reaches "GlassTextureLayout".
                    String itemTag = tile instanceof TileEntityProgrammableGlass ? "LayoutMode"
                            : tile instanceof TileEntitySpaceDoor ? "DoorTextureLayout"
                            : tile instanceof TileEntityProgrammableTrapdoor ? "TrapdoorTextureLayout"
                            : glass ? "GlassTextureLayout"
                            : path.equals("programmable_viewscreen") ? "SurfaceTextureLayout"
                            : "MainTextureLayout";
                    require(itemData.func_74762_e(itemTag) == mode, "item mode " + path + " key=" + itemTag);

                    // Reapplies the captured settings with every option selected, as a copy would,
                    // and then reads the tile back from the world.
                    require(ProgrammableSettings.apply(world, position, DuplifierApplyOptions
                            .selected(captured, DuplifierApplyOptions.ALL)),
                            "copy apply " + path);
                    require(layout(world.func_175625_s(position), path) == mode,
                            "copy mode " + path);
                    world.func_175698_g(position);
                    exercised++;
                }
            }

            // Three channel values, parsed once and shared by every message, so decoding must keep
            // a multi-entry list.
            ChannelList channels = ChannelList.parse("7, 19, 65535");
            for (int mode = 0; mode < 3; mode++) {
                wire(new MessageProgrammableLight(position, 0, 15, true, 7)
                        .withChannels(channels).withTextureLayout(mode), new MessageProgrammableLight(),
                        mode, channels);
                wire(new MessageSpaceDoor(position, 0, 0, true, 7, 0, 0, true, true, 0, true)
                        .withChannels(channels).withTextureLayout(mode), new MessageSpaceDoor(),
                        mode, channels);
                wire(new MessageProgrammableTrapdoor(position, 0, 0, true, 0, 7, false)
                        .withChannels(channels).withTextureLayout(mode), new MessageProgrammableTrapdoor(),
                        mode, channels);
                // The slab sides message carries no channels, so null makes wire skip the channel
                // check.
                wire(new MessageProgrammableSlabSides(position, mode),
                        new MessageProgrammableSlabSides(), mode, null);
            }
        } finally {
            world.func_175698_g(position);
            world.func_175698_g(position.func_177984_a());
        }
        System.out.println("[evmevel][reprolab] texture-layout PASS " + exercised
                + " saved/copied/item modes and multi-channel packet round trips");
    }

    /**
     * Picks the getter that matches the tile type; any other tile is cast to
     * TileEntityAnimatedScreenSelector, and a mismatch throws ClassCastException, which aborts
     * run.
     */
    private static int layout(TileEntity tile, String path) {
        if (tile instanceof TileEntityProgrammableGlass) {
            return ((TileEntityProgrammableGlass) tile).getTextureLayout();
        }
        if (tile instanceof TileEntitySpaceDoor) {
            return ((TileEntitySpaceDoor) tile).getTextureLayout();
        }
        if (tile instanceof TileEntityProgrammableTrapdoor) {
            return ((TileEntityProgrammableTrapdoor) tile).getTextureLayout();
        }
        TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector) tile;
        return path.contains("diagonal_glass") ? screen.getGlassTextureLayout()
                : path.equals("programmable_viewscreen")
                        ? screen.getSurfaceTextureLayout() : screen.getMainTextureLayout();
    }

    /**
     * Round-trips one message: source writes into a new buffer and an empty target of the same
     * type reads it back.
     */
    private static void wire(IMessage source, IMessage target, int mode, ChannelList channels) {
        ByteBuf buffer = Unpooled.buffer();
        try {
            source.toBytes(buffer);
            target.fromBytes(buffer);
            // Leftover bytes would mean the reader and writer disagree on the field layout.
            require(!buffer.isReadable(), "packet consumed");
            // Layout and channels are read by reflection, through a private "layout" field and a
            // public getRedstoneChannels method that each message class must declare.
            Field field = target.getClass().getDeclaredField("layout");
            field.setAccessible(true);
            require(field.getInt(target) == mode, "packet mode");
            if (channels != null) {
                require(channels.equals(target.getClass().getMethod("getRedstoneChannels").invoke(target)),
                        "packet channel list");
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        } finally {
            // Release happens in finally, so a failed check still frees the buffer.
            buffer.release();
        }
    }

    /**
     * Every failure message carries the "texture-layout: " prefix followed by the label of the
     * failing check.
     */
    private static void require(boolean condition, String label) {
        if (!condition) {
            throw new IllegalStateException("texture-layout: " + label);
        }
    }
}
