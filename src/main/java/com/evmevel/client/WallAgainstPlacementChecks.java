/*
 * Verifies that programmable wall-like blocks placed against a support sit flush with it. `run`
 * drives placements directly through the server interaction manager over 160 combinations, meaning
 * 4 ids, 4 horizontal faces and 10 support profiles. `tick` is called once per client tick and
 * works as a state machine held in static fields. It repeats 16 placements through real client
 * packets, waiting each stage until client and server agree. It returns true once all fixtures
 * pass and throws on a failed assertion or a stalled stage.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableWall;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

final class WallAgainstPlacementChecks {
  private static void need(boolean value, String message) {
    if (!value) throw new AssertionError("Wall against placement: " + message);
  }

  static void run(WorldServer world, EntityPlayerMP player) {
    BlockPos support = new BlockPos(1050,112,140);
    // Loads the chunk holding the support so the placements below act on a loaded area.
    world.func_175726_f(support);
    // The player's position, view, game mode and held stack are saved here and restored in the
    // `finally` block, even when a check throws.
    Vec3d old = player.func_174791_d();
    float yaw = player.field_70177_z, pitch = player.field_70125_A;
    GameType oldMode = player.field_71134_c.func_73081_b();
    ItemStack oldHeld = player.func_184614_ca();
    int cases = 0;
    try {
      // Survival mode makes the placement consume an item, which the count check relies on.
      player.func_71033_a(GameType.SURVIVAL);
      for (String id : new String[] {"programmable_wall","programmable_glass",
                                     "programmable_porthole_wall","programmable_porthole_block"}) {
        for (EnumFacing normal : EnumFacing.field_176754_o) {
          for (int profile=0; profile<10; profile++) {
          // Profile 0 uses a stone support, the rest a wall of the same block at varying depths
          EnumFacing side = profile < 4 ? normal : profile < 7 ? EnumFacing.UP
            : normal.func_176746_e();
          Block block = Block.func_149684_b("evmevel:" + id);
          need(block != null, "canonical block " + id);
          BlockPos dest = support.func_177972_a(side);
          // Clearing the destination first stops a leftover block from turning the click into a
          // failed or different interaction.
          world.func_175698_g(dest);
          IBlockState supportState = Blocks.field_150348_b.func_176223_P();
          if (profile > 0) {
            supportState = block.func_176223_P();
            // Blocks without `FACING` are aligned through `ROTATED`, which is true when the normal
            // lies on the X axis.
            if (supportState.func_177227_a().contains(BlockProgrammableWall.FACING))
              supportState = supportState.func_177226_a(BlockProgrammableWall.FACING, normal);
            else
              supportState = supportState.func_177226_a(BlockGlassWall.ROTATED,
                normal.func_176740_k() == EnumFacing.Axis.X);
            // The depth cycles 0, 1, 2 for profiles 1-3, 4-6 and 7-9. For example, profile 5 gives
            // (5-1)%3 = 1.
            supportState = supportState.func_177226_a(BlockProgrammableWall.DEPTH, (profile-1)%3);
          }
          // Flag 2 sends the change to clients without notifying neighbours.
          world.func_180501_a(support, supportState, 2);
          // The player stands three blocks out along the normal and one block up, turned to face
          // back toward the support.
          player.func_70107_b(support.func_177958_n()+0.5+normal.func_82601_c()*3,
            support.func_177956_o()+1, support.func_177952_p()+0.5+normal.func_82599_e()*3);
          player.field_70177_z = normal.func_176734_d().func_185119_l();
          player.field_70125_A = 0.0F;
          ItemStack held = new ItemStack(block,2);
          player.func_184611_a(EnumHand.MAIN_HAND,held);
          AxisAlignedBB supportBox = supportState.func_185900_c(world, support);
          // The hit point lies on the support's actual box face in the clicked direction and is
          // centred on the other axis, so thin supports are clicked on their real surface.
          float x = side == EnumFacing.EAST ? (float)supportBox.field_72336_d
            : side == EnumFacing.WEST ? (float)supportBox.field_72340_a
            : (float)((supportBox.field_72340_a+supportBox.field_72336_d)/2.0);
          float z = side == EnumFacing.SOUTH ? (float)supportBox.field_72334_f
            : side == EnumFacing.NORTH ? (float)supportBox.field_72339_c
            : (float)((supportBox.field_72339_c+supportBox.field_72334_f)/2.0);
          need(player.field_71134_c.func_187251_a(player,world,held,EnumHand.MAIN_HAND,
            support,side,x,side == EnumFacing.UP?1.0F:0.5F,z) == EnumActionResult.SUCCESS,
            "actual use " + id + " " + side);
          IBlockState placed = world.func_180495_p(dest);
          // A stack of 2 must drop to exactly 1, proving that one block was placed for one item.
          need(placed.func_177230_c() == block && held.func_190916_E() == 1,
            "one placed/one consumed " + id + " " + side);
          AxisAlignedBB box = placed.func_185900_c(world,dest);
          // Picks the placed box's face that points back at the support; for `EAST` that is minX,
          // which must be 0.0 to touch it.
          double edge = side == EnumFacing.EAST ? box.field_72340_a
            : side == EnumFacing.WEST ? box.field_72336_d
            : side == EnumFacing.SOUTH ? box.field_72339_c : box.field_72334_f;
          double expected = side == EnumFacing.EAST || side == EnumFacing.SOUTH ? 0.0 : 1.0;
          // Profiles 0-3 must sit flush against the support. The others must span the same extent
          // as the support along the normal's axis, so they continue its plane.
          if (profile < 4) need(Math.abs(edge-expected) < 1.0E-9,
              "support-facing edge " + id + " " + side + " profile=" + profile
              + " box=" + box + " state=" + placed);
          else need(normal.func_176740_k() == EnumFacing.Axis.X
              ? Math.abs(box.field_72340_a-supportBox.field_72340_a) < 1.0E-9
                && Math.abs(box.field_72336_d-supportBox.field_72336_d) < 1.0E-9
              : Math.abs(box.field_72339_c-supportBox.field_72339_c) < 1.0E-9
                && Math.abs(box.field_72334_f-supportBox.field_72334_f) < 1.0E-9,
              "inherited top/tangent plane " + id + " normal=" + normal
              + " profile=" + profile + " box=" + box + " support=" + supportBox);
          world.func_175698_g(dest); world.func_175698_g(support); cases++;
        }}
      }
    } finally {
      // All six neighbours are cleared because a failed case can leave a block on any side.
      for (EnumFacing side : EnumFacing.values()) world.func_175698_g(support.func_177972_a(side));
      world.func_175698_g(support);
      player.func_184611_a(EnumHand.MAIN_HAND,oldHeld);
      player.func_71033_a(oldMode);
      player.func_70107_b(old.field_72450_a,old.field_72448_b,old.field_72449_c);
      player.field_70177_z = yaw; player.field_70125_A = pitch;
    }
    System.out.println("[evmevel][reprolab] wall-against-placement PASS cases=" + cases
      + " actualItemBlock/survival/fullCubeSupport/allHorizontalFaces/canonicalIDs/bounds/oneConsumed");
  }

  private static final String[] IDS = {"programmable_wall","programmable_glass",
    "programmable_porthole_wall","programmable_porthole_block"};
  private static final BlockPos PACKET_SUPPORT = new BlockPos(1060,112,140);
  /**
   * These survive across ticks: the total call count, the current stage, the fixture index from 0
   * to 16, and ticks spent in the stage.
   */
  private static int liveTicks, stage, fixture, wait;

  static boolean tick(Minecraft mc) throws Exception {
    // The first 79 calls do nothing, leaving time for the world and player to settle.
    if (++liveTicks < 80) return false;
    // More than 400 ticks in one stage fails, reporting the client's mode, slot, held stack and
    // position.
    if (++wait > 400) throw new AssertionError("Wall packet timeout fixture=" + fixture
      + " stage=" + stage + " clientMode=" + mc.field_71442_b.func_178889_l()
      + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
      + " held=" + mc.field_71439_g.func_184614_ca()
      + " pos=" + mc.field_71439_g.func_174791_d());
    if (stage == 0) {
      // Stage 0 runs the direct checks on the server thread and blocks until they finish.
      mc.func_71401_C().func_175586_a(() -> { run(mc.func_71401_C().func_71218_a(0),
        (EntityPlayerMP)mc.func_71401_C().func_184103_al().func_181057_v().get(0)); return null; }).get();
      stage = 1; wait = 0;
    }
    if (fixture == 16) {
      System.out.println("[evmevel][reprolab] wall-placement-packets PASS cases=16"
        + " synchronizedMode/slot/held/position/clientServerBounds/oneConsumed");
      System.out.println("[evmevel][reprolab] utility26-focused PASS wall-placement-only");
      return true;
    }
    // For example, fixture 5 uses horizontal side index 1 with `IDS[1]`.
    EnumFacing side = EnumFacing.field_176754_o[fixture%4];
    Block block = Block.func_149684_b("evmevel:" + IDS[fixture/4]);
    BlockPos dest = PACKET_SUPPORT.func_177972_a(side);
    double px = PACKET_SUPPORT.func_177958_n()+0.5+side.func_82601_c()*3;
    double pz = PACKET_SUPPORT.func_177952_p()+0.5+side.func_82599_e()*3;
    if (stage == 1) {
      // Server side: build the support and floor, then hand the player the item
      mc.func_71401_C().func_175586_a(() -> {
        WorldServer world = mc.func_71401_C().func_71218_a(0);
        EntityPlayerMP player = (EntityPlayerMP)mc.func_71401_C().func_184103_al().func_181057_v().get(0);
        world.func_175726_f(PACKET_SUPPORT); world.func_175698_g(dest);
        world.func_180501_a(PACKET_SUPPORT,Blocks.field_150348_b.func_176223_P(),3);
        // A 3x3 stone floor under the player's spot keeps them standing at y 112.
        for (int x=-1;x<=1;x++) for (int z=-1;z<=1;z++)
          world.func_180501_a(new BlockPos(px+x,111.0,pz+z),Blocks.field_150348_b.func_176223_P(),3);
        player.func_71033_a(GameType.SURVIVAL); player.field_71071_by.field_70461_c = 0;
        player.func_184611_a(EnumHand.MAIN_HAND,new ItemStack(block,2));
        // Tells the client the selected slot, and the container sync then pushes the new stack.
        player.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
        player.field_71069_bz.func_75142_b();
        player.field_70177_z = side.func_176734_d().func_185119_l();
        player.field_70125_A = 22.0F;
        // The teleport sends the position to the client, which stage 2 waits for.
        player.func_70634_a(px,112.0,pz); return null;
      }).get();
      stage = 2; wait = 0; return false;
    }
    if (stage == 2) {
      // Wait until the client has caught up with the server setup
      if (mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
          || mc.field_71439_g.field_71071_by.field_70461_c != 0
          || mc.field_71439_g.func_184614_ca().func_77973_b() != Item.func_150898_a(block)
          || mc.field_71439_g.func_184614_ca().func_190916_E() != 2
          || mc.field_71439_g.func_70092_e(px,112.0,pz) > 0.05
          || mc.field_71441_e.func_180495_p(PACKET_SUPPORT).func_177230_c() != Blocks.field_150348_b
          || !mc.field_71441_e.func_175623_d(dest)) return false;
      mc.field_71439_g.field_70177_z = side.func_176734_d().func_185119_l();
      mc.field_71439_g.field_70125_A = 22.0F;
      // Sends the rotation so the server sees the same facing when it handles the click.
      mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(mc.field_71439_g.field_70177_z,
        mc.field_71439_g.field_70125_A,mc.field_71439_g.field_70122_E));
      Vec3d hit = new Vec3d(PACKET_SUPPORT).func_72441_c(side == EnumFacing.EAST?1.0:side==EnumFacing.WEST?0.0:0.5,0.5,side==EnumFacing.SOUTH?1.0:side==EnumFacing.NORTH?0.0:0.5);
      // Sends a real right-click on the support face's centre through the client controller.
      mc.field_71442_b.func_187099_a(mc.field_71439_g,mc.field_71441_e,PACKET_SUPPORT,side,hit,EnumHand.MAIN_HAND);
      stage = 3; wait = 0; return false;
    }
    if (stage != 3) return false;
    boolean server = ((Boolean)mc.func_71401_C().func_175586_a(() -> {
      WorldServer world = mc.func_71401_C().func_71218_a(0);
      EntityPlayerMP player = (EntityPlayerMP)mc.func_71401_C().func_184103_al().func_181057_v().get(0);
      return world.func_180495_p(dest).func_177230_c() == block && player.func_184614_ca().func_190916_E() == 1;
    }).get()).booleanValue();
    // Both sides must show the placed block and a count of 1 before the edge is measured; until
    // then the stage simply retries next tick.
    if (!server || mc.field_71441_e.func_180495_p(dest).func_177230_c() != block) return false;
    if (mc.field_71439_g.func_184614_ca().func_190916_E() != 1) return false;
    AxisAlignedBB box = mc.field_71441_e.func_180495_p(dest).func_185900_c(mc.field_71441_e,dest);
    double edge = side == EnumFacing.EAST ? box.field_72340_a : side == EnumFacing.WEST ? box.field_72336_d : side == EnumFacing.SOUTH ? box.field_72339_c : box.field_72334_f;
    // Applies the same flush-edge rule as `run`, this time to the client's copy of the block.
    need(Math.abs(edge-(side==EnumFacing.EAST||side==EnumFacing.SOUTH?0:1)) < 1.0E-9,
      "client packet support-facing edge fixture=" + fixture + " " + box);
    // Only the placed block is removed; stage 1 of the next fixture re-places the support and
    // floor.
    mc.func_71401_C().func_175586_a(() -> { mc.func_71401_C().func_71218_a(0).func_175698_g(dest); return null; }).get();
    fixture++; stage = 1; wait = 0; return false;
  }
}
