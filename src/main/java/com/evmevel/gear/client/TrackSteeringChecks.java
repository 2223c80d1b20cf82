/*
 * Builds a small vehicle for each combination of style, facing, mount and joined flag, then
 * renders its carried Track into a vertex buffer with steering at full and at zero. It throws
 * IllegalStateException at the first broken expectation. A Track should swivel only when it is
 * unjoined and its mount is TOP or TOP_HIGH. For those cases the checks also cover the steering
 * sign, the fixed trailing support vertices, and zero angle under hover or a saved two-member
 * group. Meshes are compared as raw ints, so any differing value counts as a turn.
 */
package com.evmevel.gear.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.gear.track.TrackAppearance;
import com.evmevel.gear.track.TrackBlock;
import com.evmevel.gear.track.TrackParts;
import com.evmevel.gear.track.TrackRegistry;
import com.evmevel.gear.track.TrackTile;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;

import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.opengl.GL11;

/** Exercises the carried-Track top-mount swivel through emitted vertices. */
public final class TrackSteeringChecks {
    /**
     * Every failed check goes through here, so all messages share one prefix and the run stops at
     * the first failure.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("Track swivel: " + why);
    }

    /**
     * Writes straight and turned PNG snapshots into output only for unjoined NORTH-facing TOP
     * cases, which gives one pair per style.
     */
    public static void run(Minecraft mc, File output) throws Exception {
        int cases = 0;
        for (int style = 0; style < 3; style++) {
            for (EnumFacing face : EnumFacing.field_176754_o) {
                for (TrackAppearance.Mount mount : TrackAppearance.Mount.values()) {
                    for (boolean joined : new boolean[]{false, true}) {
                        // A fresh template per case supplies a base tag. Its TrackStyle and
                        // Appearance entries are then set for this combination, with the
                        // appearance's first argument 1 when joined and 0 otherwise.
                        TrackTile template = new TrackTile();
                        template.func_174878_a(BlockPos.field_177992_a);
                        NBTTagCompound tag = template.func_189515_b(new NBTTagCompound());
                        tag.func_74768_a("TrackStyle", style);
                        tag.func_74782_a("Appearance", new TrackAppearance(joined ? 1 : 0,
                                mount, 0, 0).write());
                        // The vehicle holds three cells: the Track at the origin with the facing
                        // under test, a pilot seat at (3, 0, 0) that is also passed to
                        // VehicleStructure, and a controller in the cell beside the seat.
                        List<VehicleStructure.Cell> cells = new ArrayList<>();
                        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a,
                                TrackRegistry.COMPACT.func_176223_P().func_177226_a(TrackBlock.FACING, face),
                                tag));
                        BlockPos seat = new BlockPos(3, 0, 0);
                        cells.add(new VehicleStructure.Cell(seat,
                                ModBlocks.PILOT_SEAT.func_176223_P(), null));
                        cells.add(new VehicleStructure.Cell(seat.func_177976_e(),
                                ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), null));
                        EntityGroundVehicle craft = new EntityGroundVehicle(mc.field_71441_e);
                        craft.install(new VehicleStructure(cells, seat, EnumFacing.NORTH, 2));
                        // The finally block closes the craft's signals and runs its cleanup call
                        // even when a check throws.
                        try {
                            // The tile is read back from the craft's view, so rendering uses the
                            // carried copy built from the tag rather than the template.
                            TrackTile track = (TrackTile) craft.view.func_175625_s(
                                    BlockPos.field_177992_a);
                            craft.steering = 1.0F;
                            // For example, joined=false with TOP gives true, while joined=true or
                            // a mount other than TOP or TOP_HIGH gives false. A nonzero angle at
                            // full steering must match this in both directions.
                            boolean swivel = !joined && (mount == TrackAppearance.Mount.TOP
                                    || mount == TrackAppearance.Mount.TOP_HIGH);
                            require((TrackSteering.angle(craft, BlockPos.field_177992_a) != 0.0F)
                                    == swivel, "top/single eligibility " + style + face
                                    + mount + joined);
                            // The same tile is rendered twice with only craft.steering changed, so
                            // any difference comes from the swivel. Equal non-empty lengths show
                            // that turning moves vertices without adding or dropping any.
                            int[] turned = vertices(track);
                            craft.steering = 0.0F;
                            int[] straight = vertices(track);
                            require(turned.length == straight.length && turned.length > 0,
                                    "mesh count stable");
                            require(!Arrays.equals(turned, straight) == swivel,
                                    "actual carried mesh must turn only eligible Track body");
                            if (swivel && face == EnumFacing.NORTH
                                    && mount == TrackAppearance.Mount.TOP) {
                                ImageIO.write(TrackTreadChecks.pixels(mc, straight), "png",
                                        new File(output, "track-swivel-" + style + "-straight.png"));
                                ImageIO.write(TrackTreadChecks.pixels(mc, turned), "png",
                                        new File(output, "track-swivel-" + style + "-turned.png"));
                            }
                            // Each remaining check needs an eligible Track, because a
                            // non-swivelling one would pass the sign tests trivially.
                            if (swivel) {
                                craft.steering = 1.0F;
                                require(TrackSteering.angle(craft, BlockPos.field_177992_a) > 0.0F,
                                        "forward steering follows vehicle turn in Track affine coordinates");
                                // The support part is rendered alone with the facing's quarter
                                // turns, and its length marks how many trailing ints of the Track
                                // mesh belong to the mount. This relies on the support being
                                // emitted last, and start > 0 confirms body geometry comes before
                                // it.
                                int[] support = part("track/" + (mount == TrackAppearance.Mount.TOP
                                        ? "top_mount" : "top_mount_high"),
                                        TrackParts.quarterTurns(face));
                                int start = straight.length - support.length;
                                require(start > 0, "separate support geometry");
                                for (int i = start; i < straight.length; i++)
                                    require(straight[i] == turned[i], "top mount must remain fixed while body turns");
                                // Steering of -1 must give a negative angle, mirroring the
                                // positive case.
                                craft.steering = -1.0F;
                                require(TrackSteering.angle(craft, BlockPos.field_177992_a) < 0.0F,
                                        "reverse steering sign");
                                // Hover must zero the angle even with steering set. It is cleared
                                // again so that the next check tests membership alone.
                                craft.hover = true;
                                require(TrackSteering.angle(craft, BlockPos.field_177992_a) == 0.0F,
                                        "Hover disables swivel");
                                craft.hover = false;
                                // Two members at offsets 0 and 1 along z are written into the
                                // Track's own tag and loaded back. This gives the Track a saved
                                // group while its appearance stays unjoined, and the angle must
                                // then be zero.
                                NBTTagList members = new NBTTagList();
                                for (int n = 0; n < 2; n++) {
                                    NBTTagCompound member = new NBTTagCompound();
                                    member.func_74772_a("Offset", new BlockPos(0, 0, n).func_177986_g());
                                    members.func_74742_a(member);
                                }
                                NBTTagCompound grouped = track.func_189515_b(new NBTTagCompound());
                                grouped.func_74782_a("TrackMembers", members);
                                track.func_145839_a(grouped);
                                require(TrackSteering.angle(craft, BlockPos.field_177992_a) == 0.0F,
                                        "saved multi-Track membership cannot swivel even with missing visual seam");
                            }
                        } finally {
                            craft.signals.close();
                            craft.func_70106_y();
                        }
                        // Counted only after every check in the case passed, so the printed total
                        // equals the number of combinations tried.
                        cases++;
                    }
                }
            }
        }
        System.out.println("[examplemod][reprolab] track-swivel PASS cases=" + cases
                + " all-three-styles four-facings TOP/TOP_HIGH fixed-support emitted-body-vertices joined/socket/side/Hover negatives saved-membership");
    }

    /**
     * Renders only the named part into a fresh quad buffer, in the same format as vertices, so its
     * ints can be compared against the tail of the full Track mesh.
     */
    private static int[] part(String name, int turns) {
        BufferBuilder b = new BufferBuilder(0x40000);
        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_176600_a);
        GearModels.drawTrack(name, GearRenderer.Affine.quarterTurn(turns),
                0, 0, 0, 0xF000F0, b, 0);
        return data(b);
    }

    /**
     * Renders the whole tile at the origin, reading the craft's current steering on each call.
     */
    private static int[] vertices(TrackTile tile) {
        BufferBuilder b = new BufferBuilder(0x40000);
        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_176600_a);
        new GearRenderer().renderUncached(tile, 0, 0, 0, 0, b);
        return data(b);
    }

    /**
     * Finishes the buffer and copies its contents out as ints. The array length is the buffer's
     * count times its format's size, so only written data is copied.
     */
    private static int[] data(BufferBuilder b) {
        b.func_178977_d();
        IntBuffer data = b.func_178966_f().asIntBuffer();
        int[] out = new int[b.func_178989_h() * b.func_178973_g().func_181719_f()];
        data.get(out);
        return out;
    }

    private TrackSteeringChecks() {}
}
