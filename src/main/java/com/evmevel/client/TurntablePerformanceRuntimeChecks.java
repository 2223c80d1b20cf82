/*
 * Runs two self-checks that each build a synthetic turntable from tag data and print timings.
 * server ticks a 128-block display above 256 stone cells, next to a placed controller, and
 * requires the angle to advance on every tick. render draws a 64-wall display into an offscreen
 * 320x240 framebuffer, first with wall caching off and then on. It then renders a thruster display
 * under two different incoming GL states, and each comparison requires identical pixels. Both
 * checks return at once unless TurntablePerformance.ENABLED is set, and both undo their world or
 * GL changes in finally blocks.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.turntable.EntityTurntable;
import com.evmevel.turntable.TurntablePerformance;
import com.evmevel.turntable.TurntableSnapshot;
import com.evmevel.vehicle.VehicleStructure;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagLong;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.GL11;

final class TurntablePerformanceRuntimeChecks {
	/**
	 * Wall-only variant; with size 8 and rows 8 it yields 64 programmable walls.
	 */
	private static TurntableSnapshot snapshot(BlockPos root, int size, int rows) { return snapshot(root, size, rows, false); }

	/**
	 * Builds the snapshot as tag data and reads it back through TurntableSnapshot.read. The
	 * surface is a size by size square in the horizontal plane starting at root. The blocks form a
	 * size by rows wall in the x/y plane at z 0, so the block count is size*rows: 16 and 8 give
	 * 128 blocks over 256 surface cells.
	 */
	private static TurntableSnapshot snapshot(BlockPos root, int size, int rows, boolean thrusters) {
		// The surface normal is stored as the facing index of UP.
		NBTTagCompound surface = new NBTTagCompound(); surface.func_74768_a("Normal", EnumFacing.UP.func_176745_a());
		NBTTagList positions = new NBTTagList();
		for (int x = 0; x < size; x++) for (int z = 0; z < size; z++) positions.func_74742_a(new NBTTagLong(root.func_177982_a(x, 0, z).func_177986_g()));
		surface.func_74782_a("Cells", positions);
		List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
		for (int x = 0; x < size; x++) for (int y = 0; y < rows; y++) {
			BlockPos at = new BlockPos(x, y, 0);
			// Thruster mode cycles three block ids by (x+y)%3, so neighbours along x or y differ;
			// for x=1, y=1 it picks the third entry.
			Block block = thrusters ? Block.func_149684_b("evmevel:" + new String[] { "rocket_thruster", "ion_drive", "vertical_hover_thruster" }[(x + y) % 3]) : ModBlocks.PROGRAMMABLE_WALL;
			// Tile entities are made with no world and only get a position, because only their
			// written tag is kept in the cell.
			TileEntity tile = block.createTileEntity(null, block.func_176223_P()); tile.func_174878_a(at);
			// Selector tiles get housing texture 14 before their tag is written, so every such
			// cell carries the same value.
			if (tile instanceof TileEntityAnimatedScreenSelector) ((TileEntityAnimatedScreenSelector) tile).setHousingTexture(14);
			cells.add(new VehicleStructure.Cell(at, block.func_176223_P(), tile.func_189515_b(new NBTTagCompound())));
		}
		// Origin is one block above root, and Height equals rows.
		NBTTagCompound tag = new NBTTagCompound(); tag.func_74768_a("Schema", 1); tag.func_74782_a("Surface", surface); tag.func_74772_a("Origin", root.func_177984_a().func_177986_g()); tag.func_74768_a("Height", rows); tag.func_74782_a("Blocks", VehicleStructure.display(cells).write());
		return TurntableSnapshot.read(tag);
	}

	/**
	 * Places the controller 24 blocks west of root, outside the 16x16 surface. It is then linked
	 * with the display by position, key and entity id.
	 */
	static void server(WorldServer world) {
		if (!TurntablePerformance.ENABLED) return;
		BlockPos root = new BlockPos(512, 200, 512), at = root.func_177985_f(24);
		// Loads the 5x5 chunks around root first, so the placements and removals below land in
		// loaded chunks.
		for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) world.func_175726_f(root.func_177982_a(x * 16, 0, z * 16));
		world.func_180501_a(at, Block.func_149684_b("evmevel:turntable_controller").func_176223_P(), 2);
		TileEntityTurntableController owner = (TileEntityTurntableController) world.func_175625_s(at);
		EntityTurntable display = new EntityTurntable(world);
		// The controller's layout comes from the same snapshot the display installs. rotationMode
		// 2 at rpm 2.0 is the setting the loop below requires to change the angle on each tick.
		TurntableSnapshot snapshot = snapshot(root, 16, 8); display.install(snapshot); display.controller = at; display.controllerKey = owner.key; owner.captureId = display.func_110124_au(); owner.layout = snapshot.layout; owner.rotationMode = 2; owner.rpm = 2.0D;
		// Fills every surface cell with stone after install, giving the 256 floor obstacles the
		// printed line reports; rotation must still proceed with them present.
		for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) world.func_180501_a(root.func_177982_a(x, 0, z), Blocks.field_150348_b.func_176223_P(), 2);
		long[] samples = new long[128];
		try {
			// The 32 ticks with negative i are warm-up: they are run and checked but not recorded,
			// so samples holds exactly 128 timings.
			for (int i = -32; i < samples.length; i++) {
				double before = display.angle(); long start = System.nanoTime(); display.func_70071_h_(); if (i >= 0) samples[i] = System.nanoTime() - start;
				// A tick that leaves the angle unchanged fails the check with the controller's
				// message.
				if (display.angle() == before) throw new IllegalStateException("Isolated turntable rotation blocked: " + owner.message);
			}
			// After sorting, index 64 is the median, 120 roughly the 95th percentile (120/128 is
			// about 0.94) and 127 the maximum, all printed in microseconds.
			Arrays.sort(samples);
			System.out.println("[evmevel][reprolab] turntable-server-profile blocks=128 floor-obstacles=256 median-us=" + (samples[64] / 1000L) + " p95-us=" + (samples[120] / 1000L) + " max-us=" + (samples[127] / 1000L));
		} finally { owner.captureId = null; world.func_175698_g(at); for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) world.func_175698_g(root.func_177982_a(x, 0, z)); display.func_70106_y(); }
	}

	/**
	 * Returns unless the block surface format reports 32. The 8x8 wall display yields 64 walls, so
	 * the later check requires RenderTurntable.wallBuilds to report exactly 64, one per wall.
	 */
	static void render(Minecraft mc, File output) throws Exception {
		if (!TurntablePerformance.ENABLED || BlockSurfaceFormat.get().func_177338_f() != 32) return;
		EntityTurntable display = new EntityTurntable(mc.field_71441_e); display.install(snapshot(BlockPos.field_177992_a, 8, 8));
		RenderTurntable renderer = new RenderTurntable(mc.func_175598_ae());
		// cpu holds 32 timings per mode; images keeps the last frame of each mode for the pixel
		// comparison.
		Framebuffer frame = new Framebuffer(320, 240, true); long[][] cpu = new long[2][32]; BufferedImage[] images = new BufferedImage[2];
		// Saves the render pass and all GL attributes, which finally restores.
		int oldPass = MinecraftForgeClient.getRenderPass(); GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
		// Pushes both matrices and sets an orthographic projection 14 by 10.5 units, the same 4:3
		// ratio as the 320x240 framebuffer, with depth from -60 to 60.
		GlStateManager.func_179128_n(5889); GlStateManager.func_179094_E(); GlStateManager.func_179096_D(); GlStateManager.func_179130_a(-7.0D, 7.0D, -5.25D, 5.25D, -60.0D, 60.0D); GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
		try {
			frame.func_147610_a(true);
			// Mode 0 renders with wall caching off as the baseline, and mode 1 with it on; both
			// use the same angles.
			for (int mode = 0; mode < 2; mode++) {
				RenderTurntable.cacheWalls = mode == 1;
				// Runs 64 warm-up frames, then 32 timed ones; the angle steps by 0.5 per frame,
				// from 0 at sample -64 to 47.5 at sample 31.
				for (int sample = -64; sample < 32; sample++) {
					display.setAngle((sample + 64) * 0.5D); GlStateManager.func_179096_D(); GlStateManager.func_179114_b(15.0F, 1.0F, 0.0F, 0.0F); GlStateManager.func_179114_b(20.0F, 0.0F, 1.0F, 0.0F); GlStateManager.func_179137_b(-4.0D, -5.0D, -0.5D);
					// 16640 clears both colour and depth buffers. glFinish before the timer starts
					// keeps queued GPU work out of the sample.
					GlStateManager.func_179132_a(true); GlStateManager.func_179082_a(0.1F, 0.15F, 0.2F, 1.0F); GlStateManager.func_179086_m(16640); GlStateManager.func_179126_j(); GlStateManager.func_179084_k(); GL11.glFinish();
					// Only the CPU time of the render call is timed; the second glFinish lets the
					// frame complete before the next iteration.
					RenderTurntable.beginFrame(); long start = System.nanoTime(); renderer.func_76986_a(display, display.field_70165_t, display.field_70163_u, display.field_70161_v, 0.0F, 1.0F); if (sample >= 0) cpu[mode][sample] = System.nanoTime() - start; GL11.glFinish();
				}
				// The framebuffer is read only after the last frame of a mode, at angle 47.5, so
				// both images show the same pose.
				images[mode] = ScreenShotHelper.func_186719_a(320, 240, frame); ImageIO.write(images[mode], "png", new File(output, "turntable-wall-cache-" + mode + ".png"));
			}
			if (RenderTurntable.wallBuilds(display) != 64) throw new IllegalStateException("Turntable rigid walls rebuilt during rotation: " + RenderTurntable.wallBuilds(display));
			// Caching must not change output: the two final frames must match pixel for pixel.
			if (!Arrays.equals(images[0].getRGB(0, 0, 320, 240, null, 0, 320), images[1].getRGB(0, 0, 320, 240, null, 0, 320))) throw new IllegalStateException("Turntable wall cache changed rendered pixels");
			// Swaps in the thruster variant, again 64 blocks, and renders 64 untimed frames before
			// the state check.
			display.install(snapshot(BlockPos.field_177992_a, 8, 8, true));
			for (int sample = 0; sample < 64; sample++) { RenderTurntable.beginFrame(); renderer.func_76986_a(display, display.field_70165_t, display.field_70163_u, display.field_70161_v, 0.0F, 1.0F); }
			// Checks 24 angles at 15 degree steps, covering 0 to 345.
			for (int angle = 0; angle < 24; angle++) {
				int[][] pixels = new int[2][]; display.setAngle(angle * 15);
				for (int dirty = 0; dirty < 2; dirty++) {
					GlStateManager.func_179096_D(); GlStateManager.func_179114_b(15.0F, 1.0F, 0.0F, 0.0F); GlStateManager.func_179114_b(20.0F, 0.0F, 1.0F, 0.0F); GlStateManager.func_179137_b(-4.0D, -5.0D, -0.5D);
					GlStateManager.func_179132_a(true); GlStateManager.func_179086_m(16640);
					// The second pass starts from a different state: alpha test passing only above
					// 1.0, the second texture unit active, texturing off and depth test GREATER.
					// The first pass uses alpha above 0.1, the default unit, texturing on and
					// LEQUAL. Identical pixels then show the renderer sets the state it needs
					// instead of inheriting it.
					if (dirty == 1) { GlStateManager.func_179092_a(516, 1.0F); GlStateManager.func_179138_g(OpenGlHelper.field_77476_b); GlStateManager.func_179090_x(); GlStateManager.func_179143_c(516); }
					else { GlStateManager.func_179092_a(516, 0.1F); GlStateManager.func_179138_g(OpenGlHelper.field_77478_a); GlStateManager.func_179098_w(); GlStateManager.func_179143_c(515); }
					RenderTurntable.beginFrame(); renderer.func_76986_a(display, display.field_70165_t, display.field_70163_u, display.field_70161_v, 0.0F, 1.0F);
					pixels[dirty] = ScreenShotHelper.func_186719_a(320, 240, frame).getRGB(0, 0, 320, 240, null, 0, 320);
				}
				// Any difference between the two passes fails the check and names that angle.
				if (!Arrays.equals(pixels[0], pixels[1])) throw new IllegalStateException("Thruster turntable depends on incoming render state at angle " + angle * 15);
			}
			System.out.println("[evmevel][reprolab] turntable-thruster-state PASS 64 thrusters 24 angles identical-pixels after foreign alpha texture-unit and depth state");
			// Sorting each mode's 32 timings makes index 16 the median and index 30 about the 95th
			// percentile.
			for (long[] samples : cpu) Arrays.sort(samples);
			System.out.println("[evmevel][reprolab] turntable-wall-cache PASS walls=64 identical-pixels builds=64 baseline-median-us=" + (cpu[0][16] / 1000L) + " cached-median-us=" + (cpu[1][16] / 1000L) + " baseline-p95-us=" + (cpu[0][30] / 1000L) + " cached-p95-us=" + (cpu[1][30] / 1000L));
		} finally {
			// Turns wall caching back on, whichever mode the loop ended in, then frees the display
			// and the renderer's data.
			RenderTurntable.cacheWalls = true;
			display.func_70106_y(); RenderTurntable.clear(); ForgeHooksClient.setRenderPass(oldPass);
			// Pops modelview, then projection, then returns to modelview mode, undoing the pushes
			// made before the try.
			GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889); GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5888);
			// After popping the attributes and deleting the offscreen buffer, rebinds the main
			// framebuffer. It then sets depth test, depth writes, culling, lighting and white
			// colour through GlStateManager.
			GL11.glPopAttrib(); frame.func_147608_a(); mc.func_147110_a().func_147610_a(true); GlStateManager.func_179126_j(); GlStateManager.func_179132_a(true); GlStateManager.func_179089_o(); GlStateManager.func_179145_e(); GlStateManager.func_179131_c(1, 1, 1, 1);
		}
	}
}
