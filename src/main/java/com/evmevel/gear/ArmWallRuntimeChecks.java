/*
 * Replays a saved swing arm wall fixture through a small state machine that advances once per
 * client tick, with the world logic run on the integrated server thread. Stage 0 clears the area,
 * rebuilds the fixture from an NBT file, checks the swept collision boxes of every arm
 * configuration and places the player. Stage 1 waits for a client-side click on the arm. Later
 * stages drive the arm out, block it with stone, clear the stone and retry. The static fields
 * carry progress between the client tick and the server task, and once both fixtures pass, control
 * moves to ArmJoinedWallRuntimeChecks.
 */
package com.evmevel.gear;

import com.evmevel.gear.core.GearMotion;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Client-driven runtime checks that replay a saved swing arm wall fixture and its sweep geometry. */
@SideOnly(Side.CLIENT)
public final class ArmWallRuntimeChecks {
    /**
     * stage selects what run does next, ticks counts server passes since the last stage change,
     * and fixture picks which saved arm is driven (0 or 1).
     */
    private static int stage, ticks, fixture;
    /**
     * clicked records that the use packet for the current fixture was sent; negative records that
     * its obstruction round already ran, so the next arrival at full progress finishes the case.
     */
    private static boolean clicked, negative;

    private ArmWallRuntimeChecks() {}

    /**
     * Fixture 0 drives the arm at y 83 and fixture 1 the one at y 85, the same two gears that
     * stage 0 starts.
     */
    private static BlockPos root() { return new BlockPos(-75, 83 + fixture * 2, 160); }

    private static void require(boolean asserted, String name) {
        if (!asserted) throw new IllegalStateException("arm-wall fixture=" + fixture
                + " stage=" + stage + ": " + name);
    }

    public static boolean tick(Minecraft minecraft) throws Exception {
        // Setting this system property skips the wall fixtures and runs only the joined wall
        // checks.
        if (Boolean.getBoolean("evmevel.armJoinedWallOnly"))
            return ArmJoinedWallRuntimeChecks.tick(minecraft);
        if (fixture >= 2) return ArmJoinedWallRuntimeChecks.tick(minecraft);
        minecraft.func_147108_a(null);
        // The click is sent once, only after 20 ticks in stage 1 and once the setup from stage 0
        // shows on the client: creative mode, slot 0 with an empty hand, the player within one
        // block (squared distance below 1.0) of the teleport point, and the arm's tile entity
        // present.
        if (stage == 1 && ticks > 20 && !clicked && minecraft.field_71442_b.func_178889_l() == GameType.CREATIVE
                && minecraft.field_71439_g.field_71071_by.field_70461_c == 0
                && minecraft.field_71439_g.func_184614_ca().func_190926_b()
                && minecraft.field_71439_g.func_70092_e(-71.5D, 84.0D, 157.5D) < 1.0D
                && minecraft.field_71441_e.func_175625_s(root()) instanceof GearTileEntity) {
            minecraft.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                    root(), EnumFacing.EAST, EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
            clicked = true;
        }
        // Runs the pass on the server thread and blocks this client tick until it returns.
        return minecraft.func_71401_C().func_175586_a(() -> {
            WorldServer world = minecraft.func_71401_C().func_71218_a(0);
            EntityPlayerMP player = minecraft.func_71401_C().func_184103_al()
                    .func_181057_v().get(0);
            return run(world, player);
        }).get().booleanValue();
    }

    private static boolean run(WorldServer world, EntityPlayerMP player) throws Exception {
        // ticks resets on every stage change, so each stage gets at most 400 passes and a stalled
        // arm fails here instead of waiting forever.
        require(++ticks < 400, "bounded motion");
        if (stage == 0) {
        // Removes tile entities before the blocks across the whole fixture volume, so no tile
        // entity from an earlier run stays behind at a cleared position.
        for (BlockPos old : BlockPos.func_177980_a(new BlockPos(-78, 78, 154), new BlockPos(-68, 91, 167))) {
            world.func_175713_t(old);
            world.func_175698_g(old);
        }
        NBTTagCompound data;
        // Fails if the evmevel.armWallFixture property is unset, since Paths.get rejects null.
        try (InputStream input = Files.newInputStream(Paths.get(
                System.getProperty("evmevel.armWallFixture")))) {
            data = CompressedStreamTools.func_74796_a(input);
        }
        // Cells holds compound tags (type 10), each with a position, a registry name, a metadata
        // value and an optional Tile compound.
        NBTTagList cells = data.func_150295_c("Cells", 10);
        for (int i = 0; i < cells.func_74745_c(); i++) {
            NBTTagCompound cell = cells.func_150305_b(i);
            BlockPos pos = new BlockPos(
                    cell.func_74762_e("X"), cell.func_74762_e("Y"), cell.func_74762_e("Z"));
            Block block = Block.func_149684_b(cell.func_74779_i("Name"));
            require(block != null, "registered saved block");
            // Flag 2 sends the change to clients without notifying neighbours.
            world.func_180501_a(pos, block.func_176203_a(cell.func_74762_e("Meta")), 2);
            if (cell.func_150297_b("Tile", 10)) {
                world.func_175713_t(pos);
                world.func_175690_a(pos, TileEntity.func_190200_a(world, cell.func_74775_l("Tile")));
            }
        }
        // The sweep checks use the saved root arm's own NBT as a template, so they run with the
        // fixture's settings.
        sweepChecks(world, ((GearTileEntity) world.func_175625_s(root())).func_189515_b(new NBTTagCompound()));
        for (int y : new int[] {83, 85}) {
            ((GearTileEntity) world.func_175625_s(new BlockPos(-75, y, 160))).operator(player);
        }
        // Leaves the player in the state that the click condition in tick tests for, standing at
        // the point whose distance tick measures.
        player.func_71033_a(GameType.CREATIVE);
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        player.field_71071_by.field_70461_c = 0;
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        player.field_71069_bz.func_75142_b();
        player.field_71135_a.func_147364_a(-71.5D, 84, 157.5D, 45.0F, 0.0F);
        stage = 1;
        ticks = 0;
        return false;
        }
        // From here on the checks follow the controller that the root gear resolves to, not the
        // root tile itself.
        GearTileEntity arm = ((GearTileEntity) world.func_175625_s(root())).loadedController();
        require(arm != null, "saved controller available");
        if (ArmTransactions.locked(world, arm.func_174877_v())) return false;

        if (stage == 1) {
            if (!clicked) return false;
            // After 80 ticks, an arm still at full progress with its target set counts as a
            // refused move, and its error text goes into the failure.
            if (ticks > 80 && arm.progress() == 1.0D && arm.target())
                require(false, "saved move refused: " + arm.error());
            // Waits for the arm to settle at progress 0, checks that the stone beside it has not
            // moved, and then sets the target to start the outward move.
            if (arm.progress() != 0.0D) return false;
            require(world.func_180495_p(new BlockPos(-73, 84, 160)).func_177230_c() == Blocks.field_150348_b,
                    "middle block stays in place");
            arm.target(true);
            stage = 2;
            ticks = 0;
            return false;
        }
        // Obstruction round: after 60 ticks the arm must be back at full progress with its target
        // set and a materialized payload, must report a non-empty error, and the stone two blocks
        // east of the root must be back in place.
        if (stage == 3) {
            if (ticks < 60) return false;
            require(arm.progress() == 1.0D && arm.target() && arm.payload() != null && arm.payload().materialized(),
                    "real obstruction refuses at native endpoint: " + arm.error());
            require(!arm.error().isEmpty(), "real obstruction reports a reason");
            require(world.func_180495_p(root().func_177965_g(2)).func_177230_c() == Blocks.field_150348_b,
                    "refused move restores source payload");
            // Removes the obstruction placed one block south of that position and reverses the
            // arm; stage 4 then retries once the arm is back at 0.
            world.func_175698_g(root().func_177965_g(2).func_177968_d());
            arm.target(false);
            stage = 4;
            ticks = 0;
            return false;
        }
        if (stage == 4) {
            if (arm.progress() != 0.0D) return false;
            arm.target(true);
            stage = 2;
            ticks = 0;
            return false;
        }
        // Stage 2 ends up here on every pass, and nothing happens until the arm reaches full
        // progress carrying a materialized payload.
        if (arm.progress() == 1.0D && arm.payload() != null && arm.payload().materialized()) {
            // On the first arrival, stone is placed one block south of the position two blocks
            // east of the root and the arm reverses into stage 3; the second arrival, after the
            // retry, finishes the fixture.
            if (!negative) {
                negative = true;
                world.func_180501_a(root().func_177965_g(2).func_177968_d(),
                        Blocks.field_150348_b.func_176223_P(), 2);
                arm.target(false);
                stage = 3;
                ticks = 0;
                return false;
            }
            require(world.func_180495_p(root().func_177965_g(2)).func_177230_c() == Blocks.field_150348_b,
                    "payload restored exactly once");
            System.out.println("[evmevel] arm-wall case PASS " + fixture);
            // After fixture 0, clears the per-fixture state and returns to stage 1 without
            // rebuilding the world, so the second arm is clicked next; at fixture 2 the next tick
            // hands over to the joined wall checks.
            if (++fixture < 2) {
                stage = 1;
                ticks = 0;
                clicked = false;
                negative = false;
                return false;
            }
            System.out.println("[evmevel] arm-wall independent PASS exact saved pair activation"
                    + " reversal fixed wall touching middle block real obstruction refusal"
                    + " recovery retry");
        }
        return false;
    }

    /**
     * Builds a fresh arm at a spare position for each combination of size, mount face, fold
     * direction and payload mode, then checks that the box swept by each part over every
     * twenty-fourth of the stroke contains that part's real boxes along the way.
     */
    private static void sweepChecks(WorldServer world, NBTTagCompound saved) {
        BlockPos base = new BlockPos(-60, 100, 160);
        int checked = 0;
        for (GearBlock block : new GearBlock[] {GearRegistry.GEAR_SWING_ARM,
                GearRegistry.LARGE_GEAR_SWING_ARM}) {
            world.func_175713_t(base);
            world.func_180501_a(base, block.func_176223_P(), 2);
            for (EnumFacing mount : EnumFacing.values())
                for (GearMotion.Direction direction : GearMotion.Direction.values())
                    for (String mode : new String[] {"ROTATE", "ROTATE_LEVEL"}) {
                // Copies the template, drops its payload, moves it to base and overrides the three
                // orientation keys, so only the arm's own geometry is checked.
                NBTTagCompound tag = saved.func_74737_b();
                tag.func_82580_o("ArmPayload");
                tag.func_74768_a("x", base.func_177958_n());
                tag.func_74768_a("y", base.func_177956_o());
                tag.func_74768_a("z", base.func_177952_p());
                tag.func_74778_a("ArmMountDirection", mount.name());
                tag.func_74778_a("GearDirection", direction.name());
                tag.func_74778_a("GearMode", mode);
                GearTileEntity arm = new GearTileEntity();
                arm.func_145839_a(tag);
                arm.func_145834_a(world);
                world.func_175690_a(base, arm);
                // The hinge axis in world space; a rotation about it moves nothing along that
                // axis, and the three hinge checks below rely on this.
                Vec3d axis = ArmOrientation.vector(mount,
                        direction.axisX(), 0.0D,
                        direction.axisZ());
                // Example: step 0 covers progress 0 to 1/24, and step 23 covers 23/24 to 1.
                for (int step = 0; step < 24; step++) {
                    double progress = step / 24.0D;
                    double end = (step + 1) / 24.0D;
                    List<AxisAlignedBB> first = GearGeometry.boxes(arm, progress);
                    List<AxisAlignedBB> last = GearGeometry.boxes(arm, end);
                    // last is read with the same part index, so both calls must return the same
                    // number of boxes.
                    for (int part = 0; part < first.size(); part++) {
                        AxisAlignedBB enclosed = GearGeometry.swept(
                                arm, part, first.get(part), last.get(part), progress, end);
                        // The 0.000101 margin allows for rounding in the containment tests only,
                        // while the hinge tests compare the unpadded box.
                        AxisAlignedBB inflated = enclosed.func_186662_g(0.000101D);
                        if (axis.field_72450_a != 0.0D) require(enclosed.field_72340_a >= first.get(part).field_72340_a
                                && enclosed.field_72336_d <= first.get(part).field_72336_d,
                                "no sweep inflation along X hinge");
                        if (axis.field_72448_b != 0.0D) require(enclosed.field_72338_b >= first.get(part).field_72338_b
                                && enclosed.field_72337_e <= first.get(part).field_72337_e,
                                "no sweep inflation along Y hinge");
                        if (axis.field_72449_c != 0.0D) require(enclosed.field_72339_c >= first.get(part).field_72339_c
                                && enclosed.field_72334_f <= first.get(part).field_72334_f,
                                "no sweep inflation along Z hinge");
                        // Five phases including both ends; for step 0 these are 0, 1/96, 2/96,
                        // 3/96 and 1/24.
                        for (int sample = 0; sample <= 4; sample++) {
                            double phase = progress + (end - progress) * sample / 4.0D;
                            AxisAlignedBB actual = GearGeometry.boxes(arm, phase).get(part);
                            require(inflated.field_72340_a <= actual.field_72340_a
                                    && inflated.field_72338_b <= actual.field_72338_b
                                    && inflated.field_72339_c <= actual.field_72339_c
                                    && inflated.field_72336_d >= actual.field_72336_d
                                    && inflated.field_72337_e >= actual.field_72337_e
                                    && inflated.field_72334_f >= actual.field_72334_f,
                                    "sweep retains intermediate geometry " + mount
                                            + " " + direction
                                            + " " + mode + " step=" + step
                                            + " part=" + part);
                        }
                    }
                }
                // Counts configurations: two sizes times six faces times the number of directions
                // times two modes.
                checked++;
                world.func_175713_t(base);
            }
        }
        world.func_175698_g(base);
        System.out.println("[evmevel] arm-wall sweep PASS configurations=" + checked
                + " six mounts four fold directions both sizes both payload modes 24 stroke intervals five samples each");
    }
}
