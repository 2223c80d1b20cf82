/*
 * Drives a client-side harvest test over twenty fixtures, advancing one step per tick call and
 * returning true once all are done. Static fixture, phase and ticks carry the state between calls:
 * phase 0 builds the fixture on the integrated server thread, phase 1 waits 20 ticks, aims the
 * player and fires a real left click, and phase 2 waits 20 more ticks before checking removal on
 * the server and then the client world. Fixtures 0 to 11 are three-column rows of fixed canopies;
 * 12 to 19 are single opened front canopies, whose footprint and swept bounds are saved in phase 0
 * for the later checks.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.tiles.TileEntityCanopy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.Packet;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Real mouse input for fixed canopy sets and opened front canopies. */
final class CanopyTargetedHarvestClientChecks {
    /**
     * All fixtures are rooted here, and each phase 0 clears a cube around it.
     */
    private static final BlockPos BASE = new BlockPos(8, 100, 8);
    private static int fixture, phase, ticks;
    /**
     * Filled in phase 0 on the server thread and read in phase 2 for front fixtures.
     */
    private static List<BlockPos> formerFootprint;
    private static AxisAlignedBB formerRegion;

    private static void require(boolean value, String what) {
        if (!value) throw new IllegalStateException("canopy harvest click: " + what + " fixture=" + fixture);
    }

    private static BlockCanopy block() {
        // Fixtures 0 to 5 use canopy, 6 to 11 long_canopy, 12 to 15 front_canopy_glass and 16 to
        // 19 large_front_canopy_glass.
        return (BlockCanopy) Block.func_149684_b("evmevel:" + (fixture < 6 ? "canopy" : fixture < 12 ? "long_canopy"
            : fixture < 16 ? "front_canopy_glass" : "large_front_canopy_glass"));
    }

    private static EnumFacing facing() {
        // Row fixtures face north for fixture % 6 below 3 and east otherwise, so fixture 7 faces
        // north; front fixtures cycle through the facing list by fixture % 4.
        return fixture < 12 ? (fixture % 6 < 3 ? EnumFacing.NORTH : EnumFacing.EAST) : EnumFacing.field_176754_o[fixture % 4];
    }

    private static int column() {
        // Row fixtures aim at column fixture % 3, so fixture 7 aims at the middle column; front
        // fixtures use 0, which is the root at BASE.
        return fixture < 12 ? fixture % 3 : 0;
    }

    /** Places each fixture through the block's placement path, then left-clicks the aimed component. */
    static boolean tick(Minecraft mc) throws Exception {
        // Every later call after all twenty fixtures reports completion without acting.
        if (fixture >= 20) return true;
        BlockCanopy block = block();
        EnumFacing facing = facing();
        if (phase == 0) {
            mc.func_147108_a(null);
            // Empties the main hand on both the client and server player so the click is a
            // bare-hand harvest.
            mc.field_71439_g.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            // Scheduled on the server thread and joined with get, so placement finishes before
            // phase 1 starts counting ticks.
            mc.func_71401_C().func_152344_a(() -> {
                World world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                player.field_71134_c.func_73076_a(GameType.CREATIVE);
                // Front fixtures clear a radius of 12 instead of 6, leaving room for the deeper
                // opened shell.
                int radius = fixture < 12 ? 6 : 12;
                for (BlockPos cell : BlockPos.func_177980_a(BASE.func_177982_a(-radius, -radius, -radius),
                    BASE.func_177982_a(radius, radius, radius))) world.func_175698_g(cell);
                IBlockState state = block.func_176223_P().func_177226_a((IProperty) BlockCanopy.FACING, facing);
                // Rows place three roots stepped sideways along the facing's rotation; each goes
                // through the block's placement handler with a null placer and a stack carrying
                // the fixture's settings as NBT.
                for (int x = 0; x < (fixture < 12 ? 3 : 1); x++) {
                    BlockPos root = BASE.func_177967_a(facing.func_176746_e(), x);
                    world.func_180501_a(root, state, 3);
                    LargeCanopySettings settings = new LargeCanopySettings();
                    settings.motion = fixture % 6 < 3 ? 0 : 1;
                    settings.angle = 0;
                    if (fixture >= 12) {
                        // Front fixtures are openable at depth 32, with mount and hinge both equal
                        // to fixture % 4.
                        settings.depth = 32;
                        settings.mount = fixture % 4;
                        settings.hinge = fixture % 4;
                        settings.openable = true;
                    }
                    NBTTagCompound n = new NBTTagCompound();
                    settings.write(n);
                    ItemStack stack = new ItemStack(block);
                    stack.func_77982_d(n);
                    block.func_180633_a(world, root, state, null, stack);
                }
                TileEntityCanopy owner = TileEntityCanopy.at(world, BASE);
                // Footprint is taken from every root before the pose changes, so later checks
                // cover each cell the assembly claimed.
                formerFootprint = new ArrayList<>();
                for (int x = 0; x < (fixture < 12 ? 3 : 1); x++)
                    formerFootprint.addAll(TileEntityCanopy.at(world, BASE.func_177967_a(facing.func_176746_e(), x)).cells());
                formerRegion = owner.selectionBounds();
                // Row fixtures with fixture % 6 below 3 start closed, the rest fully open; the
                // region is unioned across both poses so it covers the swept volume.
                owner.progress = owner.previous = fixture < 12 && fixture % 6 < 3 ? 0.0F : 1.0F;
                owner.targetOpen = owner.progress == 1.0F;
                formerRegion = formerRegion.func_111270_a(owner.selectionBounds());
                owner.sync();
            }).get();
            phase = 1;
            ticks = 0;
            return false;
        }
        // The 20-tick wait gives the client world time to receive the synchronized assembly.
        if (++ticks < 20) return false;
        if (phase == 1) {
            TileEntityCanopy tile = TileEntityCanopy.at(mc.field_71441_e, BASE);
            require(tile != null, "client assembly synchronized");
            RayTraceResult aimed = CanopyTargetedHarvestRuntimeChecks.aim(mc.field_71441_e, mc.field_71439_g,
                tile.owner(), fixture < 12 ? column() : block.width / 2);
            require(aimed != null, "visible shell can be aimed kind=" + block.kind + " facing=" + facing
                + " pose=" + tile.progress + " settings=" + tile.large.key() + " bounds=" + tile.selectionBounds());
            // Copying current position and rotation into the previous-tick fields makes the
            // mouse-over at partial tick 1.0 use exactly the aimed pose.
            mc.field_71439_g.field_70169_q = mc.field_71439_g.field_70142_S = mc.field_71439_g.field_70165_t;
            mc.field_71439_g.field_70167_r = mc.field_71439_g.field_70137_T = mc.field_71439_g.field_70163_u;
            mc.field_71439_g.field_70166_s = mc.field_71439_g.field_70136_U = mc.field_71439_g.field_70161_v;
            mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z;
            mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A;
            mc.field_71460_t.func_78473_a(1.0F);
            mc.field_71442_b.func_78765_e();
            BlockPos expected = BASE.func_177967_a(facing.func_176746_e(), column());
            require(mc.field_71476_x != null && mc.field_71476_x.field_72313_a == RayTraceResult.Type.BLOCK
                && mc.field_71476_x.func_178782_a().equals(expected), "actual mouse-over selects requested component actual="
                + (mc.field_71476_x == null ? "null" : mc.field_71476_x.func_178782_a()) + " expected=" + expected);
            // Sends the aimed position and rotation to the server before clicking, so the server
            // judges the harvest from the same view.
            mc.field_71439_g.field_71174_a.func_147297_a((Packet) new CPacketPlayer.PositionRotation(mc.field_71439_g.field_70165_t,
                mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v, mc.field_71439_g.field_70177_z,
                mc.field_71439_g.field_70125_A, false));
            // Invokes Minecraft.clickMouse by reflection to go through the game's own left-click
            // path.
            ReflectionHelper.findMethod(Minecraft.class, "clickMouse", "func_147116_af").invoke(mc);
            phase = 2;
            ticks = 0;
            return false;
        }
        mc.func_71401_C().func_152344_a(() -> {
            World world = mc.func_71401_C().func_71218_a(0);
            // For rows, only the aimed column's cells may be air while the other two columns keep
            // the block; all three are then cleared before the next fixture.
            if (fixture < 12) {
                for (int x = 0; x < 3; x++) for (BlockPos cell : block.cells(
                    BASE.func_177967_a(facing.func_176746_e(), x), facing))
                    require(x == column() ? world.func_175623_d(cell) : world.func_180495_p(cell).func_177230_c() == block,
                        "server harvest removes requested column only cell=" + cell);
                for (int x = 0; x < 3; x++) for (BlockPos cell : block.cells(
                    BASE.func_177967_a(facing.func_176746_e(), x), facing))
                    world.func_175698_g(cell);
            } else for (BlockPos cell : formerFootprint)
                require(world.func_175623_d(cell) && TileEntityCanopy.at(world, cell) == null,
                    "server opened-front helper removed cell=" + cell + " state=" + world.func_180495_p(cell)
                    + " tile=" + world.func_175625_s(cell));
            // The region is shrunk by 1e-5 so collision boxes merely touching its faces do not
            // count.
            if (fixture >= 12) require(world.func_184144_a(null, formerRegion.func_186664_h(1.0e-5)).isEmpty(),
                "server opened-front swept collision cleared");
        }).get();
        // Repeats the front-fixture removal and collision checks on the client world, after the
        // server checks have finished.
        if (fixture >= 12) {
            for (BlockPos cell : formerFootprint) require(mc.field_71441_e.func_175623_d(cell)
                && TileEntityCanopy.at(mc.field_71441_e, cell) == null,
                "client opened-front helper removed cell=" + cell + " state=" + mc.field_71441_e.func_180495_p(cell)
                + " tile=" + mc.field_71441_e.func_175625_s(cell));
            require(mc.field_71441_e.func_184144_a(null, formerRegion.func_186664_h(1.0e-5)).isEmpty(),
                "client opened-front swept collision cleared");
        }
        ++fixture;
        phase = 0;
        ticks = 0;
        if (fixture == 20) System.out.println("[evmevel][reprolab] canopy-harvest-clicks PASS"
            + " real-Minecraft-left-click server-packet both-depths left-middle-right"
            + " closed-slide rotated-open-hinge opened-front-widths3,5 mounts4"
            + " client-server-helper-collision-removal");
        return fixture >= 20;
    }

    private CanopyTargetedHarvestClientChecks() {}
}
