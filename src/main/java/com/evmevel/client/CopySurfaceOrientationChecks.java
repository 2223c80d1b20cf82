/*
 * Drives a multi-tick client check of copy surfaces across 24 fixtures, each pairing one of six
 * facings as the surface normal with one of four fronts for the copy controller. Each call to tick
 * runs one server step on the server thread and waits for it. At stage 3 it also renders the
 * remaining faces from the client world. Static fields carry the fixture, stage and tick count
 * between calls, so tick must be called repeatedly until it returns true. Once all fixtures have
 * passed, the rectangle, runtime and client surface checks run.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.copier.CopyControllerTile;
import com.evmevel.surface.SquareLayout;
import com.evmevel.surface.SurfaceRuntimeChecks;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.turntable.TurntableGeometry;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;

final class CopySurfaceOrientationChecks {
/**
 * Every fixture is rebuilt around this position, and stage 0 clears a 13-block cube centred on it.
 */
private static final BlockPos BASE = new BlockPos(1920, 120, 128);
/**
 * fixture runs from 0 to 24 and stage from 0 to 6 within a fixture; ticks counts step calls since
 * it was last reset.
 */
private static int fixture, stage, ticks;
private static boolean complete;
private static BlockPos removed;
/**
 * These are the output cells left after the root is mined; they are checked on the client at stage
 * 3.
 */
private static java.util.List<BlockPos> remaining;
/**
 * This is the input claim seen at stage 5, compared by identity at stage 6.
 */
private static SquareLayout stable;
/**
 * fixture / 4 picks one of the six facings, so fixtures 0 to 3 share a normal; for example,
 * fixture 9 gives index 2.
 */
private static EnumFacing normal() { return EnumFacing.values()[fixture / 4]; }
/**
 * fixture % 4 cycles the four entries, so fixture 9 uses index 1.
 */
private static EnumFacing front() { return EnumFacing.field_176754_o[fixture % 4]; }
/**
 * Failure messages carry the normal, front and stage, so a thrown error identifies the fixture.
 */
private static void require(boolean ok, String why) {
if (!ok) throw new IllegalStateException("copy-surface orientation=" + normal() +
" front=" + front() + " stage=" + stage + ": " + why);
}

static boolean tick(final net.minecraft.client.Minecraft mc, File out) throws Exception {
if (complete) return true;
// This branch is reached only after all 24 orientation fixtures pass. The rectangle checks are
// polled on each call until they report done, and only then do the runtime and client checks run.
if (fixture == 24) {
if (!CopyRectangleLiveChecks.tick(mc, out)) return false;
// The runtime check needs the server world and the first player, so it is queued on the server,
// and get() blocks until it finishes or surfaces its exception.
mc.func_71401_C().func_175586_a(new Callable<Void>() {
@Override public Void call() {
SurfaceRuntimeChecks.run(mc.func_71401_C().func_71218_a(0),
(net.minecraft.entity.player.EntityPlayerMP)mc.func_71401_C().func_184103_al()
    .func_181057_v().get(0)); return null;
}}).get();
SurfaceClientChecks.run(mc, out);
System.out.println("[evmevel] copy-surfaces PASS saved root/member mining " +
    "5-to-7 growth mismatch seed/controller removal 24 orientation lifecycles " +
    "72 actual opaque faces settled topology shared surface regressions");
return complete = true;
}
mc.func_147108_a(null);
// Each call advances by one server step and waits for it, so the stage read below is current.
mc.func_71401_C().func_175586_a(new Callable<Void>() { public Void call() {
net.minecraft.world.WorldServer w = mc.func_71401_C().func_71218_a(0);
net.minecraft.entity.player.EntityPlayerMP p =
 (net.minecraft.entity.player.EntityPlayerMP) mc.func_71401_C()
 .func_184103_al().func_181057_v().get(0);
step(w, p); return null; }}).get();
// The server step sets stage 3, but the check runs here because the damaged-face image is rendered
// from the client world's copy of each tile.
if (stage == 3) {
for (BlockPos p : remaining) {
TileEntityTurntableSurface t = (TileEntityTurntableSurface)mc.field_71441_e.func_175625_s(p);
require(t != null, "client received remaining tile");
BufferedImage image = SurfaceClientChecks.damagedFace(mc, t, normal());
// Pixels whose RGB differs from 0x203040 count as ink; 1800 of the 4096 pixels in a 64 by 64 image
// is just under 44 percent coverage.
int ink = 0;
for (int rgb : image.getRGB(0, 0, 64, 64, null, 0, 64))
if ((rgb & 0xffffff) != 0x203040) ink++;
require(ink > 1800, "remaining face is opaque pixels=" + ink);
}
// Resetting ticks gives stage 4 a fresh budget of step calls.
stage = 4; ticks = 0;
}
return false;
}

private static void step(net.minecraft.world.WorldServer w, net.minecraft.entity.player.EntityPlayerMP p) {
// Each stage must finish within 239 step calls since ticks was last reset; stage 3 keeps the count
// left over from stage 2.
require(++ticks < 240, "bounded topology update");
if (stage == 0) {
// Clearing the cube stops leftovers from the previous fixture from joining the new surfaces.
for (BlockPos q : BlockPos.func_177980_a(BASE.func_177982_a(-6, -6, -6), BASE.func_177982_a(6, 6, 6))) {
w.func_175713_t(q); w.func_175698_g(q);
}
p.func_71033_a(GameType.CREATIVE); p.field_71075_bZ.field_75100_b = true; p.func_71016_p();
p.field_71135_a.func_147364_a(BASE.func_177958_n() + 5.0D, BASE.func_177956_o() + 5.0D,
    BASE.func_177952_p() + 5.0D, 0.0F, 0.0F);
w.func_180501_a(BASE, net.minecraft.block.Block.func_149684_b("evmevel:copy_controller").func_176223_P()
    .func_177226_a(BlockVandorDirectional.FACING, front()), 3);
CopyControllerTile copier = (CopyControllerTile) w.func_175625_s(BASE);
// The controller records the player as its actor and is authorized for it before any surface
// exists.
copier.actor = p.func_110124_au();
WorldActionAuthorization.authorize(copier, p);
// Size 2 builds two 2 by 2 grids, one on each side of the controller.
build(w, p, 2); stage = 1; ticks = 0; return;
}
CopyControllerTile copier = (CopyControllerTile) w.func_175625_s(BASE);
if (stage == 1) {
// This waits 20 step calls for the controller to claim both grids on its own.
if (ticks < 20) return;
require(copier.input != null && copier.output != null &&
    copier.input.size == 2 && copier.output.size == 2, "initial pair automatically claimed: " + copier.error);
// Mining the output root breaks the pair, and the other three output cells are kept for the later
// checks.
removed = copier.output.root;
remaining = new java.util.ArrayList<BlockPos>(copier.output.cells);
remaining.remove(removed);
require(p.field_71134_c.func_180237_b(removed), "mine drawing root");
stage = 2; ticks = 0; return;
}
if (stage == 2) {
if (ticks < 20) return;
// With the root gone the pair is incomplete, so both claims must drop, and each remaining tile
// must fall back to a one-cell unlocked layout.
require(copier.input == null && copier.output == null, "incomplete pair releases claims");
for (BlockPos q : remaining) {
TileEntityTurntableSurface t = (TileEntityTurntableSurface)w.func_175625_s(q);
require(t.appearanceLayout().size == 1 && !t.locked(), "remaining faces render independently");
}
stage = 3; return;
}
// This restores the mined root and grows both grids to 3 by 3. build skips cells that already hold
// a surface, so the output side gains five new cells.
if (stage == 4) { place(w, p, removed); build(w, p, 3); stage = 5; ticks = 0; return; }
if (stage == 5) {
if (ticks < 20) return;
require(copier.input != null && copier.output != null &&
    copier.input.size == 3 && copier.output.size == 3, "expanded pair automatically claimed: " + copier.error);
stable = copier.input; stage = 6; ticks = 0; return;
}
if (stage == 6) {
if (ticks < 20) return;
// The comparison is by identity: a new input object after 20 idle calls would mean the topology
// was rebuilt while nothing changed.
require(copier.input == stable, "idle topology settles");
System.out.println("[evmevel] copy-surface orientation PASS fixture=" + fixture +
    " normal=" + normal() + " front=" + front());
// The next fixture restarts at stage 0, which clears the area again.
fixture++; ticks = 0; stage = 0;
}
}

private static void build(net.minecraft.world.WorldServer w, net.minecraft.entity.player.EntityPlayerMP p, int size) {
// The face supplies the two in-plane axes u and v; the grid for each row starts one block beside
// the controller along across.
TurntableGeometry.Face face = TurntableGeometry.Face.valueOf(normal().name());
EnumFacing across = front().func_176735_f();
for (int row : new int[] {-1, 1}) {
EnumFacing u = EnumFacing.func_176737_a(face.ux, face.uy, face.uz);
EnumFacing v = EnumFacing.func_176737_a(face.vx, face.vy, face.vz);
// An axis pointing back toward the controller is reversed so the grid grows away from it. For
// example, in row -1 with u equal to across, 1 * -1 < 0 flips u, while a perpendicular axis gives
// 0 and is kept.
if (dot(u, across) * row < 0) u = u.func_176734_d();
if (dot(v, across) * row < 0) v = v.func_176734_d();
BlockPos column = BASE.func_177967_a(across, row);
for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) {
BlockPos q = column.func_177967_a(u, x).func_177967_a(v, y);
if (!(w.func_180495_p(q).func_177230_c() instanceof BlockTurntableSurface))
    place(w, p, q);
}
}
}
/**
 * This is the integer dot product of two unit direction vectors: 1 when they are equal, -1 when
 * opposite, and 0 when perpendicular.
 */
private static int dot(EnumFacing a, EnumFacing b) {
return a.func_82601_c() * b.func_82601_c() + a.func_96559_d() * b.func_96559_d() +
    a.func_82599_e() * b.func_82599_e();
}

private static void place(net.minecraft.world.WorldServer w, net.minecraft.entity.player.EntityPlayerMP p, BlockPos q) {
// The surface is placed by using the item on the block behind q, hitting its normal face at the
// centre; that host spot is first filled with a solid block if it is air.
BlockPos host = q.func_177972_a(normal().func_176734_d());
if (w.func_175623_d(host)) w.func_180501_a(host, net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 3);
p.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND,
    new net.minecraft.item.ItemStack(net.minecraft.block.Block.func_149684_b("evmevel:turntable_surface")));
require(p.func_184614_ca().func_179546_a(p, w, host, net.minecraft.util.EnumHand.MAIN_HAND,
    normal(), 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS, "normal surface placement " + q);
p.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND, net.minecraft.item.ItemStack.field_190927_a);
}

private CopySurfaceOrientationChecks() {}
}
