/*
 * Runs a staged live check of the segmented door inside a running integrated-server game,
 * advancing one step per call to tick. It builds a 3x3 door wall and extends it with a real
 * builder's wand click. It then configures the door through its dialog and hands off to the
 * interaction and pick checks. The static stage, ticks and wait fields carry progress between
 * calls. Server-side changes run as tasks on the server thread and block on get, while readiness
 * checks read the client world. tick returns false until the last delegate reports done, and a
 * failed check or timeout throws IllegalStateException.
 */
package com.evmevel.client;

import com.evmevel.items.ModItems;
import com.evmevel.segmented.SegmentedDoorRuntimeChecks;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.DeferredTileLoad;

import java.io.File;
import java.lang.reflect.Constructor;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/**
 * Cannot be instantiated and keeps all progress in static fields, so only one run of the sequence
 * can be in flight at a time.
 */
final class SegmentedDoorLiveChecks {
    /**
     * stage picks the branch (0 to 7); ticks is never reset; wait counts calls within a stage and
     * is zeroed on most stage changes.
     */
    private static int stage, ticks, wait;
    /**
     * Columns run along +x from BASE, and TOP is the top row of the initial three-high wall.
     */
    private static final BlockPos BASE = new BlockPos(1200, 110, 1200), TOP = BASE.func_177981_b(2);
    private SegmentedDoorLiveChecks() {}
    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException("segmented-door: " + why); }
    /**
     * Resolves the server-side player whose UUID matches the client player, so server tasks act on
     * the same person the client sees.
     */
    private static EntityPlayerMP actor(Minecraft mc) { return mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au()); }

    static boolean tick(Minecraft mc, File output) throws Exception {
        // Stages 6 and 7 are tested before the tick counter, so their delegates run on every call;
        // finishing stage 6 falls straight into stage 7 in the same call.
        if (stage == 6) {
            if (!SegmentedDoorInteractionChecks.tick(mc)) return false;
            stage = 7;
        }
        if (stage == 7) return SegmentedDoorPickLiveChecks.tick(mc);
        mc.field_71474_y.field_82881_y = false; ticks++;
        // Because ticks is never reset, this gate only delays the very first 40 calls of the run.
        if (ticks < 40) return false;
        if (stage == 0) {
            mc.func_147108_a(null);
            // The task runs on the server thread, and get blocks until it finishes, so a require
            // failure inside it surfaces here.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player = actor(mc); WorldServer world = player.func_71121_q();
                Block door = Block.func_149684_b("evmevel:segmented_door");
                // Clears the box from (-2,-1,-2) to (5,6,3) around BASE so blocks left from
                // earlier runs cannot change the result.
                for (BlockPos pos : BlockPos.func_177980_a(BASE.func_177982_a(-2, -1, -2), BASE.func_177982_a(5, 6, 3))) world.func_175698_g(pos);
                // Places three columns of three door blocks in the plane z = BASE.z, with update
                // flag 3.
                for (int column = 0; column < 3; column++) for (int row = 0; row < 3; row++) world.func_180501_a(BASE.func_177982_a(column, row, 0), door.func_176223_P(), 3);
                for (int i = 0; i < 4; i++) DeferredTileLoad.flush(world);
                Item wand = (Item) Item.field_150901_e.func_82594_a(new ResourceLocation("betterbuilderswands:wanddiamond"));
                // A second spelling of the registry path is tried when the first finds nothing.
                if (wand == null) wand = (Item) Item.field_150901_e.func_82594_a(new ResourceLocation("betterbuilderswands:wandDiamond"));
                require(wand != null, "installed BetterBuildersWands JAR required");
                player.func_71033_a(GameType.CREATIVE); player.field_71071_by.func_174888_l(); player.field_71071_by.field_70461_c = 0;
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(wand)); player.field_71075_bZ.field_75101_c = true; player.field_71075_bZ.field_75100_b = true; player.func_71016_p();
                // Moves the player to x+1.5, y+4, z-2 from BASE with yaw 0 and a downward pitch of
                // atan2(1 + eye height, 2.5) degrees; with an eye height of 1.62 that is
                // atan2(2.62, 2.5), about 46 degrees.
                player.field_71135_a.func_147364_a(BASE.func_177958_n() + 1.5, BASE.func_177956_o() + 4, BASE.func_177952_p() - 2, 0F, (float) Math.toDegrees(Math.atan2(1F + player.func_70047_e(), 2.5)));
                // Resends the inventory container so the client sees the wand in slot 0.
                player.func_71120_a(player.field_71069_bz);
            }).get();
            // Applies the same mode, slot and flying flag on the client side, where stage 1 checks
            // them.
            mc.field_71442_b.func_78746_a(GameType.CREATIVE); mc.field_71439_g.field_71071_by.field_70461_c = 0; mc.field_71439_g.field_71075_bZ.field_75100_b = true;
            stage = 1; return false;
        }
        if (stage == 1) {
            // Up to 240 calls are allowed for setup to reach the client; the message reports each
            // value stage 1 waits on.
            if (++wait > 240) throw new IllegalStateException("segmented wand setup timeout stage=" + stage + " mode=" + mc.field_71442_b.func_178889_l() + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c + " held=" + mc.field_71439_g.func_184614_ca() + " pos=" + mc.field_71439_g.func_174791_d());
            SegmentedDoorTile root = SegmentedDoorTile.at(mc.field_71441_e, TOP.func_177974_f());
            ItemStack held = mc.field_71439_g.func_184614_ca();
            // Waits until the middle column's top tile is ready with height 3 and the client holds
            // a betterbuilderswands item in slot 0 in creative mode. A squared distance above 0.1
            // means the teleport has not arrived yet.
            if (root == null || !root.ready() || root.height != 3 || held.func_190926_b() || !held.func_77973_b().getRegistryName().func_110624_b().equals("betterbuilderswands") || mc.field_71439_g.field_71071_by.field_70461_c != 0 || mc.field_71442_b.func_178889_l() != GameType.CREATIVE || mc.field_71439_g.func_70092_e(BASE.func_177958_n() + 1.5, BASE.func_177956_o() + 4, BASE.func_177952_p() - 2) > 0.1D) return false;
            // Sends a real right-click on the upward face of the middle column's top block, aimed
            // at the centre of that face.
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, TOP.func_177974_f(), EnumFacing.UP, new Vec3d(TOP.func_177974_f()).func_72441_c(0.5, 1, 0.5), EnumHand.MAIN_HAND);
            stage = 2; wait = 0; return false;
        }
        if (stage == 2) {
            // Gives the wand 20 calls to act before the server is inspected.
            if (++wait < 20) return false;
            // Collects one reason per column whose tile one row above TOP is missing, not a root,
            // or not four high; an empty result means all three columns grew.
            String failure = mc.func_71401_C().func_175586_a(() -> {
                WorldServer world = actor(mc).func_71121_q(); StringBuilder why = new StringBuilder();
                for (int column = 0; column < 3; column++) {
                    SegmentedDoorTile tile = SegmentedDoorTile.at(world, TOP.func_177984_a().func_177965_g(column));
                    if (tile == null || !tile.isRoot() || tile.height != 4) why.append(" column=").append(column).append(" top=").append(tile == null ? "missing" : tile.topOffset + "/" + tile.height);
                }
                return why.toString();
            }).get();
            require(failure.isEmpty(), "real wand extrusion topology" + failure);
            // The server mutation is verified above; the client headers may arrive later,
            // so keep waiting for them until the bounded timeout.
            for (int column = 0; column < 3; column++) {
                SegmentedDoorTile tile = SegmentedDoorTile.at(mc.field_71441_e, TOP.func_177984_a().func_177965_g(column));
                if (tile == null || !tile.ready() || !tile.isRoot() || tile.height != 4) {
                    // The client is given until wait reaches 120 to receive the headers.
                    if (wait < 120) return false;
                    throw new IllegalStateException("segmented client header missing column=" + column);
                }
            }
            System.out.println("[evmevel][reprolab] segmented-wand PASS real optional wand packet three-column top extrusion server/client headers");
            mc.func_71401_C().func_152344_a(() -> {
                // Puts the configurizer in the main hand and a 64-item block stack in slot 2,
                // which stage 5 expects as the door's custom texture.
                EntityPlayerMP player = actor(mc); player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER)); player.field_71071_by.func_70299_a(2, new ItemStack(Blocks.field_150340_R, 64)); player.func_71120_a(player.field_71069_bz);
            }).get();
            stage = 3; wait = 0; return false;
        }
        if (stage == 3) {
            // Waits for the client inventory to show both items before clicking.
            if (mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER || mc.field_71439_g.field_71071_by.func_70301_a(2).func_77973_b() != Item.func_150898_a(Blocks.field_150340_R)) return false;
            // Uses the configurizer on the new top block of the middle column, one row above TOP.
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, TOP.func_177984_a().func_177974_f(), EnumFacing.UP, new Vec3d(TOP.func_177984_a().func_177974_f()).func_72441_c(0.5, 1, 0.5), EnumHand.MAIN_HAND);
            stage = 4; wait = 0; return false;
        }
        if (stage == 4) {
            if (!(mc.field_71462_r instanceof GuiSegmentedDoor)) return false;
            // Lets the dialog stay open for 5 calls before it is driven.
            if (++wait < 5) return false;
            SegmentedDoorDialogChecks.run(mc, (GuiSegmentedDoor) mc.field_71462_r, output);
            stage = 5; wait = 0; return false;
        }
        if (stage == 5) {
            // After 10 calls the screen is closed so the dialog's packet has had time to reach the
            // server.
            if (++wait < 10) return false; mc.field_71439_g.func_71053_j();
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player = actor(mc); SegmentedDoorTile root = SegmentedDoorTile.at(player.func_71121_q(), TOP.func_177984_a().func_177974_f());
                // The texture must equal the material chosen for the slot 2 stack, confirming that
                // the dialog packet applied every window and custom field.
                require(root.settings.window && root.settings.shape == 3 && root.settings.join && root.cellArtwork.overridden && root.effectiveTexture() == CustomBlockMaterials.choice(player.field_71071_by.func_70301_a(2)), "authorized dialog packet did not configure all window/custom fields");
                SegmentedDoorRuntimeChecks.run(player.func_71121_q(), player); worldEditPaste(player);
            }).get();
            // These client checks start only after the server task, including the WorldEdit paste,
            // has completed.
            SegmentedDoorClockChecks.run(mc); SegmentedDoorRenderChecks.run(mc, output);
            System.out.println("[evmevel][reprolab] segmented-door-live PASS actual wand/configuration packets window/glass rendered matrix legacy compatibility");
            stage = 6; return false;
        }
        // Any stage outside 0 to 7 does nothing and never finishes.
        return false;
    }

    /** Copies an open segmented door column with WorldEdit's clipboard and checks the pasted copy operates independently. */
    private static void worldEditPaste(EntityPlayerMP player) {
        WorldServer world = player.func_71121_q();
        // The source and destination columns lie 5 and 10 blocks along +z from BASE, clear of the
        // wall.
        BlockPos source = BASE.func_177970_e(5), destination = BASE.func_177970_e(10);
        Block door = Block.func_149684_b("evmevel:segmented_door");
        for (BlockPos bottom : new BlockPos[] { source, destination }) {
            // Clears one block below through one above each three-high column.
            for (int y = -1; y < 4; y++) world.func_175698_g(bottom.func_177981_b(y));
        }
        for (int y = 0; y < 3; y++) world.func_180501_a(source.func_177981_b(y), door.func_176223_P(), 3);
        DeferredTileLoad.flush(world);
        SegmentedDoorTile original = SegmentedDoorTile.at(world, source.func_177981_b(2));
        // Opens the original first, so the copy must carry the open target.
        original.operate(player, true);
        try {
            Class<?> vector = Class.forName("com.sk89q.worldedit.Vector");
            Class<?> editSession = Class.forName("com.sk89q.worldedit.EditSession");
            Class<?> clipboardClass = Class.forName("com.sk89q.worldedit.CuboidClipboard");
            Constructor<?> point = vector.getConstructor(int.class, int.class, int.class);
            Class<?> forgeWorldEdit = Class.forName("com.sk89q.worldedit.forge.ForgeWorldEdit");
            Object adapter = forgeWorldEdit.getMethod("getWorld", World.class).invoke(forgeWorldEdit.getField("inst").get(null), world);
            Class<?> worldEdit = Class.forName("com.sk89q.worldedit.WorldEdit");
            Object factory = worldEdit.getMethod("getEditSessionFactory").invoke(worldEdit.getMethod("getInstance").invoke(null));
            Object session = Class.forName("com.sk89q.worldedit.EditSessionFactory").getMethod("getEditSession", Class.forName("com.sk89q.worldedit.world.World"), int.class).invoke(factory, adapter, 16);
            // The clipboard is one wide, three high and one deep, with its origin at the source
            // bottom, so it holds exactly the column.
            Object clipboard = clipboardClass.getConstructor(vector, vector).newInstance(point.newInstance(1, 3, 1), point.newInstance(source.func_177958_n(), source.func_177956_o(), source.func_177952_p()));
            clipboardClass.getMethod("copy", editSession).invoke(clipboard, session);
            clipboardClass.getMethod("paste", editSession, vector, boolean.class).invoke(clipboard, session, point.newInstance(destination.func_177958_n(), destination.func_177956_o(), destination.func_177952_p()), false);
            // Flushes the queued edits so the pasted blocks exist before the tile is read.
            editSession.getMethod("flushQueue").invoke(session);
        } catch (ReflectiveOperationException failure) { throw new IllegalStateException("WorldEdit clipboard fixture", failure); }
        DeferredTileLoad.flush(world);
        SegmentedDoorTile copied = SegmentedDoorTile.at(world, destination.func_177981_b(2));
        // The copy must keep the height, the open target and the saved identity of the original.
        require(copied != null && copied.height == 3 && copied.targetOpen && copied.identity.equals(original.identity), "WorldEdit pasted the open column and its saved UUID");
        copied.operate(player, false);
        // Closing the copy must leave the original open, showing that the two tiles share no live
        // state.
        require(!copied.targetOpen && original.targetOpen, "copied operation remains independent");
        System.out.println("[evmevel][reprolab] segmented-worldedit-paste PASS actual WorldEdit copy/paste keeps independent open targets");
    }

}
