/*
 * Checks in a live world that old integrated landing gear converts correctly to the modular gear
 * system, throwing at the first failed expectation and printing a pass line at the end. run builds
 * old gear fixtures with place inside a box emptied by clear, passes them to
 * LegacyGearMigration.convert and inspects the resulting GearTileEntity. It then covers a blocked
 * destination, conversion at deferred load, and joining adjacent supports, before items checks
 * stack splitting, inventory conversion and dropped stacks. The world box, the player's inventory
 * and tick counter, and any new item entities are restored in finally blocks.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.LegacyGearMigration;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityLandingGear;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.gameevent.TickEvent;

final class LegacyGearMigrationRuntimeChecks {
    /**
     * Every failure gets the same prefix, and the message names the expectation that did not hold,
     * so one string identifies which assertion stopped the run.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("legacy gear migration: " + message);
    }

    /**
     * The box runs from -3 to +4 on x and z and from -6 to +2 on y around root. It covers the 3x3
     * layer at y+1, the column down to -5 that is later checked for old cells, and the neighbor
     * placed one block east. Emptying it before each case stops blocks left by an earlier case
     * from joining or blocking the next conversion.
     */
    private static void clear(WorldServer w, BlockPos root) {
        for (BlockPos p : BlockPos.func_177980_a(root.func_177982_a(-3, -6, -3),
                root.func_177982_a(4, 2, 4))) if (!w.func_175623_d(p)) w.func_175698_g(p);
    }

    /**
     * The caller must empty the area first. The cast assumes that placing the block created a
     * TileEntityLandingGear; if it did not, the cast throws ClassCastException.
     */
    private static TileEntityLandingGear place(WorldServer w, BlockPos root, BlockTelescopicLandingGear block, int tier,
                                               EnumFacing facing, int pixels, boolean target) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            w.func_175656_a(root.func_177982_a(dx, 1, dz), Blocks.field_150339_S.func_176223_P());
        w.func_175656_a(root, block.func_176223_P().func_177226_a((IProperty) BlockVandorDirectional.FACING, facing));
        TileEntityLandingGear old = (TileEntityLandingGear)w.func_175625_s(root);
        // configure and setExtended report success as booleans, so a fixture that cannot be set up
        // fails here instead of producing a misleading conversion result.
        require(old.configure(1, ChannelList.of(571, 572), pixels, tier), "legacy fixture settings");
        require(block.setExtended(w, root, target), "legacy fixture target");
        // progress and previous are set to the same value so the fixture starts at rest at one end
        // of its travel, in pixels divided by 16: 32 pixels extended gives 2.0, 8 gives 0.5, and
        // retracted gives 0.
        old.progress = old.previous = target ? pixels / 16.0F : 0.0F;
        return old;
    }

    static void run(WorldServer w, EntityPlayerMP player) {
        // All fixtures share this fixed root; clear is called around it before each case and again
        // in the finally block.
        BlockPos root = new BlockPos(600, 160, 240);
        BlockTelescopicLandingGear block =
                (BlockTelescopicLandingGear)Block.func_149684_b("evmevel:landing_gear");
        // These two checks run before anything in the world changes: the old block must have no
        // creative tab, and no recipe may exist under its name.
        require(block.func_149708_J() == null, "legacy integrated gear hidden from creative");
        require(CraftingManager.field_193380_a.func_82594_a(
                new ResourceLocation("evmevel:landing_gear")) == null, "legacy integrated gear recipe removed");

        try {
            // The loops cover 5 tiers × each facing × 2 strokes × 2 targets, with the area emptied
            // before each case.
            for (int tier = 0; tier < 5; tier++) for (EnumFacing facing : EnumFacing.field_176754_o)
                for (int pixels : new int[]{8, 32}) for (boolean target : new boolean[]{false, true}) {
                clear(w, root);
                TileEntityLandingGear old = place(w, root, block, tier, facing, pixels, target);
                GearTileEntity mapped = LegacyGearMigration.convert(old);
                require(mapped != null, "convert size=" + tier + " facing=" + facing
                        + " travel=" + pixels + " target=" + target);
                // Tiers 3 and 4 map to arm size 2, the rest to 1. The stroke rounds up to whole
                // blocks with a minimum of 1: 8 pixels gives (8+15)/16 = 1, and 32 gives 47/16 =
                // 2.
                require(mapped.armWidth() == 1 && mapped.armSize() == (tier >= 3 ? 2 : 1)
                        && mapped.assembly().columnHeight() == Math.max(1, (pixels + 15) / 16),
                        "matching size and whole-block stroke");
                // Progress is 1 or 0 whatever the stroke, so an extended old gear must map to full
                // extension of the new column.
                require(mapped.target() == target && mapped.progress() == (target ? 1 : 0)
                        && mapped.triggerMode == 1 && mapped.usesLegacyInput()
                        && mapped.getRedstoneChannels().equals(ChannelList.of(571, 572)),
                        "pose and automation preserved");
                // After one update with the same channel input, the gear must still hold its
                // migrated pose rather than re-evaluate its input and move.
                mapped.func_73660_a();
                require(mapped.target() == target && mapped.progress() == (target ? 1 : 0),
                        "unchanged signal retains migrated manual pose");
                // Every member must be a modular block, and no old gear block may remain in the
                // 3x6x3 column from root down to five blocks below it.
                for (BlockPos member : mapped.members()) require(w.func_180495_p(member).func_177230_c()
                        instanceof GearBlock, "all new membership uses modular blocks");
                for (BlockPos cell : BlockPos.func_177980_a(root.func_177982_a(-1, -5, -1),
                        root.func_177982_a(1, 0, 1))) require(
                        w.func_180495_p(cell).func_177230_c() != block, "old helper cells retired");
                // The source tile has already been used, so converting it again must return null
                // and cannot build a second gear.
                require(LegacyGearMigration.convert(old) == null, "stale source cannot duplicate conversion");
            }

            // An obsidian block below the gear must make the conversion refuse without side effects.
            clear(w, root);
            TileEntityLandingGear old = place(w, root, block, 0, EnumFacing.NORTH, 16, false);
            // The obstacle is placed after the fixture, and the NBT snapshot is taken before
            // convert; equal snapshots afterwards show the refused conversion wrote nothing to the
            // source.
            w.func_175656_a(root.func_177977_b(), Blocks.field_150343_Z.func_176223_P());
            NBTTagCompound before = old.func_189515_b(new NBTTagCompound());
            require(LegacyGearMigration.convert(old) == null && w.func_175625_s(root) == old
                    && before.equals(old.func_189515_b(new NBTTagCompound()))
                    && w.func_180495_p(root.func_177977_b()).func_177230_c() == Blocks.field_150343_Z,
                    "blocked destination preserves source NBT and neighboring blocks");
            // Removing the obstacle lets the following load path succeed from the same saved data.
            w.func_175698_g(root.func_177977_b());

            // The snapshot is reloaded and onLoad called, mimicking a chunk load; the block at
            // root is expected to change to the gear extender only once DeferredTileLoad.flush
            // runs.
            old.func_145839_a(before);
            old.onLoad();
            DeferredTileLoad.flush(w);
            require(w.func_180495_p(root).func_177230_c() == GearRegistry.GEAR_EXTENDER,
                    "saved gear converts at the deferred chunk-load boundary");

            for (boolean target : new boolean[]{false, true}) {
                clear(w, root);
                TileEntityLandingGear first = place(w, root, block, 0, EnumFacing.NORTH, 16, target);
                GearTileEntity firstGear = LegacyGearMigration.convert(first);
                require(firstGear != null, "first adjacent support migrates");
                NBTTagCompound firstData = firstGear.func_189515_b(new NBTTagCompound());
                // Rewriting the direction to EAST through an NBT round trip gives the first gear a
                // non-fresh direction, which the joined result must keep.
                firstData.func_74778_a("GearDirection", "EAST");
                firstGear.func_145839_a(firstData);
                // The second support sits one block east of the first, so converting it must merge
                // into the existing gear: two columns, two feet, EAST direction and the shared
                // target.
                TileEntityLandingGear second = place(w, root.func_177974_f(), block, 0,
                        EnumFacing.NORTH, 16, target);
                GearTileEntity joined = LegacyGearMigration.convert(second);
                require(joined != null && joined.columns().size() == 2
                        && joined.assembly().feet().size() == 2
                        && joined.direction() == GearMotion.Direction.EAST
                        && joined.target() == target,
                        "adjacent migrated supports join without changing pose, direction or external membership");
            }
            // Item checks run only after every world case has passed.
            items(w, player, block);
        } finally {
            // This runs even when a require throws, so a failed run still leaves the area empty.
            clear(w, root);
        }
        // Reached only when no require has thrown.
        System.out.println("[evmevel][reprolab] legacy-gear-migration PASS"
                + " 80 size/facing/stroke/pose cases channels blocked neighbors deferred load"
                + " full inventory and dropped stacks");
    }

    private static void items(WorldServer w, EntityPlayerMP player, BlockTelescopicLandingGear block) {
        // A stack of three old gears with size 4, 40 pixels, mode 2 and channels 13 and 17. At 40
        // pixels each gear needs (40+15)/16 = 3 sections, so 3 gears give 9 arm sections plus one
        // wheel per gear, 3 in all.
        ItemStack legacy = new ItemStack(block, 3);
        NBTTagCompound data = new NBTTagCompound();
        data.func_74768_a("GearSize", 4);
        data.func_74768_a("ExtensionPixels", 40);
        data.func_74768_a("RedstoneMode", 2);
        ChannelData.write(data, ChannelList.of(13, 17));
        legacy.func_77983_a("BlockEntityTag", data);
        List<ItemStack> split = LegacyGearMigration.items(legacy);
        require(split.size() == 2 && split.get(0).func_77973_b()
                == Item.func_150898_a(GearRegistry.LARGE_GEAR_EXTENDER) && split.get(0).func_190916_E() == 9
                && split.get(1).func_77973_b() == Item.func_150898_a(GearRegistry.LARGE_LANDING_WHEEL)
                && split.get(1).func_190916_E() == 3, "configured stacks yield every arm section and wheel");
        // The automation settings must move into the ModularGearSettings tag of the arm stack,
        // with the channel string parsing back to the same list.
        require(split.get(0).func_179543_a("ModularGearSettings").func_74762_e("Trigger") == 2
                && ChannelList.parse(split.get(0).func_179543_a("ModularGearSettings")
                .func_74779_i("Channels")).equals(ChannelList.of(13, 17)),
                "configured stack automation preserved");

        // The inventory, tick counter and UUIDs of existing entities are saved so the check can
        // count, and later remove, only the item entities it creates.
        NBTTagList copy = player.field_71071_by.func_70442_a(new NBTTagList());
        int oldTicks = player.field_70173_aa;
        Set<UUID> before = new HashSet<UUID>();
        for (Entity entity : w.field_72996_f) before.add(entity.func_110124_au());
        try {
            // Fill the inventory so the converted wheels have to be dropped.
            for (int slot = 0; slot < 36; slot++)
                player.field_71071_by.func_70299_a(slot, new ItemStack(Blocks.field_150348_b, 64));
            player.field_71071_by.func_70299_a(0, legacy.func_77946_l());
            player.field_70173_aa = 0;
            // Fires an END-phase player tick straight at the handler instead of waiting for a
            // server tick.
            LegacyGearMigration.inventory(new TickEvent.PlayerTickEvent(
                    TickEvent.Phase.END, player));
            require(player.field_71071_by.func_70301_a(0).func_77973_b() == split.get(0).func_77973_b()
                    && player.field_71071_by.func_70301_a(0).func_190916_E() == 9,
                    "inventory arm conversion");
            // Wheel counts are summed over all new item entities, so the 3 wheels may arrive in
            // one drop or several.
            int wheels = 0;
            for (Entity entity : w.field_72996_f) if (!before.contains(entity.func_110124_au())
                    && entity instanceof EntityItem) {
                ItemStack stack = ((EntityItem)entity).func_92059_d();
                if (stack.func_77973_b() == split.get(1).func_77973_b()) wheels += stack.func_190916_E();
            }
            require(wheels == 3, "full inventory drops every wheel rather than deleting it");

            // The old stack is dropped one block above the player; after finishDrops the same
            // entity object must hold 9 arm sections.
            EntityItem drop = new EntityItem(w, player.field_70165_t, player.field_70163_u + 1.0,
                    player.field_70161_v, legacy.func_77946_l());
            require(w.func_72838_d(drop), "legacy dropped fixture");
            LegacyGearMigration.finishDrops(w);
            require(drop.func_92059_d().func_77973_b() == split.get(0).func_77973_b()
                            && drop.func_92059_d().func_190916_E() == 9,
                    "dropped stack keeps original entity identity while converting arms");
        } finally {
            // Restores the saved tick counter and inventory, then refreshes the inventory and its
            // container.
            player.field_70173_aa = oldTicks;
            player.field_71071_by.func_70443_b(copy);
            player.field_71071_by.func_70296_d();
            player.field_71069_bz.func_75142_b();
            // Iterates over a copy of the entity list so removing entities cannot disturb the
            // loop; only item entities whose UUID was not saved earlier are removed.
            for (Entity entity : new ArrayList<Entity>(w.field_72996_f))
                if (!before.contains(entity.func_110124_au()) && entity instanceof EntityItem)
                    w.func_72973_f(entity);
        }
    }
}
