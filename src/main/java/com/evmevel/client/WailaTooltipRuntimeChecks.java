/*
 * Checks that the Hwyla body tooltip for each programmable block reports a circuit-panel finish,
 * and a movement line where one applies. `run` resolves the finish index and places one tile per
 * block into a small `VehicleWorld` fixture, then calls `check`. `check` finds the body providers
 * registered for the tile and calls the single `WailaCompat` provider with stub accessor and
 * config proxies. It then compares the returned lines exactly. Doors are built as multi-cell
 * structures in which only the origin tile gets the finish, yet every cell must report it.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockProgrammableDiagonalGlass;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.compat.WailaCompat;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mcp.mobius.waila.api.IWailaConfigHandler;
import mcp.mobius.waila.api.IWailaDataAccessor;
import mcp.mobius.waila.api.IWailaDataProvider;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.Loader;

public final class WailaTooltipRuntimeChecks {
  private WailaTooltipRuntimeChecks() {}

  public static void run(Minecraft mc, File output) throws Exception {
    require(Loader.isModLoaded("waila"), "Hwyla must be installed for this focus");
    // The finish is looked up by texture name once and reused for every fixture, so every tooltip
    // must resolve this same index back to the label.
    int finish = ScreenHousingTextures.screenIndex("integrated_circuit_board_panel_1");
    require("Circuit Panel".equals(HousingTextureList.name(finish)), "known catalog label");
    int checks = 0;
    for (String id : new String[] {
      "programmable_block","programmable_slab","programmable_wall",
      "programmable_porthole_block","programmable_viewscreen","programmable_console",
      "programmable_half_console","programmable_trapdoor","programmable_diagonal_trapdoor",
      "programmable_glass","programmable_diagonal_glass","programmable_light"
    }) {
      Block block = block(id);
      // Each block is tested in its default state, and the tile is created against the client
      // world before being moved into the fixture.
      IBlockState state = block.func_176223_P();
      TileEntity tile = block.createTileEntity(mc.field_71441_e, state);
      require(tile != null, "fixture tile " + id);
      // A null movement means the expected tooltip has only the `Texture:` line; only the trapdoor
      // branch sets it.
      String movement = null;
      if (tile instanceof TileEntityProgrammableLight)
        ((TileEntityProgrammableLight)tile).setFaceTexture(finish);
      else if (tile instanceof TileEntityProgrammableTrapdoor) {
        ((TileEntityProgrammableTrapdoor)tile).configure(finish,0,true,0,0);
        movement = "Sliding";
      } else if (tile instanceof TileEntityProgrammableGlass) {
        ((TileEntityProgrammableGlass)tile).setMaterial(finish);
      } else {
        // Every block not matched above is assumed to carry a screen-selector tile, and the cast
        // throws `ClassCastException` otherwise.
        TileEntityAnimatedScreenSelector panel = (TileEntityAnimatedScreenSelector)tile;
        panel.setHousingTexture(finish);
        if (block instanceof BlockProgrammableDiagonalGlass) panel.setGlassMaterial(finish);
        if (TileEntityAnimatedScreenSelector.supportsActivation(block)) panel.setSurfaceTexture(0,finish);
      }
      // Single-cell fixture at the origin, so the tile, state and lookup position all coincide.
      World world = fixture(mc, Collections.singletonList(
        new VehicleStructure.Cell(BlockPos.field_177992_a, state, null)));
      install((VehicleWorld)world, BlockPos.field_177992_a, tile);
      check(world, BlockPos.field_177992_a, "Circuit Panel", movement);
      checks++;
    }
    for (String id : new String[] {"programmable_door","large_programmable_door"}) {
      Block block = block(id);
      boolean large = block instanceof BlockLargeProgrammableDoor;
      for (boolean sliding : new boolean[] {false,true}) {
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        IBlockState state = block.func_176223_P().func_177226_a(BlockVandorDoor.FACING,
          net.minecraft.util.EnumFacing.SOUTH);
        // A small door is 1 wide by 2 high and a large one is 3 by 3, so each pass checks 2 or 9
        // cells.
        int width = large ? 3 : 1, height = large ? 3 : 2;
        // Small doors use an upper half above the origin; large doors share one state
        for (int x=0;x<width;x++) for (int y=0;y<height;y++)
          cells.add(new VehicleStructure.Cell(new BlockPos(x,y,0),
            large || y == 0 ? state : state.func_177226_a(BlockVandorDoor.HALF,
              BlockDoor.EnumDoorHalf.UPPER), null));
        VehicleWorld world = fixture(mc, cells);
        for (VehicleStructure.Cell cell : cells) {
          TileEntitySpaceDoor tile = large
            ? new TileEntityLargeProgrammableDoor() : new TileEntitySpaceDoor();
          // Only the origin tile is configured and textured, so the other cells must report the
          // origin's appearance rather than their own default values.
          if (cell.pos.equals(BlockPos.field_177992_a)) {
            tile.configure(2,1,true,0,false,sliding);
            tile.setFaceTexture(finish);
          }
          install(world, cell.pos, tile);
          // Large door tiles are pointed at the origin only after installation, because `install`
          // has to set their world and position first.
          if (large) ((TileEntityLargeProgrammableDoor)tile).assign(BlockPos.field_177992_a);
        }
        for (VehicleStructure.Cell cell : cells) {
          // Each movement pass adds 4 small-door and 18 large-door checks, which with the 12
          // single blocks totals 34 per run.
          check(world, cell.pos, "Circuit Panel", sliding ? "Sliding" : "Rotating");
          checks++;
        }
      }
    }
    System.out.println("[evmevel][reprolab] waila-appearance PASS installed providers=" + checks
      + " primary textures, upper/large owner lookups, rotating/sliding, no duplicate lines");
  }

  public static void check(World world, BlockPos pos, String texture, String movement) throws Exception {
    // The tile is read back through the world rather than taken from the caller, so the test also
    // covers how the fixture world serves tiles.
    TileEntity tile = world.func_175625_s(pos);
    // The registrar lives in Hwyla's implementation package, so it is reached reflectively
    Class<?> registrarType = Class.forName("mcp.mobius.waila.api.impl.ModuleRegistrar");
    Object registrar = registrarType.getMethod("instance").invoke(null);
    // The registrar returns provider lists grouped in a map, and every group is searched for this
    // mod's provider.
    Map<?, ?> groups = (Map<?, ?>)registrarType.getMethod("getBodyProviders", Object.class)
      .invoke(registrar, tile);
    List<IWailaDataProvider> own = new ArrayList<IWailaDataProvider>();
    for (Object group : groups.values())
      for (Object provider : (List<?>)group)
        if (provider instanceof WailaCompat) own.add((IWailaDataProvider)provider);
    // Exactly one match is required, because a second registration would yield duplicated tooltip
    // lines.
    require(own.size() == 1, "one discovered appearance provider for " + tile.getClass().getSimpleName());
    // Minimal accessor that only answers the world and position lookups
    IWailaDataAccessor accessor = (IWailaDataAccessor)Proxy.newProxyInstance(
      IWailaDataAccessor.class.getClassLoader(), new Class[] {IWailaDataAccessor.class},
      (proxy,method,args) -> method.getName().equals("getWorld") ? world
        : method.getName().equals("getPosition") ? pos : null);
    // Every config query answers true, so all options count as enabled.
    IWailaConfigHandler config = (IWailaConfigHandler)Proxy.newProxyInstance(
      IWailaConfigHandler.class.getClassLoader(), new Class[] {IWailaConfigHandler.class},
      (proxy,method,args) -> true);
    List<String> actual = own.get(0).getWailaBody(ItemStack.field_190927_a,
      new ArrayList<String>(), accessor, config);
    List<String> expected = new ArrayList<String>();
    expected.add("Texture: " + texture);
    if (movement != null) expected.add("Movement: " + movement);
    // List equality checks both the order and the absence of extra lines.
    require(expected.equals(actual), "expected " + expected + " at " + pos + ", received " + actual);
  }

  private static VehicleWorld fixture(Minecraft mc, List<VehicleStructure.Cell> cells) {
    VehicleWorld world = new VehicleWorld(mc.field_71441_e,
      VehicleStructure.display(cells));
    // The origin is placed at height 80 rather than zero; cell positions stay relative to it.
    world.origin = new BlockPos(0,80,0);
    return world;
  }

  private static void install(VehicleWorld world, BlockPos pos, TileEntity tile) {
    // The world and position are set before the tile is put into the map, so lookups never see a
    // tile without them.
    tile.func_145834_a(world); tile.func_174878_a(pos); world.tiles.put(pos,tile);
  }

  private static Block block(String id) {
    Block block = Block.func_149684_b("evmevel:" + id);
    require(block != null, "registered block " + id);
    return block;
  }

  private static void require(boolean condition, String message) {
    if (!condition) throw new IllegalStateException("Waila appearance: " + message);
  }
}
