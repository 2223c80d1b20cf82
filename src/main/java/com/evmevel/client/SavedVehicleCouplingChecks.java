/*
 * Drives a saved-world coupling check one client tick at a time, using the static stage and ticks
 * counters kept across calls. Stage 0 waits 40 ticks and then, on the server side, finds the saved
 * 83-cell craft by position and records its id and inserted tokens. It also resets the player and
 * searches for a standing spot whose ray hits the coupler cell HEAD. Stage 1 waits until the
 * client sees the same setup and aim, then sends one VehicleNetwork packet. Stage 2 waits 80 ticks
 * and requires that the craft split into a 29-cell part and a 54-cell part with the expected
 * headings, clear poses and unchanged tokens.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVehicleController;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.network.PacketHandler;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCouplings;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/** World/client half of the saved accepted Taxi proof. */
final class SavedVehicleCouplingChecks {
    /**
     * The values are 0 for setup, 1 for aiming and sending the packet, and 2 for verification;
     * each transition also resets ticks.
     */
    private static int stage;
    /**
     * Counts calls within the current stage and appears in every require message, so a failure
     * reports where it happened.
     */
    private static int ticks;
    /**
     * UUID of the saved craft, captured in stage 0; later stages find the craft again by this id
     * because the split must keep it on the original entity.
     */
    private static UUID id;
    /**
     * A cell position in the craft's own grid; craft.toWorld converts it to world coordinates for
     * aiming.
     */
    private static final BlockPos HEAD = new BlockPos(2, 1, 13);
    /**
     * Token tags captured before the split; stage 2 compares them against the tags found on the
     * parts afterwards.
     */
    private static List<NBTTagCompound> beforeCredentials;

    private static void require(boolean ok, String why) {
        if (!ok)
            throw new IllegalStateException("saved coupling stage=" + stage + " tick=" + ticks + ": " + why);
    }

    /**
     * Walks source.cells in order and collects, for each cell whose tile data holds a compound tag
     * under "InsertedToken" (NBT type id 10), a fresh compound carrying that tag under the same
     * key. Cells with null tile data are skipped, so an empty list means no tokens.
     */
    private static List<NBTTagCompound> credentials(final VehicleStructure source) {
        final List<NBTTagCompound> out = new ArrayList<>();
        for (final VehicleStructure.Cell cell : source.cells) {
            final NBTTagCompound data = cell.tileData();
            if (data != null && data.func_150297_b("InsertedToken", 10)) {
                final NBTTagCompound row = new NBTTagCompound();
                row.func_74782_a("InsertedToken", data.func_74781_a("InsertedToken").func_74737_b());
                out.add(row);
            }
        }
        return out;
    }

    /**
     * Returns false while a stage is still waiting and true once stage 2's checks pass. Any failed
     * require throws; when it happens inside a server task, the failure comes back through that
     * task's get().
     */
    static boolean tick(final Minecraft mc) throws Exception {
        mc.field_71474_y.field_82881_y = false;
        mc.func_147108_a(null);
        // actor is the server-side player with the same UUID as the client player; the server
        // tasks run against actor and its world.
        final EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
        final WorldServer world = actor.func_71121_q();
        if (stage == 0) {
            if (++ticks < 40) return false;
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle craft = null;
                // Accepts any vehicle within 2 blocks on X and Z of (-128.7567, 52.7564); if
                // several match, the last one iterated wins.
                for (final Entity e : world.field_72996_f)
                    if (e instanceof EntityGroundVehicle && Math.abs(e.field_70165_t + 128.7567) < 2 && Math.abs(e.field_70161_v - 52.7564) < 2)
                        craft = (EntityGroundVehicle) e;
                require(craft != null && craft.structure != null && craft.structure.cells.size() == 83,
                    "exact saved 83-block craft near -132,74,60");
                // Taxi mode here means hover is false, and exactly two of the 83 cells must hold a
                // BlockVehicleController.
                require(!craft.hover && craft.structure.cells.stream()
                    .filter(c -> c.state.func_177230_c() instanceof BlockVehicleController).count() == 2,
                    "two saved controllers and Taxi mode");
                id = craft.func_110124_au(); beforeCredentials = credentials(craft.structure);
                require(beforeCredentials.size() == 2, "two original immutable InsertedToken envelopes");
                // The difference from the saved heading of 106.75021 is wrapped before it is
                // compared with 0.001, so a heading that differs only by whole turns also passes.
                require(Math.abs(MathHelper.func_76142_g(
                    craft.field_70177_z - 106.75021f)) < 0.001, "saved noncardinal root heading");
                craft.stopForParking();
                System.out.println("[evmevel][reprolab] saved-coupling START heading=" + craft.field_70177_z
                    + " pos=" + craft.field_70165_t + "," + craft.field_70163_u + "," + craft.field_70161_v
                    + " validPose=" + craft.articulation.validPose()
                    + " pitches=" + craft.articulation.jointPitch(0) + ","
                    + craft.articulation.jointPitch(1));
                // Puts the actor in survival with slot 0 selected and an empty main hand, then
                // sends slot 0 to the client. Stage 1 waits for exactly these three conditions
                // before it acts.
                actor.func_184210_p();
                actor.func_71033_a(GameType.SURVIVAL);
                actor.field_71075_bZ.field_75100_b = true; actor.field_71075_bZ.field_75101_c = true;
                actor.func_71016_p();
                actor.field_71071_by.field_70461_c = 0; actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                actor.func_71120_a(actor.field_71069_bz);
                actor.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
                // Adding .5 on each axis aims at the centre of the HEAD cell rather than its
                // corner.
                final Vec3d target = craft.toWorld(new Vec3d(HEAD).func_72441_c(.5, .5, .5), HEAD);
                boolean aimed = false;
                // Tries each facing in field_176754_o. The actor stands two blocks out from the
                // target along that facing's x/z offset, with its Y lowered by func_70047_e(), and
                // level pitch. The yaw is atan2(dx, -dz): for dx=1, dz=0 it is 90 degrees, which
                // faces back toward the target.
                for (EnumFacing side : EnumFacing.field_176754_o) {
                    actor.func_70634_a(target.field_72450_a + side.func_82601_c() * 2, target.field_72448_b - actor.func_70047_e(),
                        target.field_72449_c + side.func_82599_e() * 2);
                    actor.field_70177_z = (float)Math.toDegrees(Math.atan2(
                        side.func_82601_c(), -side.func_82599_e()));
                    actor.field_70125_A = 0;
                    final VehicleInteraction.Target hit = VehicleInteraction.pointed(actor);
                    // A spot counts only if the ray hits this craft at the HEAD cell; the first
                    // side that works stops the search and leaves the actor there.
                    if (hit != null && hit.craft == craft && hit.hit.cell.pos.equals(HEAD)) {
                        aimed = true; break;
                    }
                }
                require(aimed, "saved coupler ray available");
                // Pushes the chosen position and angles through the actor's connection, so the
                // client player ends up where the server-side ray succeeded.
                actor.field_71135_a.func_147364_a(
                    actor.field_70165_t, actor.field_70163_u, actor.field_70161_v, actor.field_70177_z, actor.field_70125_A);
            }).get();
            stage = 1; ticks = 0; return false;
        }
        // Applies to stages 1 and 2; because ticks resets between them, each stage fails after 499
        // calls.
        require(++ticks < 500, "bounded client click and split");
        if (stage == 1) {
            if (mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
                || mc.field_71439_g.field_71071_by.field_70461_c != 0 || !mc.field_71439_g.func_184614_ca().func_190926_b()) return false;
            final VehicleInteraction.Target hit = VehicleInteraction.pointed(mc.field_71439_g);
            // The client repeats the ray itself and waits until it hits the same craft (by UUID)
            // at HEAD, so the packet reflects a real client-side aim.
            if (hit == null || !hit.craft.func_110124_au().equals(id) || !hit.hit.cell.pos.equals(HEAD)) return false;
            // A packet of kind 8 that carries the craft's entity number, its UUID as the token and
            // HEAD as the origin.
            final VehicleNetwork.Packet p = new VehicleNetwork.Packet(8);
            p.entity = hit.craft.func_145782_y(); p.token = id; p.origin = HEAD;
            PacketHandler.INSTANCE.sendToServer(p);
            stage = 2; ticks = 0; return false;
        }
        // Stage 2 gives the server 80 ticks to process the packet before verifying; the bound
        // above still applies.
        if (ticks < 80) return false;
        mc.func_71401_C().func_152344_a(() -> {
            final EntityGroundVehicle craft = (EntityGroundVehicle) world.func_175733_a(id);
            require(craft != null && craft.structure != null, "retained original owner");
            // If no coupler tile is left at HEAD in the craft's view, status becomes "head
            // rebased"; status is used only in messages.
            final TileCoupler head = (TileCoupler) craft.view.func_175625_s(HEAD);
            final String status = head == null ? "head rebased" : head.status();
            final List<EntityGroundVehicle> owners = new ArrayList<>();
            // Gathers live vehicles that have a structure and lie within 24 blocks of (-130, 60)
            // on X and Z.
            for (final Entity e : world.field_72996_f)
                if (e instanceof EntityGroundVehicle && !e.field_70128_L
                    && Math.abs(e.field_70165_t + 130) < 24 && Math.abs(e.field_70161_v - 60) < 24
                    && ((EntityGroundVehicle) e).structure != null)
                    owners.add((EntityGroundVehicle) e);
            System.out.println("[evmevel][reprolab] saved-coupling RESULT retainedCells="
                + craft.structure.cells.size() + " status=" + status + " nearby=" + owners.size());
            require(craft.structure.cells.size() < 83,
                "clicked coupler splits exact saved craft: " + status);
            int total = 0, parts = 0; final Set<Integer> sizes = new HashSet<>();
            final List<NBTTagCompound> afterCredentials = new ArrayList<>();
            // Counts only the original craft and smaller vehicles that contain a controller, so
            // unrelated nearby vehicles do not affect the totals.
            for (EntityGroundVehicle e : owners)
                if (e.func_110124_au().equals(id) || (e.structure.cells.stream().anyMatch(
                    cell -> cell.state.func_177230_c() instanceof BlockVehicleController)
                    && e.structure.cells.size() < 83)) {
                    require(!e.hover, "both separated vehicles stay Taxi");
                    final int cells = e.structure.cells.size();
                    require(cells == 29 || cells == 54, "exact saved split part sizes29/54");
                    sizes.add(cells);
                    // The 29-cell part must keep the original heading of 106.75021, while the
                    // 54-cell part must have 114.99635.
                    final float expected = cells == 29 ? 106.75021f : 114.99635f;
                    require(Math.abs(MathHelper.func_76142_g(
                        e.field_70177_z - expected)) < 0.001,
                        "saved split noncardinal heading " + cells + " got=" + e.field_70177_z);
                    afterCredentials.addAll(credentials(e.structure));
                    // For every coupler cell that still has a pair, the coupler tile must report
                    // no pending requested() release.
                    for (final VehicleStructure.Cell cell : e.structure.couplers) {
                        if (VehicleCouplings.hasPair(e, cell.pos))
                            require(!((TileCoupler) e.view.func_175625_s(cell.pos)).requested(),
                                "unclicked connection does not retain a stale manual release request");
                    }
                    require(e.articulation.validPose(),
                        "separated Taxi geometry stays clear of terrain and the other vehicle: "
                        + e.func_110124_au());
                    System.out.println("[evmevel][reprolab] saved-coupling owner cells="
                        + e.structure.cells.size() + " heading=" + e.field_70177_z
                        + " pos=" + e.field_70165_t + "," + e.field_70163_u + "," + e.field_70161_v
                        + " poseClear=true");
                    total += e.structure.cells.size(); parts++;
                }
            // For example, parts of 29 and 54 cells give parts=2 and total=83; a missing part or
            // an extra vehicle changes one of these counts.
            require(parts == 2 && total == 83, "exactly two complete Taxi vehicles with all 83 blocks; actual="
                + parts + "/" + total);
            require(sizes.equals(new HashSet<>(Arrays.asList(29, 54))), "one29-cell and one54-cell owner");
            // Compares the tokens as a multiset. Each tag found after the split removes one equal
            // entry from a copy of the list taken before it, so a duplicated tag fails remove().
            // Leftover entries fail isEmpty().
            final List<NBTTagCompound> remaining = new ArrayList<>(beforeCredentials);
            require(afterCredentials.size() == beforeCredentials.size(), "two physical credential envelopes, no mint/loss");
            for (final NBTTagCompound item : afterCredentials)
                require(remaining.remove(item), "exact immutable inserted credential including opaque item data");
            require(remaining.isEmpty(), "all original credential envelopes retained exactly once");
            System.out.println("[evmevel][reprolab] saved-coupling credentials PASS envelopes="
                + afterCredentials.size() + " rawExact=true noSyntheticInventorySerialization");
            System.out.println("[evmevel][reprolab] saved-coupling PASS exact83 original terrain real Survival packet noncardinal fractional positions two Taxi entities");
        }).get();
        return true;
    }

    private SavedVehicleCouplingChecks() { }
}
