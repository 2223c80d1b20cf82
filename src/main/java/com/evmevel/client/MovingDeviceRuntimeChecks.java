/*
 * Runs a sequence of checks on moving devices built in the world around a fixed root position,
 * throwing IllegalStateException with a "moving device:" message at the first failed condition.
 * run builds a turntable twice, once with its return spot free and once blocked by stone, then
 * calls ramp and vehicle in turn. Each stage places blocks, drives the Configurizer handlers
 * directly, replaces the owning block with the fill command and asserts the cleanup. The player
 * values and the doTileDrops rule read at the start are written back in a finally block, so a
 * failing check still restores them.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.container.ContainerRampController;
import com.evmevel.container.ContainerSurface;
import com.evmevel.container.ContainerTurntable;
import com.evmevel.items.ItemConfigurizer;
import com.evmevel.items.ModItems;
import com.evmevel.items.MovingDeviceConfiguration;
import com.evmevel.items.ProgrammableTarget;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.turntable.EntityTurntable;
import com.evmevel.turntable.TurntableEvents;
import com.evmevel.turntable.TurntableGeometry;
import com.evmevel.turntable.TurntableSnapshot;
import com.evmevel.turntable.TurntableTransfer;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.command.CommandFill;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

final class MovingDeviceRuntimeChecks {
  static void run(WorldServer world, EntityPlayerMP player) throws Exception {
    BlockPos root = new BlockPos(640, 180, 240);
    Vec3d old = player.func_174791_d(); float yaw = player.field_70177_z;
    float pitch = player.field_70125_A; ItemStack held = player.func_184614_ca();
    // Kept as a boolean so the finally block can write the same rule value back as text.
    boolean drops = world.func_82736_K().func_82766_b("doTileDrops");
    // command deletions must not spill items into the world while checking
    world.func_82736_K().func_82764_b("doTileDrops", "false");
    try {
      // Visits 25 positions on a 16-block grid (x and z each in -32, -16, 0, 16, 32) around root;
      // 16 is the chunk width, so each call lands in a different chunk.
      for (int x=-32; x<=32; x+=16) for (int z=-32; z<=32; z+=16)
        world.func_175726_f(root.func_177982_a(x,0,z));
      player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
      // Runs the turntable scenario twice: with blocked false the chest's return cell stays free,
      // and with blocked true stone is put there before the controller is removed.
      for (boolean blocked : new boolean[] {false,true}) {
        BlockPos owner = root.func_177976_e();
        // Lays a 12 by 12 surface grid starting at root, with the controller placed one block off
        // root facing EAST.
        for (int x=0; x<12; x++) for (int z=0; z<12; z++)
          world.func_175656_a(root.func_177982_a(x,0,z),
              Block.func_149684_b("evmevel:turntable_surface").func_176223_P());
        world.func_175656_a(owner, Block.func_149684_b("evmevel:turntable_controller")
            .func_176223_P().func_177226_a(BlockVandorDirectional.FACING, EnumFacing.EAST));
        TileEntityTurntableController table = (TileEntityTurntableController)world.func_175625_s(owner);
        table.height = 1;
        // The chest sits one layer above the far corner of the grid, offset (11,1,11), and slot 0
        // gets a stack of 3 that is counted again after the return.
        BlockPos cargo = root.func_177982_a(11,1,11);
        world.func_175656_a(cargo, Blocks.field_150486_ae.func_176223_P());
        ((TileEntityChest)world.func_175625_s(cargo)).func_70299_a(0,
            new ItemStack(Items.field_151045_i,3));
        TurntableTransactionsChecks.scan(table, player); EntityTurntable display = table.display();
        // Turning the display and rotating the snapshot by the same 90 degrees predicts where the
        // first captured cell lands on return; the later checks expect the chest there.
        display.setAngle(90.0); TurntableSnapshot returned =
            display.snapshot.rotated(90.0, display.view);
        BlockPos destination = returned.origin.func_177971_a(returned.blocks.cells.get(0).pos);
        // Rotates the chest centre (+0.5 on each axis) about the display position by 90 degrees,
        // then adds the display position back, giving the point where the moving chest is shown.
        double[] rotated = TurntableGeometry.rotate(cargo.func_177958_n()+0.5-display.field_70165_t,
            cargo.func_177956_o()+0.5-display.field_70163_u, cargo.func_177952_p()+0.5-display.field_70161_v,
            display.snapshot.layout.basis, 90.0);
        Vec3d aim = new Vec3d(rotated[0]+display.field_70165_t,rotated[1]+display.field_70163_u,
            rotated[2]+display.field_70161_v);
        // The player stands 4 blocks along +z from that point with eyes at its height, facing yaw
        // 180, so the look ray meets the rotated chest.
        player.func_70080_a(aim.field_72450_a, aim.field_72448_b-player.func_70047_e(),
            aim.field_72449_c+4.0, 180.0F, 0.0F);
        require(MovingDeviceConfiguration.pointedTurntable(player) == table,
            "rotated captured block targets its controller");
        // The first test keeps the player far from the controller, so opening has to succeed
        // through the pointed content rather than by standing near the owner.
        require(player.func_174818_b(owner)>64.0 && MovingDeviceConfiguration.openTurntable(player,table),
            "far-side turntable Configurizer reach");
        require(player.field_71070_bA instanceof ContainerTurntable &&
            player.field_71070_bA.func_75145_c(player),
            "turntable dialog remains usable through captured content");
        player.func_71053_j();
        // root is itself a surface cell, so settingsPos must return it unchanged instead of the
        // controller position.
        require(ProgrammableTarget.settingsPos(world, root).equals(root),
            "claimed Surface keeps its own texture target");
        // Places the player above root's centre looking straight down, matching the hit vector of
        // the click built below.
        player.field_71135_a.func_147364_a(root.func_177958_n()+0.5, root.func_177956_o()+1,
            root.func_177952_p()+0.5, 0.0F, 90.0F);
        PlayerInteractEvent.RightClickBlock surfaceClick =
            new PlayerInteractEvent.RightClickBlock(player, EnumHand.MAIN_HAND, root, EnumFacing.UP,
                new Vec3d(root).func_72441_c(0.5,1.0,0.5));
        // The handler is called with a hand-built event; a canceled event plus an open Surface
        // container means the texture dialog took precedence over turntable motion.
        ItemConfigurizer.onRightClickBlock(surfaceClick);
        require(surfaceClick.isCanceled() && player.field_71070_bA instanceof ContainerSurface &&
            player.field_71070_bA.func_75145_c(player),
            "actual Configurizer event opens claimed Surface texture dialog instead of Turntable motion");
        player.func_71053_j();
        // In the blocked pass stone occupies the predicted return cell before the controller is
        // replaced.
        if (blocked) world.func_175656_a(destination, Blocks.field_150348_b.func_176223_P());
        fill(world,player,owner,"minecraft:stone");
        // Replacing the controller with stone orphans the display; finishTransfers then runs the
        // pending return of captured blocks.
        TurntableEvents.finishTransfers(world);
        require(display.field_70128_L && world.func_180495_p(owner).func_177230_c()==Blocks.field_150348_b,
            "fill removes orphan display and preserves replacement block");
        if (blocked) {
          require(world.func_180495_p(destination).func_177230_c()==Blocks.field_150348_b,
              "blocked orphan return never overwrites terrain");
          // Clearing the stone and calling recover lets the deferred return finish, so the chest
          // check below covers both passes.
          world.func_175698_g(destination); TurntableTransfer.recover(world);
        }
        require(world.func_175625_s(destination) instanceof TileEntityChest &&
            ((TileEntityChest)world.func_175625_s(destination)).func_70301_a(0).func_190916_E()==3,
            "orphan return preserves rotated chest and inventory");
        // Each of the 144 cells must no longer be a locked surface, and is cleared so the next
        // pass starts from an empty area.
        for (int x=0; x<12; x++) for (int z=0; z<12; z++) {
          TileEntity tile=world.func_175625_s(root.func_177982_a(x,0,z));
          require(!(tile instanceof TileEntityTurntableSurface) ||
              !((TileEntityTurntableSurface)tile).locked(), "surfaces unlock after command deletion");
          world.func_175698_g(root.func_177982_a(x,0,z));
        }
        world.func_175698_g(destination); world.func_175698_g(owner);
      }
      // Ramp and vehicle run only after both turntable passes succeed, and reuse root.
      ramp(world,player,root); vehicle(world,player,root);
    } finally {
      // Runs even when a check throws: closes any open container and restores held item, position,
      // rotation and doTileDrops.
      player.func_71053_j(); player.func_184611_a(EnumHand.MAIN_HAND,held);
      player.func_70080_a(old.field_72450_a,old.field_72448_b,old.field_72449_c,yaw,pitch);
      world.func_82736_K().func_82764_b("doTileDrops", Boolean.toString(drops));
    }
    System.out.println("[evmevel][reprolab] moving-device-ownership PASS fill cleanup, "
        + "rotated inventory return, blocked durable recovery, ramp/turntable proxy dialogs and "
        + "Taxi/Hover entity configuration");
  }

  /**
   * Builds a ramp controller facing SOUTH at root over six source blocks (2 wide, rows 1 to 3),
   * powers it from the neighbouring block and checks that a captured cell routes Configurizer
   * clicks to the controller. After fill replaces the controller, recoverOnEvent on the ramp tiles
   * must put all six sources back and leave no ramp tiles behind.
   */
  private static void ramp(WorldServer world, EntityPlayerMP player, BlockPos root) throws Exception {
    player.func_70107_b(root.func_177958_n()+0.5,root.func_177956_o()+1,root.func_177952_p()-2);
    world.func_175656_a(root, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P()
        .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.SOUTH));
    TileEntityRampController controller =
        (TileEntityRampController)world.func_175625_s(root); List<BlockPos> sources=new ArrayList<>();
    for(int row=1; row<=3; row++) for(int x=0; x<2; x++) {
      BlockPos p=root.func_177982_a(x,0,row); sources.add(p);
      world.func_175656_a(p, Blocks.field_150340_R.func_176223_P());
    }
    require(controller.configure(player,2,8,true,true,false,false),"ramp configuration");
    // The block placed beside root followed by updatePower is what triggers the capture that
    // attached() reports.
    world.func_175656_a(root.func_177978_c(), Blocks.field_150451_bX.func_176223_P()); controller.updatePower();
    // The cells are copied into a new list so they can still be walked after the controller is
    // gone.
    require(controller.attached(),"ramp capture"); List<BlockPos> cells=new ArrayList<>(controller.vehicleCells());
    BlockPos part=cells.get(0);
    require(ProgrammableTarget.settingsPos(world,part).equals(root),
        "extended ramp Configurizer resolves owner");
    player.func_70107_b(root.func_177958_n()+0.5,root.func_177956_o()+1,root.func_177952_p()-2);
    ItemConfigurizer.onRightClickBlock(new PlayerInteractEvent.RightClickBlock(player,
        EnumHand.MAIN_HAND,part,EnumFacing.UP,new Vec3d(part)));
    require(player.field_71070_bA instanceof ContainerRampController,"ramp proxy opens configuration");
    player.func_71053_j(); fill(world,player,root,"minecraft:stone");
    // Recovery is driven per cell here; cells that no longer hold a ramp tile are skipped.
    for(BlockPos p:cells) {
      TileEntity tile=world.func_175625_s(p);
      if(tile instanceof TileEntityControlledRamp) ((TileEntityControlledRamp)tile).recoverOnEvent();
    }
    for(BlockPos p:sources) require(world.func_180495_p(p).func_177230_c()==Blocks.field_150340_R,
        "command deletion restores ramp sources");
    for(BlockPos p:cells) require(!(world.func_175625_s(p) instanceof TileEntityControlledRamp),
        "no orphan ramp reservations");
    // Only the first removal is the loop body; root and its neighbour are cleared once afterwards.
    for(BlockPos p:sources) world.func_175698_g(p); world.func_175698_g(root); world.func_175698_g(root.func_177978_c());
  }

  /**
   * Builds a two-cell ground vehicle in memory, a pilot seat at the origin carrying its saved tile
   * data plus one plain block at (1,1,1), spawns it at root and checks an entity click is handled
   * with hover off and then on. The craft is removed in finally whether or not the check passes.
   */
  private static void vehicle(WorldServer world, EntityPlayerMP player, BlockPos root) throws Exception {
    TileEntityPilotSeat seat=new TileEntityPilotSeat(); seat.func_174878_a(BlockPos.field_177992_a);
    List<VehicleStructure.Cell> cells=Arrays.asList(new VehicleStructure.Cell(BlockPos.field_177992_a,
        ModBlocks.PILOT_SEAT.func_176223_P(), seat.func_189515_b(new NBTTagCompound())),
        new VehicleStructure.Cell(new BlockPos(1,1,1), Blocks.field_150348_b.func_176223_P(), null));
    EntityGroundVehicle craft=new EntityGroundVehicle(world); craft.install(new VehicleStructure(cells,
        BlockPos.field_177992_a, EnumFacing.NORTH,1));
    craft.func_70107_b(root.func_177958_n(),root.func_177956_o(),root.func_177952_p()); world.func_72838_d(craft);
    try { for(boolean hover:new boolean[] {false,true}) {
      // Aims at the centre of the cell at (1,1,1) in vehicle coordinates, converted to world
      // coordinates.
      craft.hover=hover; aim(player, craft.toWorld(new Vec3d(1.5,1.5,1.5)));
      PlayerInteractEvent.EntityInteract event=new PlayerInteractEvent.EntityInteract(player,
          EnumHand.MAIN_HAND,craft); ItemConfigurizer.onMovingEntity(event);
      require(event.isCanceled(),"Taxi/Hover entity click handled by Configurizer");
    } } finally { world.func_72973_f(craft); }
  }

  /**
   * Places the player 4 blocks along -z from point with eyes level with it, facing yaw 0 toward
   * +z, so the look ray meets point.
   */
  private static void aim(EntityPlayerMP player, Vec3d point) {
    player.func_70080_a(point.field_72450_a,point.field_72448_b-player.func_70047_e(),point.field_72449_c-4.0,
        0.0F,0.0F);
  }

  // runs the vanilla fill command on a single block as the given player
  private static void fill(WorldServer world, EntityPlayerMP player, BlockPos pos, String block)
      throws Exception { new CommandFill().func_184881_a(world.func_73046_m(),player,
      new String[] {pos.func_177958_n()+"",pos.func_177956_o()+"",pos.func_177952_p()+"",pos.func_177958_n()+"",
      pos.func_177956_o()+"",pos.func_177952_p()+"",block,"0","replace"}); }

  /**
   * Throws on the first failure, which ends run early while its finally block still restores the
   * player and the game rule.
   */
  private static void require(boolean condition, String message) {
    if(!condition) throw new IllegalStateException("moving device: "+message);
  }
}
