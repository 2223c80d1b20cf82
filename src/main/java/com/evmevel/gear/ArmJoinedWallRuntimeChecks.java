/*
 * Restores a saved joined two-column wall from an NBT fixture and drives it through a full extend
 * and retract cycle. A blocked extension, with an obstacle placed outside the group, must then be
 * refused while folded, and after the obstacle is removed it must extend and retract again. The
 * client side of tick sends a single activating click, and the server side runs as a blocking task
 * on the integrated server thread. Once done is set, every later tick passes straight to
 * ArmRotatingEndpointRuntimeChecks.
 */
package com.evmevel.gear;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class ArmJoinedWallRuntimeChecks {
    private static final BlockPos ROOT = new BlockPos(-75, 83, 160);
    /**
     * The server side increments ticks, and each stage transition resets it to 0; the client-side
     * click condition reads the same counter.
     */
    private static int stage, ticks;
    private static boolean clicked, done;
    private ArmJoinedWallRuntimeChecks() {}
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("arm-joined-wall stage=" + stage
            + " tick=" + ticks + ": " + why);
    }
    public static boolean tick(Minecraft mc) throws Exception {
        // After this sequence passes, control moves to ArmRotatingEndpointRuntimeChecks
        // permanently.
        if (done) return ArmRotatingEndpointRuntimeChecks.tick(mc);
        mc.func_147108_a(null);
        // Waits more than 20 ticks after setup, then checks that the client shows creative mode,
        // slot 0, an empty hand, a position within one block of the teleport target, and the
        // controller tile, before clicking its east face once.
        if (stage == 1 && ticks > 20 && !clicked
                && mc.field_71442_b.func_178889_l() == GameType.CREATIVE
                && mc.field_71439_g.field_71071_by.field_70461_c == 0
                && mc.field_71439_g.func_184614_ca().func_190926_b()
                && mc.field_71439_g.func_70092_e(-71.5, 84, 157.5) < 1
                && mc.field_71441_e.func_175625_s(ROOT) instanceof GearTileEntity) {
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                ROOT, EnumFacing.EAST, EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
            clicked = true;
        }
        return mc.func_71401_C().func_175586_a(() -> run(
            mc.func_71401_C().func_71218_a(0), mc.func_71401_C()
                .func_184103_al().func_181057_v().get(0))).get();
    }
    private static boolean run(WorldServer world, EntityPlayerMP player) throws Exception {
        // Each stage gets fewer than 400 ticks, because every transition resets the counter.
        require(++ticks < 400, "bounded motion");
        if (stage == 0) {
            for (BlockPos p : BlockPos.func_177980_a(new BlockPos(-78, 78, 154),
                    new BlockPos(-68, 91, 167))) {
                world.func_175713_t(p);
                world.func_175698_g(p);
            }
            // Restore the saved joined wall from the fixture next to the configured one.
            Path path = Paths.get(System.getProperty("evmevel.armWallFixture"))
                .resolveSibling("arm-wall-joined-2.6.nbt");
            NBTTagCompound data;
            try (InputStream input = Files.newInputStream(path)) {
                data = CompressedStreamTools.func_74796_a(input);
            }
            NBTTagList cells = data.func_150295_c("Cells", 10);
            // Each cell restores its block from the registry name and metadata. If it has a Tile
            // compound, any auto-created tile entity is replaced by one built from the saved data.
            for (int n = 0; n < cells.func_74745_c(); n++) {
                NBTTagCompound cell = cells.func_150305_b(n);
                BlockPos at = new BlockPos(cell.func_74762_e("X"), cell.func_74762_e("Y"),
                    cell.func_74762_e("Z"));
                Block block = Block.func_149684_b(cell.func_74779_i("Name"));
                require(block != null, "registered saved block");
                world.func_180501_a(at, block.func_176203_a(cell.func_74762_e("Meta")), 2);
                if (cell.func_150297_b("Tile", 10)) {
                    world.func_175713_t(at);
                    world.func_175690_a(at, TileEntity.func_190200_a(world, cell.func_74775_l("Tile")));
                }
            }
            // Both controllers, at y 83 and 85, get the player as operator.
            for (int y : new int[] {83, 85}) ((GearTileEntity) world.func_175625_s(
                new BlockPos(-75, y, 160))).operator(player);
            player.func_71033_a(GameType.CREATIVE);
            player.field_71075_bZ.field_75100_b = true;
            player.func_71016_p();
            player.field_71071_by.field_70461_c = 0;
            player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            player.field_71069_bz.func_75142_b();
            player.field_71135_a.func_147364_a(-71.5, 84, 157.5, 45, 0);
            // The loaded wall must start folded (progress 0), with two columns and a payload of
            // exactly two cells.
            GearTileEntity saved = (GearTileEntity) world.func_175625_s(ROOT);
            require(saved.progress() == 0 && saved.columns().size() == 2
                && saved.payload().blocks.cells.size() == 2, "exact folded joined saved state");
            stage = 1;
            ticks = 0;
            return false;
        }
        // Every later stage works on the loaded controller of the ROOT tile, and fails if that
        // controller is lost or no longer has two columns.
        GearTileEntity arm = ((GearTileEntity) world.func_175625_s(ROOT)).loadedController();
        require(arm != null && arm.columns().size() == 2, "joined controller survives");
        if (ArmTransactions.locked(world, ROOT)) return false;
        if (stage == 1) {
            if (!clicked) return false;
            // If the click has not started the extension after 100 ticks, the controller's error
            // is reported.
            if (ticks > 100 && arm.progress() == 0 && !arm.target())
                require(false, "saved joined extension refused: " + arm.error());
            if (arm.progress() == 1 && arm.payload() != null && arm.payload().materialized()) {
                // Once extended, stone must stand at x -73 for y 83 to 85. Clearing the target
                // then starts the retraction.
                for (int y = 83; y <= 85; y++) require(world.func_180495_p(new BlockPos(-73, y, 160))
                    .func_177230_c() == Blocks.field_150348_b, "all current platform blocks extend");
                arm.target(false);
                stage = 2;
                ticks = 0;
                return false;
            }
            return false;
        }
        if (stage == 3) {
            if (ticks < 60) return false;
            // After 60 ticks, the controller must have dropped the target and stayed folded with
            // its payload intact, and the obsidian must still be in place and not taken into the
            // group.
            require(arm.progress() == 0 && !arm.target() && arm.payload() != null
                && arm.payload().materialized(), "outside obstacle still blocks the folded group safely");
            require(world.func_180495_p(new BlockPos(-74, 84, 162)).func_177230_c()
                == Blocks.field_150343_Z, "obstacle is not captured");
            world.func_175698_g(new BlockPos(-74, 84, 162));
            arm.target(true);
            stage = 4;
            ticks = 0;
            return false;
        }
        if (stage == 4) {
            if (arm.progress() == 1 && arm.payload() != null && arm.payload().materialized()) {
                arm.target(false);
                stage = 5;
                ticks = 0;
                return false;
            }
            return false;
        }
        // Stages 2 and 5 share this retraction check: wait until folded with a materialized
        // payload, then require stone at x -75, z 162 for y 83 to 85.
        if (arm.progress() != 0 || arm.payload() == null || !arm.payload().materialized()) return false;
        for (int y = 83; y <= 85; y++) require(world.func_180495_p(new BlockPos(-75, y, 162))
            .func_177230_c() == Blocks.field_150348_b, "all current platform blocks retract");
        if (stage == 2) {
            // Place an obstacle outside the group before extending again.
            world.func_180501_a(new BlockPos(-74, 84, 162), Blocks.field_150343_Z.func_176223_P(), 2);
            arm.target(true);
            stage = 3;
            ticks = 0;
            return false;
        }
        // Stage 5 lands here after the second retraction; done hands later ticks over to the next
        // checks.
        System.out.println("[northwind] arm-joined-wall saved PASS exact joined rotating "
            + "payload edited native endpoint full reversal");
        done = true;
        return false;
    }
}
