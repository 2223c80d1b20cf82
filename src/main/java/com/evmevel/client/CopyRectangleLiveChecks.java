/*
 * Runs an in-game copy test once for each of the six block faces, one step per client tick, until
 * tick returns true after the sixth face. Each tick closes any open screen, schedules step on the
 * integrated server and blocks until it finishes; stage 3 is then checked against the client
 * world. The static fields fixture, stage, ticks and expected carry progress between calls, so
 * stages run strictly in order from 0 to 4. A failed check throws IllegalStateException through
 * require, naming the face index and stage.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.copier.CopyControllerTile;
import com.evmevel.copier.CopyPlan;
import com.evmevel.copier.CopyPlanRuntimeChecks;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.turntable.TurntableGeometry;
import com.evmevel.turntable.TurntableTextures;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

final class CopyRectangleLiveChecks {

	/**
	 * Fixed origin for the controller; the pads, the cleared box and the player position are all
	 * placed relative to it.
	 */
	private static final BlockPos BASE = new BlockPos(660, 130, 240);
	/**
	 * Index into EnumFacing.values() for the face under test; 0 to 5 run fixtures and 6 means all
	 * are done.
	 */
	private static int fixture;
	/**
	 * Phase: 0 setup, 1 claim pads and queue the copy, 2 verify the copy, 3 client render check, 4
	 * mismatch and chip checks.
	 */
	private static int stage;
	/**
	 * Ticks since the current stage began; step throws once a stage reaches 400.
	 */
	private static int ticks;
	/**
	 * Plan captured before the copy in stage 1 and reused in stages 2 and 4 to compare the source
	 * and target blocks.
	 */
	private static CopyPlan expected;

	private static void require(boolean ok, String why) {
		if (!ok)
			throw new IllegalStateException(
					"copy-rectangle face=" + fixture + " stage=" + stage + ": " + why);
	}

	private static EnumFacing normal() {
		return EnumFacing.values()[fixture];
	}

	/**
	 * EAST when the normal lies on the X axis, otherwise NORTH; its clockwise turn, used as right
	 * elsewhere, is then SOUTH or EAST.
	 */
	private static EnumFacing front() {
		return normal().func_176740_k() == EnumFacing.Axis.X ? EnumFacing.EAST
				: EnumFacing.NORTH;
	}

	/**
	 * The cast holds only after stage 0 has placed the controller at BASE.
	 */
	private static CopyControllerTile owner(World world) {
		return (CopyControllerTile) world.func_175625_s(BASE);
	}

	static boolean tick(Minecraft mc, File output) throws Exception {
		if (fixture == 6)
			return true;
		mc.func_147108_a(null);
		mc.func_71401_C().func_175586_a(() -> {
			step(mc.func_71401_C().func_71218_a(0),
					mc.func_71401_C().func_184103_al().func_181057_v().get(0));
			return null;
		}).get();
		// Returning false keeps polling on later ticks until the output claim and surface tiles
		// have reached the client, while step keeps counting toward the 400-tick limit.
		if (stage == 3) {
			CopyControllerTile client = owner(mc.field_71441_e);
			if (client == null || client.output == null) return false;
			TileEntityTurntableSurface tile = (TileEntityTurntableSurface) mc.field_71441_e
					.func_175625_s(client.output.root);
			if (tile == null) return false;
			tile.appearanceLayout();
			require(client.output.width == 2 && client.output.height == 3,
					"controller retains rectangle dimensions");
			// Each output cell must lay out as a single cell, so the 2 by 3 pad is not drawn as
			// one stretched image.
			for (BlockPos member : client.output.cells) {
				TileEntityTurntableSurface seen = (TileEntityTurntableSurface) mc.field_71441_e
						.func_175625_s(member);
				if (seen == null || !seen.appearanceReady()) return false;
				require(seen.appearanceLayout().cells.size() == 1,
						"non-square Fit Aspect renders each block separately");
			}
			aspectMesh(mc, tile);
			BufferedImage image = SurfaceClientChecks.damagedFace(mc, tile, normal());
			ImageIO.write(image, "png", new File(output,
					"shot_copy_rectangle_" + normal().func_176610_l() + ".png"));
			// The next server step then runs the mismatch and chip checks.
			stage = 4;
			ticks = 0;
		}
		return false;
	}

	/**
	 * Renders the tile into a fresh quad buffer and requires the quads textured from its artwork
	 * sprite to add up to exactly one block face of area.
	 */
	private static void aspectMesh(Minecraft mc,
			TileEntityTurntableSurface tile) {
		BufferBuilder buffer = new BufferBuilder(4096);
		VertexFormat format = BlockSurfaceFormat.get();
		buffer.func_181668_a(7, format);
		new TETurntableSurface().renderTileEntityFast(tile, 0.0, 0.0, 0.0,
				0.0f, -1, 1.0f, buffer);
		buffer.func_178977_d();
		TextureAtlasSprite sprite = mc
				.func_147117_R().func_110572_b(
						TurntableTextures.texture(tile
								.selectedTexture(), false));
		ByteBuffer data = buffer.func_178966_f();
		int stride = format.func_177338_f();
		int uv = format.func_177344_b(0);
		// Sum the surface area of every quad whose UVs lie entirely within the artwork sprite
		double area = 0.0;
		// Vertices are read four at a time because the buffer was begun in quad mode (7).
		for (int q = 0; q < buffer.func_178989_h(); q += 4) {
			boolean art = true;
			for (int n = 0; n < 4; n++) {
				double u = data.getFloat((q + n) * stride + uv);
				double v = data.getFloat((q + n) * stride + uv + 4);
				// The 1e-7 tolerance absorbs float rounding at the sprite's edges; a quad counts
				// only if all four corners pass.
				art &= u >= sprite.func_94209_e() - 1.0E-7
						&& u <= sprite.func_94212_f() + 1.0E-7
						&& v >= sprite.func_94206_g() - 1.0E-7
						&& v <= sprite.func_94210_h() + 1.0E-7;
			}
			if (!art) continue;
			double[] edgeU = new double[3], edgeV = new double[3];
			for (int axis = 0; axis < 3; axis++) {
				// Positions are read as floats at byte offsets 0, 4 and 8 of each vertex.
				edgeU[axis] = data.getFloat((q + 1) * stride + axis * 4)
						- data.getFloat(q * stride + axis * 4);
				edgeV[axis] = data.getFloat((q + 2) * stride + axis * 4)
						- data.getFloat(q * stride + axis * 4);
			}
			double x = edgeU[1] * edgeV[2] - edgeU[2] * edgeV[1];
			double y = edgeU[2] * edgeV[0] - edgeU[0] * edgeV[2];
			double z = edgeU[0] * edgeV[1] - edgeU[1] * edgeV[0];
			// The cross product length is twice the area of triangle 0,1,2, which is the quad's
			// area. For example, a unit square with edges (1,0,0) and (1,1,0) has cross (0,0,1)
			// and adds 1.0.
			area += Math.sqrt(x * x + y * y + z * z);
		}
		// A total that is too small and one that is too large both fail, so the art must cover the
		// face exactly once.
		require(Math.abs(area - 1.0) < 1.0E-5,
				"individual Aspect artwork covers whole native block without exposed margins");
		System.out.println("[evmevel][reprolab] surface-aspect PASS normal="
				+ normal()
				+ " non-square ownership retained individual faces full artwork area no invented border");
	}

	private static void step(WorldServer world, EntityPlayerMP player)
			throws Exception {
		// The pre-increment counts this call, so the 400th call in one stage throws.
		require(++ticks < 400, "bounded asynchronous copy");
		if (stage == 0) {
			if (fixture == 0) CopyPlanRuntimeChecks.centering();
			// Clears BASE -7 to +7 horizontally and -5 to +7 vertically; each chunk is fetched
			// before its block is set to air.
			for (BlockPos p : BlockPos.func_177980_a(BASE.func_177982_a(-7, -5, -7),
					BASE.func_177982_a(7, 7, 7))) {
				world.func_175726_f(p);
				world.func_175698_g(p);
			}
			// Kills every non-player entity in a box one block wider than the cleared area, so
			// leftovers from the previous face cannot interfere.
			for (Entity entity : world
					.func_72839_b(player,
							new AxisAlignedBB(BASE.func_177958_n() - 8,
									BASE.func_177956_o() - 8,
									BASE.func_177952_p() - 8,
									BASE.func_177958_n() + 9,
									BASE.func_177956_o() + 9,
									BASE.func_177952_p() + 9)))
				if (!(entity instanceof EntityPlayer)) entity.func_70106_y();
			// Sets creative mode with flying, sends the abilities to the client and moves the
			// player 6 blocks from BASE on each axis.
			player.func_71033_a(GameType.CREATIVE);
			player.field_71075_bZ.field_75100_b = true;
			player.func_71016_p();
			player.func_70634_a(BASE.func_177958_n() + 6,
					BASE.func_177956_o() + 6, BASE.func_177952_p() + 6);
			world.func_180501_a(BASE, Block.func_149684_b("evmevel:copy_controller")
					.func_176223_P().func_177226_a((IProperty) BlockVandorDirectional.FACING, front()), 3);
			CopyControllerTile copier = owner(world);
			copier.height = 1;
			copier.actor = player.func_110124_au();
			WorldActionAuthorization.authorize(copier, player);
			// Two 2 by 3 pads, one on each side of the controller; with normal UP, right is EAST,
			// so the seeds sit at BASE.x-1 and BASE.x+1.
			build(world, -1, 2, 3);
			build(world, 1, 2, 3);
			stage = 1;
			ticks = 0;
			return;
		}
		CopyControllerTile copier = owner(world);
		if (stage == 1) {
			if (ticks < 20) return;
			copier.refreshPads(player);
			require(copier.input.width == 2 && copier.input.height == 3
					&& copier.output.width == 2 && copier.output.height == 3,
					"matching rectangles claimed");
			// A named chest holding a named stack of 11 in slot 7, plus another block in the
			// opposite corner cell (1,2), make the copy prove that it keeps tile data and
			// positions.
			BlockPos source = copier.input.cell(0, 0, 1);
			world.func_180501_a(source,
					Blocks.field_150486_ae.func_176223_P(), 2);
			TileEntityChest chest = (TileEntityChest) world
					.func_175625_s(source);
			chest.func_190575_a("Rectangular source");
			ItemStack named = new ItemStack(Items.field_151045_i, 11);
			named.func_151001_c("Exact rectangular cargo");
			chest.func_70299_a(7, named);
			world.func_180501_a(copier.input.cell(1, 2, 1),
					Blocks.field_150340_R.func_176223_P(), 2);
			// Prepared before requestCopy, so the plan's original snapshot matches the source set
			// up above.
			expected = CopyPlan.prepare(copier, player);
			require(expected.original.matchesExact(world, expected.sourceOrigin),
					"source preflight retains chest data");
			copier.requestCopy(player);
			require(copier.busy(), "real async copy queued");
			stage = 2;
			ticks = 0;
			return;
		}
		if (stage == 2) {
			// Waits until the async copy is done and at least 5 ticks have passed in this stage.
			if (copier.busy() || ticks < 5) return;
			require(copier.error.isEmpty(),
					"copy failed: " + copier.error);
			require(expected.original.matchesExact(world, expected.sourceOrigin)
					&& expected.result.matchesExact(world,
							expected.targetOrigin),
					"exact source and copied rectangle including chest contents");
			// Writes the controller's NBT and reads it into a fresh tile to check that both
			// rectangle sizes survive the round trip.
			CopyControllerTile reload = new CopyControllerTile();
			reload.func_145839_a(copier.func_189515_b(new NBTTagCompound()));
			require(reload.input.width == 2 && reload.input.height == 3
					&& reload.output.width == 2 && reload.output.height == 3,
					"rectangular controller NBT round trip");
			stage = 3;
			ticks = 0;
			return;
		}
		// Stage 3 is checked in tick, so step only counts ticks during it.
		if (stage != 4) return;
		// Replaces the output pad with a 3 by 2 pad, its width and height swapped, which
		// refreshPads must reject while dropping both claims.
		for (BlockPos p : copier.output.cells)
			world.func_175698_g(p);
		build(world, 1, 3, 2);
		boolean denied = false;
		try {
			copier.refreshPads(player);
		} catch (IllegalArgumentException invalid) {
			denied = invalid.getMessage()
					.contains("matching rectangle dimensions");
		}
		require(denied && copier.input == null && copier.output == null,
				"transposed rectangle refuses and releases stale claims");
		require(expected.original.matchesExact(world, expected.sourceOrigin),
				"mismatch preserves original inventory and blocks");
		// With chip mode on and the input-side surfaces removed, the controller must claim the
		// output pad alone at its 3 by 2 size.
		copier.useChip = true;
		// A block whose offset from BASE projects negatively onto right lies on the input side;
		// with right EAST, a block at BASE.x-1 gives -1.
		EnumFacing right = front().func_176735_f();
		// Remove the surface blocks on the input side so only the output pad remains
		for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-7, -5, -7),
				BASE.func_177982_a(7, 7, 7)))
			if ((at.func_177958_n() - BASE.func_177958_n())
					* right.func_82601_c()
					+ (at.func_177952_p() - BASE.func_177952_p())
							* right.func_82599_e() < 0
					&& world.func_180495_p(at).func_177230_c() instanceof BlockTurntableSurface)
				world.func_175698_g(at);
		copier.refreshPads(player);
		require(copier.input == null && copier.output != null
				&& copier.output.width == 3 && copier.output.height == 2,
				"Chip mode claims output alone with no input pad");
		System.out.println("[evmevel][reprolab] copy-rectangle PASS normal="
				+ normal()
				+ " 2x3 exact-inventory async-journal reload transpose-refusal");
		// After the sixth face fixture becomes 6, and tick then returns true.
		fixture++;
		ticks = 0;
		stage = 0;
	}

	/**
	 * Fills a width by height pad of surfaces facing normal(), seeded one block from BASE toward
	 * right when sign is 1, or away from it when sign is -1.
	 */
	private static void build(WorldServer world, int sign, int width, int height) {
		TurntableGeometry.Face basis = TurntableGeometry.Face
				.valueOf(normal().name());
		EnumFacing right = front().func_176735_f();
		EnumFacing u = EnumFacing.func_176737_a(basis.ux, basis.uy, basis.uz);
		EnumFacing v = EnumFacing.func_176737_a(basis.vx, basis.vy, basis.vz);
		// An in-plane axis pointing back toward the controller is reversed so the pad grows
		// outward; an axis perpendicular to right has dot 0 and is kept.
		if (dot(u, right) * sign < 0) u = u.func_176734_d();
		if (dot(v, right) * sign < 0) v = v.func_176734_d();
		BlockPos seed = BASE.func_177967_a(right, sign);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				world.func_180501_a(seed.func_177967_a(u, x).func_177967_a(v, y),
						Block.func_149684_b("evmevel:turntable_surface").func_176223_P()
								.func_177226_a((IProperty) BlockTurntableSurface.FACING, normal()), 3);
	}

	/**
	 * Integer dot product of the two unit directions: 1 if they are equal, -1 if opposite and 0 if
	 * perpendicular.
	 */
	private static int dot(EnumFacing first, EnumFacing second) {
		return first.func_82601_c() * second.func_82601_c()
				+ first.func_96559_d() * second.func_96559_d()
				+ first.func_82599_e() * second.func_82599_e();
	}

	private CopyRectangleLiveChecks() {
	}
}
