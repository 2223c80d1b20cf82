/*
 * Builds a test scene the way a player would, with checks throughout: it clears a box around ROOT,
 * lays a stone floor and two pillars, stacks two five-section swing-arm columns on them,
 * configures both arms alike, then places and activates a Core frame above. Each step is checked
 * through need, so the first mismatch throws with a message that names the step. build records
 * every floor and pillar state in SUPPORTS, and intact compares the world against that record, so
 * intact only means something after build has run. place is the shared helper that puts one block
 * down through the held item's own use path and checks that it landed.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.machines.CoreLayout;
import com.evmevel.tiles.TileEntityConstructor;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/** Builds two joined swing-arm columns on real pillars with an Oculus Drive Core frame above them. */
final class ArmCoreGapRaisedFixture {
    static final BlockPos ROOT = ArmCoreFixture.ROOT;
    /**
     * Maps each support position to its placed state. Insertion order is kept, so intact walks
     * positions in placement order, and a repeated position only replaces its value.
     */
    static final Map<BlockPos,IBlockState> SUPPORTS = new LinkedHashMap<>();
    private ArmCoreGapRaisedFixture() {}

    /**
     * Every construction step goes through this check, so the first failed expectation stops the
     * build with a message naming that step.
     */
    private static void need(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("Raised Oculus construction: "+why);
    }

    /**
     * Requires the target cell to pass the first world check, then gives the actor one block and
     * uses it against that same cell on its UP face with a centred hit. Only a SUCCESS result that
     * leaves exactly this block there is accepted.
     */
    private static void place(WorldServer world, EntityPlayerMP actor, Block block, BlockPos at) {
        need(world.func_175623_d(at), "clear construction cell "+at);
        actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block));
        need(actor.func_184614_ca().func_179546_a(actor, world, at, EnumHand.MAIN_HAND,
            EnumFacing.UP, 0.5F, 0.5F, 0.5F)==EnumActionResult.SUCCESS
            && world.func_180495_p(at).func_177230_c()==block,
            "ordinary item placement "+block.getRegistryName()+" "+at);
    }

    /**
     * Order matters: the pillars must exist before the arms, because each section is placed
     * against a support, the arms come before the Core, and the frame comes before activation.
     * Returns the rebuilt root arm once its mode, hinge and directions match.
     */
    static GearTileEntity build(WorldServer world, EntityPlayerMP actor) {
        ArmCoreFixture.enableCaps();
        ArmCoreFixture.emptyHands(actor, GameType.CREATIVE);
        // Puts the actor half a cell into ROOT's x, one cell above it and 4.5 cells along +z, with
        // view angles 180 and 0.
        actor.field_71135_a.func_147364_a(ROOT.func_177958_n()+.5, ROOT.func_177956_o()+1,
            ROOT.func_177952_p()+4.5, 180, 0);
        // The floor is seven cells below ROOT, the bottom layer of the cleared box.
        int floor = ROOT.func_177956_o()-7;
        // Clears an 11 by 17 by 15 box (x -4..6, y -7..9, z -9..5 from ROOT), so later place calls
        // find their cells empty.
        for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-4,-7,-9), ROOT.func_177982_a(6,9,5)))
            if (!world.func_175623_d(at)) world.func_175698_g(at);

        /* A real, ordinary mounting surface: a floor plus one actual pillar under
           each initial column, leaving a one-cell gap between the columns. */
        for (int x=-4; x<=6; x++) for (int z=-9; z<=5; z++) {
            // Uses the same x and z span as the cleared box: 11 by 15 gives 165 stone cells.
            BlockPos at = new BlockPos(ROOT.func_177958_n()+x, floor, ROOT.func_177952_p()+z);
            place(world, actor, Blocks.field_150348_b, at);
            SUPPORTS.put(at, world.func_180495_p(at));
        }
        // Pillars at x offsets 0 and 2 run from one above the floor to one below ROOT, six cells
        // each. This leaves x offset 1 open as the gap between the columns.
        for (int x : new int[]{0,2}) for (int y=floor+1; y<ROOT.func_177956_o(); y++) {
            BlockPos at = new BlockPos(ROOT.func_177958_n()+x, y, ROOT.func_177952_p());
            place(world, actor, Blocks.field_150348_b, at);
            SUPPORTS.put(at, world.func_180495_p(at));
        }
        for (int x : new int[]{0,2}) {
            actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(GearRegistry.GEAR_SWING_ARM, 5));
            for (int y=0; y<5; y++) {
                // Each use targets the cell below the wanted section. For y=0 that is the pillar
                // top at ROOT.y-1, and later passes click the previous section, up to ROOT.y+4.
                BlockPos support = ROOT.func_177982_a(x,y-1,0);
                need(actor.func_184614_ca().func_179546_a(actor, world, support, EnumHand.MAIN_HAND,
                    EnumFacing.UP, 0.5F, 0.5F, 0.5F)==EnumActionResult.SUCCESS,
                    "ordinary supported arm section");
            }
            GearTileEntity arm=(GearTileEntity)world.func_175625_s(ROOT.func_177982_a(x,0,0));
            // The column is read from its lowest section at ROOT level and must report exactly
            // five sections after rebuild.
            need(arm.rebuild() && arm.assembly().columnHeight()==5, "five real sections");
        }
        for (int x : new int[]{0,2}) {
            GearTileEntity arm=(GearTileEntity)world.func_175625_s(ROOT.func_177982_a(x,0,0));
            NBTTagCompound settings=arm.settings();
            settings.func_74757_a("RotatePayload", true);
            // Enum settings are stored by ordinal, so reordering those enums changes what these
            // stored values mean.
            settings.func_74768_a("Direction", GearMotion.Direction.SOUTH.ordinal());
            settings.func_74757_a("MiddleHinge", true);
            settings.func_74768_a("HingeMode", ArmHinge.Mode.DOUBLE.ordinal());
            settings.func_74768_a("KinkDirection", GearMotion.Direction.SOUTH.ordinal());
            settings.func_74757_a("JoinArms", true);
            settings.func_74768_a("JoinRange", 8);
            settings.func_74780_a("StartAngle", 0.0);
            settings.func_74780_a("ActiveAngle", 90.0);
            arm.configure(settings);
        }

        BlockConstructorCore core=(BlockConstructorCore)Block.field_149771_c.func_82594_a(
            new ResourceLocation("evmevel:oculus_drive_core"));
        // The Core sits one cell above the top of the x=0 column, which is at ROOT.y+4.
        BlockPos owner=ROOT.func_177981_b(5);
        // Yaw is reset to 0 before placing, and the check below requires the placed Core to face
        // NORTH.
        actor.field_70177_z=0;
        place(world, actor, core, owner);
        IBlockState wanted=world.func_180495_p(owner);
        need(wanted.func_177229_b(BlockVandorDirectional.FACING)==EnumFacing.NORTH,
            "ordinary placed Core facing");
        Block matter=(Block)Block.field_149771_c.func_82594_a(
            new ResourceLocation("evmevel:programmable_block"));
        // The trailing 0 and 2 are the corner values that the activated machine must later report
        // back.
        CoreLayout layout=new CoreLayout(3,3,3, EnumFacing.NORTH.ordinal(),0,2);
        for (int x=0; x<3; x++) for (int y=0; y<3; y++) for (int z=0; z<3; z++) {
            BlockPos at=owner.func_177982_a(layout.x(x,z), y, layout.z(x,z));
            // Only frame cells of the 3x3x3 volume get programmable blocks, and the owner cell is
            // skipped because the Core already occupies it.
            if (!at.equals(owner) && layout.frame(x,y,z)) place(world, actor, matter, at);
        }
        actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        TileEntityConstructor machine=(TileEntityConstructor)world.func_175625_s(owner);
        need(core.func_180639_a(world, owner, wanted, actor, EnumHand.MAIN_HAND,
            EnumFacing.NORTH, .5F, .5F, .5F) && machine.formed(), "ordinary frame activation");
        need(machine.layout().cornerX==0 && machine.layout().cornerZ==2,
            "same saved Core corner and facing");

        // ROOT holds the base of the x=0 column, and after rebuild it must see both columns joined
        // across the one-cell gap.
        GearTileEntity root=(GearTileEntity)world.func_175625_s(ROOT);
        need(root.rebuild() && root.columns().size()==2 && root.assembly().columnHeight()==5,
            "two matching joined real columns");
        need(root.mode()==GearMotion.Mode.ROTATE && root.hingeMode()==ArmHinge.Mode.DOUBLE
            && root.direction()==GearMotion.Direction.SOUTH
            && root.kinkDirection()==GearMotion.Direction.SOUTH,
            "same ROTATE/Double/South mechanism");
        ArmCoreFixture.emptyHands(actor, GameType.SURVIVAL);
        return root;
    }

    /** Checks that the floor and pillar blocks placed by build are still unchanged. */
    static void intact(WorldServer world) {
        for (Map.Entry<BlockPos,IBlockState> entry : SUPPORTS.entrySet()) {
            // States are compared by reference, so any replaced block or changed property fails
            // and the message prints both states.
            need(world.func_180495_p(entry.getKey())==entry.getValue(),
                "clearance floor and actual mounting pillars retained at="+entry.getKey()
                    +" expected="+entry.getValue()+" actual="+world.func_180495_p(entry.getKey()));
        }
    }
}
