/*
 * Writes an autopilot block with distinctive settings, extra raw tags and an authorized actor at a
 * fixed position, then saves its serialized form in per-world saved data and a file before saving
 * the world. In a later session, read is called repeatedly until the same position holds a module
 * rack, then checks that rack against the saved snapshot. The first read call also runs catalog,
 * which checks creative-tab, JEI and recipe listings. The static fields are shared by all three
 * methods: need counts every check in checks, and read uses wait, done and catalogChecked to track
 * its retries.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockModuleRack;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.WorldActionAuthorization;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.WorldSavedData;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
final class ModuleRackMigrationLiveChecks {
    /**
     * The same key is used to store the record in write and to look it up in read, so read can
     * find the snapshot after the restart.
     */
    private static final String NAME = "evmevel_rack_upgrade_fixture";
    private static final net.minecraft.util.math.BlockPos AT = new net.minecraft.util.math.BlockPos(88, 110, 88);
    /**
     * Once true, read returns true at once without repeating any checks.
     */
    private static boolean done;
    private static boolean catalogChecked;
    /**
     * wait counts read calls and appears in failure messages; checks counts every need call and is
     * reported in the PASS lines.
     */
    private static int wait, checks;

    /**
     * Counts passing checks too, so the reported total is the number of checks evaluated before
     * success.
     */
    private static void need(boolean value, String reason) {
        checks++;
        if (!value) {
            throw new IllegalStateException("Rack saved upgrade age=" + wait + ": " + reason);
        }
    }

    /**
     * read treats a null result, meaning no stored record under NAME, as a failure.
     */
    private static Record record(WorldServer world) {
        return (Record) world.getPerWorldStorage()
            .func_75742_a(Record.class, NAME);
    }

    /**
     * Runs on the server through ModuleRackLiveChecks.server and leaves the world saved with an
     * unconverted autopilot at AT.
     */
    static void write(Minecraft mc, java.io.File directory) throws Exception {
        ModuleRackLiveChecks.server(mc, () -> {
            try {
                EntityPlayerMP actor = ModuleRackLiveChecks.player(mc);
                WorldServer world = actor.func_71121_q();
                world.func_180501_a(AT, ModBlocks.AUTOPILOT.func_176223_P().func_177226_a(
                    BlockVandorDirectional.FACING, EnumFacing.WEST), 3);
                TileEntityAutopilot tile = (TileEntityAutopilot) world.func_175625_s(AT);
                // Each value set here is checked again on the rack in read, so values that differ
                // from the defaults show whether the state was carried over.
                tile.setRedstoneChannels(ChannelList.of(21_991, 21_992));
                tile.trigger = 1;
                tile.marker = "minecraft:wool";
                tile.markerMeta = 14;
                tile.setEnabled(true);
                tile.departureAt = Long.MAX_VALUE;
                tile.departureSeat = AT.func_177968_d();
                tile.departureOwner = actor.func_110124_au();
                tile.departureMode = 2;
                tile.departureHeight = 7;
                tile.departureDirect = false;
                tile.departureWaypoint = AT.func_177979_c(2);
                // Add opaque Forge Caps and unknown own fields to the raw data;
                // they must be preserved unchanged by the migration.
                NBTTagCompound raw = tile.func_189515_b(new NBTTagCompound());
                NBTTagCompound caps = new NBTTagCompound();
                caps.func_74778_a("BlockState", "minecraft:air opaque previous-layout data");
                caps.func_74783_a("OwnerValues", new int[]{3, 7, 37});
                raw.func_74782_a("ForgeCaps", caps);
                NBTTagCompound future = new NBTTagCompound();
                future.func_74778_a("FutureNavigationSetting", "preserve without interpretation");
                raw.func_74782_a("ForeignAutopilotData", future);
                // Loading the extended compound back into the tile makes the snapshot below the
                // tile's own serialized form, not the hand-built compound.
                tile.func_145839_a(raw);
                // Authorization must come before the snapshot so actorId returns the player's UUID
                // for the record.
                WorldActionAuthorization.authorize(tile, actor);
                tile.changed();
                // Flushing deferred tile loads must not convert the old tile
                // before the world is saved.
                DeferredTileLoad.flush(world);
                // The exact class comparison fails if anything already replaced the tile during
                // this session.
                need(world.func_175625_s(AT).getClass() == TileEntityAutopilot.class,
                    "write candidate has no automatic conversion hook");
                Record saved = new Record(NAME);
                saved.before = tile.func_189515_b(new NBTTagCompound());
                saved.actor = WorldActionAuthorization.actorId(tile);
                // This ties the saved actor to the player, which read later compares with the
                // rack's departureOwner and actorId.
                need(actor.func_110124_au().equals(saved.actor), "old-source authorization exists before save");
                // Registering the record and marking it dirty lets the world save below write it
                // to disk together with the chunk.
                world.getPerWorldStorage().func_75745_a(NAME, saved);
                saved.func_76185_a();
                CompressedStreamTools.func_74799_a(saved.before, new java.io.FileOutputStream(new java.io.File(directory,
                    "module_rack_before.nbt")));
                world.func_73046_m().func_71267_a(false);
                System.out.println("[evmevel][reprolab] module-rack PASS migration-write checks="
                    + checks + " exactOldBlock/originalRawCaps/nav/owner/prehookSavedWorld");
            }
            catch (java.io.IOException failure) {
                // The lambda cannot throw checked exceptions, so IO failures are rethrown
                // unchecked.
                throw new IllegalStateException(failure);
            }
        });
    }

    /**
     * Returns false while the rack is not there yet and true once every check has passed; it
     * throws on a failed check or when it has waited too long.
     */
    static boolean read(Minecraft mc, java.io.File directory) throws Exception {
        if (done) {
            return true;
        }
        if (!catalogChecked) {
            catalog();
            catalogChecked = true;
        }
        // Prints progress every 80 calls, for example on calls 80 and 160.
        if (++wait % 80 == 0) {
            System.out.println("[evmevel][reprolab] Rack saved upgrade waiting age=" + wait
                + " mode=" + mc.field_71442_b.func_178889_l() + " held="
                + mc.field_71439_g.func_184614_ca() + " position=" + mc.field_71439_g.func_174791_d());
        }
        // wait is incremented first, so the 240th call throws; at most 239 attempts can run.
        need(wait < 240, "bounded new-load migration");
        // A one-element array lets the server lambda report success, since it cannot assign a
        // local variable.
        final boolean[] ready = {false};
        ModuleRackLiveChecks.server(mc, () -> {
            try {
                EntityPlayerMP player = ModuleRackLiveChecks.player(mc);
                WorldServer world = player.func_71121_q();
                Record original = record(world);
                // This runs on every attempt, so a missing or wrong record fails right away
                // instead of waiting out the timeout.
                need(original != null && original.actor != null
                    && original.before.func_74779_i("id").equals("evmevel:autopilot"),
                    "same owned old-source world and original raw preimage");
                // Leaving ready false here makes the caller retry on the next call.
                if (!world.func_175668_a(AT, false) || !(world.func_175625_s(AT) instanceof TileEntityModuleRack)) {
                    return;
                }
                TileEntityModuleRack rack = (TileEntityModuleRack) world.func_175625_s(AT);
                NBTTagCompound current = rack.func_189515_b(new NBTTagCompound());
                need(world.func_180495_p(AT).func_177230_c() instanceof BlockModuleRack
                    && world.func_180495_p(AT).func_177229_b(BlockModuleRack.FACING) == EnumFacing.WEST,
                    "normal new-version chunk load converts actual block and facing");
                // An occupied mask of 1 means only slot 0 holds a module, and that stack must hold
                // a single item.
                need(rack.autopilotCount() == 1 && rack.getOccupiedMask() == 1
                    && rack.getStackInSlot(0).func_190916_E() == 1, "one usable Rack with one physical module");
                // The whole pre-save snapshot must be kept intact under RackLegacyAutopilot.
                need(current.func_74775_l("RackLegacyAutopilot").equals(original.before),
                    "complete original old-source raw backup survives actual restart");
                // The extra tags added in write must also appear at the top level of the rack's
                // data with identical contents.
                need(current.func_74775_l("ForgeCaps").equals(original.before.func_74775_l("ForgeCaps"))
                    && current.func_74775_l("ForeignAutopilotData").equals(original.before.func_74775_l("ForeignAutopilotData")),
                    "opaque old Caps/unknown own fields retain exact values");
                // departureOwner is compared with the recorded actor because write set both from
                // the same player UUID.
                need(rack.enabled() && rack.getRedstoneChannels().equals(ChannelList.of(21_991, 21_992))
                    && rack.marker.equals("minecraft:wool") && rack.markerMeta == 14
                    && rack.departureAt == Long.MAX_VALUE && rack.departureSeat.equals(AT.func_177968_d())
                    && rack.departureOwner.equals(original.actor) && rack.departureMode == 2
                    && rack.departureHeight == 7 && !rack.departureDirect
                    && rack.departureWaypoint.equals(AT.func_177979_c(2)),
                    "old receiving/activation/navigation/departure state remains live in module");
                need(original.actor.equals(WorldActionAuthorization.actorId(rack)),
                    "trusted old chunk receipt rebinds to new physical host after restart");
                // The box spans 87..90, 109..113 around AT, so any item entity dropped by the
                // conversion fails this check.
                need(world.func_72872_a(net.minecraft.entity.item.EntityItem.class,
                    new net.minecraft.util.math.AxisAlignedBB(87, 109, 87, 90, 113, 90)).isEmpty(),
                    "conversion creates no extra item owner/drop");
                // The compound from func_189517_E_ must not expose inventory, caps or the legacy
                // backup.
                need(!rack.func_189517_E_().func_74764_b("Items")
                    && !rack.func_189517_E_().func_74764_b("ForgeCaps")
                    && !rack.func_189517_E_().func_74764_b("RackLegacyAutopilot"),
                    "new-load public appearance excludes saved private owners");
                CompressedStreamTools.func_74799_a(current, new java.io.FileOutputStream(
                    new java.io.File(directory, "module_rack_after.nbt")));
                // Saving again persists the converted rack after the checks pass.
                world.func_73046_m().func_71267_a(false);
                ready[0] = true;
            }
            catch (java.io.IOException failure) {
                throw new IllegalStateException(failure);
            }
        });
        if (!ready[0]) {
            return false;
        }
        // done is set only after a complete pass, so later calls return true without touching the
        // world.
        done = true;
        System.out.println("[evmevel][reprolab] module-rack PASS migration-read checks=" + checks
            + " actualNewChunkLoad/exactOriginalRawCaps/nav/owner/facing/oneModule/noDrops/privateAppearance");
        return true;
    }

    private static void catalog() throws Exception {
        need(Loader.isModLoaded("jei"), "actual JEI fixture installed for changed catalog entries");
        // JEI is reached through reflection on its Internal class, and all ItemStack ingredients
        // are fetched once for the loop below.
        Object registry = Class.forName("mezz.jei.Internal").getMethod("getIngredientRegistry").invoke(null);
        Collection<?> ingredients = (Collection<?>) registry.getClass()
            .getMethod("getAllIngredients", Class.class).invoke(registry, ItemStack.class);
        Item[] items = {Item.func_150898_a(Block.func_149684_b("evmevel:module_rack")),
            ModItems.AUTOPILOT_MODULE, Item.func_150898_a(ModBlocks.AUTOPILOT)};
        for (int index = 0; index < items.length; index++) {
            Item item = items[index];
            // The rack item and the module (indexes 0 and 1) must each appear once everywhere; the
            // old autopilot block item (index 2) must appear nowhere.
            int expected = index == 2 ? 0 : 1;
            // A non-empty stack shows the item still resolves, including the hidden old block
            // item.
            need(!new net.minecraft.item.ItemStack(item).func_190926_b(),
                "compatibility item ID still registered " + index);
            // Each item is enumerated into the mod tab and the search tab separately, and each
            // list must hold exactly the expected count.
            for (net.minecraft.creativetab.CreativeTabs tab : new net.minecraft.creativetab.CreativeTabs[]{
                EvmeVel.VANDOR_LABS_TAB, net.minecraft.creativetab.CreativeTabs.field_78027_g}) {
                net.minecraft.util.NonNullList<net.minecraft.item.ItemStack> entries =
                    net.minecraft.util.NonNullList.func_191196_a();
                item.func_150895_a(tab, entries);
                need(entries.size() == expected,
                    "exact mod/search enumeration " + item.getRegistryName());
            }
            need(item.getCreativeTabs().length == expected,
                "JEI uncategorized fallback remains disabled for old block");
            // Counts JEI ingredients whose item is this one; the count must equal the tab count,
            // so the old block has no stray JEI entry.
            long found = ingredients.stream().filter(value -> value instanceof net.minecraft.item.ItemStack
                && ((net.minecraft.item.ItemStack) value).func_77973_b() == item).count();
            need(found == expected, "actual JEI registry enumeration " + item.getRegistryName()
                + " count=" + found);
        }
        // The recipe is looked up under its old name and must now output the module.
        net.minecraft.item.crafting.IRecipe recipe = (net.minecraft.item.crafting.IRecipe)
            net.minecraft.item.crafting.CraftingManager.field_193380_a
                .func_82594_a(new net.minecraft.util.ResourceLocation("evmevel:autopilot"));
        need(recipe != null && recipe.func_77571_b().func_77973_b() == ModItems.AUTOPILOT_MODULE,
            "existing recipe identity now produces the replacement module");
        System.out.println("[evmevel][reprolab] module-rack PASS catalog modTab/search/actualJEI "
            + "Rack+moduleVisible oldAutopilotHidden ID+recipeRetained");
    }

    /**
     * Persistent per-world record holding the pre-save snapshot and the authorized actor, shared
     * between the write and read sessions.
     */
    public static final class Record extends WorldSavedData {
        NBTTagCompound before = new NBTTagCompound();
        UUID actor;

        public Record(String name) {
            super(name);
        }

        @Override
        public void func_76184_a(NBTTagCompound data) {
            // A missing Before tag yields an empty compound, which fails read's id check; a
            // missing Actor leaves actor null, which read also rejects.
            before = data.func_74775_l("Before").func_74737_b();
            actor = data.func_186855_b("Actor") ? data.func_186857_a("Actor") : null;
        }

        @Override
        public NBTTagCompound func_189551_b(NBTTagCompound data) {
            // A copy is written so the stored tag does not share the live snapshot object.
            data.func_74782_a("Before", before.func_74737_b());
            if (actor != null) {
                data.func_186854_a("Actor", actor);
            }
            return data;
        }
    }

}
