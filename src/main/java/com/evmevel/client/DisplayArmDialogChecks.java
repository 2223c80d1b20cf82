/*
 * Runs an in-game end-to-end check of the display arm block, its owner dialog and the Alignifier
 * as a state machine driven one client tick at a time. tick is called once per client tick and
 * moves through numbered stages. Steps that change the world go to the integrated server through
 * server, which sets serverDone or records failure, and client stages poll those flags before they
 * read synced state. build places an arm against each of six support faces and runs Alignifier
 * drags on the server, verify drives the dialog widgets on the client, and later stages take
 * gallery and drag screenshots and compare rendered pixels. Each assertion goes through require,
 * which counts checks for the final PASS line.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockDisplayArm;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.display.DisplayArmSettings;
import com.evmevel.items.ItemAlignifier;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityDisplayArm;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagInt;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Exercises {@link BlockDisplayArm} placement against all six faces, geometry packets, effective dual screen size, and
 * both owner-dialog entry paths.
 */
final class DisplayArmDialogChecks {
	/**
	 * Anchor for the whole fixture: build clears a box around it, and each face's arm sits at a
	 * fixed offset from it.
	 */
	private static final BlockPos ORIGIN = new BlockPos(8, 100, 8);
	/**
	 * The arm whose dialog, drag and removal are tested; it is the one placed against the UP face.
	 */
	private static final BlockPos DIALOG = position(EnumFacing.UP);
	/**
	 * Pose typed into the dialog by verify; stage 3 then polls the server until its copy of the
	 * DIALOG arm reports equal settings.
	 */
	private static final DisplayArmSettings EDITED =
		new DisplayArmSettings(true, true, 6, 8, 4, 45, -30, 15);
	/**
	 * The screen's button list field, looked up by either of the two listed names, read by
	 * buttons.
	 */
	private static final Field BUTTONS = ReflectionHelper.findField(
		GuiScreen.class, "buttonList", "field_146292_n");

	/**
	 * Current state of the tick state machine: stages 0 to 8, plus the waiting stages 20, 40, 50
	 * and 51 that stages 2, 4 and 5 hand over to.
	 */
	private static int stage;
	/**
	 * Client ticks since the run began, counted across all stages; passing 1800 aborts with a
	 * timeout that reports stage and serverDone.
	 */
	private static int ticks;
	/**
	 * Number of require calls made, printed with the final PASS line.
	 */
	private static int checks;
	/**
	 * Per-stage tick counter; stages reset it to zero when they hand over, so each delay starts
	 * fresh.
	 */
	private static int wait;
	/**
	 * Written by the server thread when a queued step finishes without throwing and read by the
	 * client thread, hence volatile.
	 */
	private static volatile boolean serverDone;
	/**
	 * Becomes true once a server-side poll in stage 3 finds the DIALOG arm holding EDITED.
	 */
	private static volatile boolean published;
	/**
	 * Error thrown by a server step; tick rethrows it on the next client tick.
	 */
	private static volatile Throwable failure;
	/**
	 * Screenshot sequence in progress for stage 5 or 6; null means the next pass must build a
	 * fresh one, and it is cleared once its tick reports completion.
	 */
	private static LiveGallery gallery;
	/**
	 * Index of the next drag screenshot, 0 through 16; the shown code only ever increments it.
	 */
	private static int dragFrame;
	/**
	 * Arm settings read from the client when the drag starts in stage 50 and compared at frame 8.
	 */
	private static DisplayArmSettings dragStart;

	private DisplayArmDialogChecks() {}

	/**
	 * Returns a deterministic test position for a support face.
	 *
	 * @param face support face under the display arm
	 */
	private static BlockPos position(final EnumFacing face) {
		// Spreads the arms over a grid: with n the integer func_176745_a returns for the face, the
		// x offset is n % 3 * 4 and the z offset is n / 3 * 6, so n = 4 gives (4, 0, 6) and n = 0
		// gives (0, 0, 0).
		return ORIGIN.func_177982_a(face.func_176745_a() % 3 * 4, 0, face.func_176745_a() / 3 * 6);
	}

	/**
	 * Fails when one display-arm contract is absent.
	 *
	 * @param value whether the contract held
	 * @param message contract identifier
	 */
	private static void require(final boolean value, final String message) {
		// The counter rises before the test, and only the final PASS line reports it.
		checks++;
		if (!value) {throw new IllegalStateException("display-arm " + message);}
	}

	/**
	 * Queues an authoritative server test step.
	 *
	 * @param mc active {@link Minecraft}
	 * @param step server operation
	 */
	private static void server(final Minecraft mc, final ServerStep step) {
		// Cleared before queuing, so a flag left true by the previous step cannot satisfy the next
		// wait.
		serverDone = false;
		// The step runs later on the server thread, so this method returns at once and callers
		// must poll serverDone on later ticks.
		mc.func_71401_C().func_152344_a(() -> {
			try {
				// Uses the first entry of the list that chain returns; an empty list would throw
				// inside the try and end up in failure.
				step.run(mc.func_71401_C().func_71218_a(0),
					mc.func_71401_C().func_184103_al().func_181057_v().get(0));
				serverDone = true;
			} catch (final RuntimeException | LinkageError error) {
				failure = error;
			}
		});
	}

	/**
	 * Advances one client or authoritative server test step.
	 *
	 * @param mc active {@link Minecraft}
	 * @param output destination for screenshots
	 * @return {@code true} after every display-arm contract has passed
	 */
	@SuppressWarnings("squid:S134") // The fixture keeps every chronological screenshot and check together.
	static boolean tick(final Minecraft mc, final File output) throws Exception {
		if (++ticks > 1800) {
			throw new IllegalStateException("display-arm timed out stage=" + stage + " serverDone=" + serverDone
				+ " screen=" + mc.field_71462_r + " held=" + mc.field_71439_g.func_184614_ca());
		}
		// Wrapped and rethrown here because server steps run on another thread, where their
		// exceptions would not reach this caller.
		if (failure != null) {throw new IllegalStateException("display-arm server fixture", failure);}
		// Reapplied on every tick rather than once, for the whole run.
		mc.field_71474_y.field_82881_y = false;
		switch (stage) {
			case 0:
				// Gives the client 40 ticks after start before the first server step is queued.
				if (ticks < 40) {return false;}
				server(mc, DisplayArmDialogChecks::build);
				stage = 1;
				return false;
			case 1:
				if (!serverDone) {return false;}
				// The server placed the arms, but the client sees them only after sync, so this
				// keeps returning false until every face's position holds a display arm with the
				// matching mount face.
				for (final EnumFacing face : EnumFacing.values()) {
					if (!(mc.field_71441_e.func_175625_s(position(face)) instanceof TileEntityDisplayArm)) {return false;}
					final TileEntityDisplayArm tile =
						(TileEntityDisplayArm) mc.field_71441_e.func_175625_s(position(face));
					if (tile.getMountFace() != face) {return false;}
				}
				// prepareOpen with false puts the player in creative with an empty hand, for the
				// ordinary right-click path.
				server(mc, (world, player) -> prepareOpen(world, player, false));
				stage = 2;
				return false;
			case 2:
				// readyForClick confirms the client already shows the server's game type, slot,
				// held item and position, so the click goes out from the prepared state.
				if (serverDone && readyForClick(mc, false)) {click(mc); stage = 20; return false;}
				return false;
			case 3:
				// Polls only every tenth tick, so each queued server query has time to finish
				// before the flag is read again.
				if (++wait % 10 != 0) {return false;}
				// While the server still lacks EDITED, published stays false and another poll is
				// queued ten ticks later.
				if (!published) {
					server(mc, (world, player) -> published = EDITED.equals(
						((TileEntityDisplayArm) world.func_175625_s(DIALOG)).getArmSettings()));
					return false;
				}
				if (!serverDone) {return false;}
				// Closes the dialog left open by stage 20 before the Configurizer path opens it
				// again.
				mc.field_71439_g.func_71053_j();
				server(mc, (world, player) -> prepareOpen(world, player, true));
				stage = 4;
				wait = 0;
				return false;
			case 4:
				if (serverDone && readyForClick(mc, true)) {click(mc); stage = 40; return false;}
				return false;
			case 5:
				if (!serverDone) {return false;}
				// Built once: one shot per face at that arm's offset from ORIGIN, plus a "visible"
				// shot whose camera values stage 6 repeats as "removed" after the DIALOG arm is
				// gone.
				if (gallery == null) {
					gallery = new LiveGallery("display-arm", ORIGIN);
					for (final EnumFacing face : EnumFacing.values()) {
						final BlockPos at = position(face).func_177973_b(ORIGIN);
						gallery.shot(face.func_176610_l(), at.func_177958_n() - 3.3, -0.35, at.func_177952_p() - 1.7, -62, 12);
					}
					gallery.shot("visible", 0.7000000000000002, -0.35, -1.7, -62, 12);
				}
				// gallery.tick returns false until all its shots are done; only then is the
				// gallery dropped and the drag set up.
				if (!gallery.tick(mc, output)) {return false;}
				gallery = null;
				// Resets the DIALOG arm to the default pose and gives the player an Alignifier in
				// slot 0, standing 1.65 blocks west of the arm's center at yaw -90, for the
				// first-person drag.
				server(mc, (world, player) -> {
					final TileEntityDisplayArm arm = (TileEntityDisplayArm) world.func_175625_s(DIALOG);
					arm.setArmSettings(DisplayArmSettings.DEFAULT);
					player.field_71071_by.field_70461_c = 0;
					player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.ALIGNIFIER));
					player.field_71069_bz.func_75142_b();
					player.field_71135_a.func_147364_a(DIALOG.func_177958_n() - 1.65,
						DIALOG.func_177956_o() + 0.5 - player.func_70047_e(), DIALOG.func_177952_p() + 0.5, -90, 0);
				});
				stage = 50;
				wait = 0;
				return false;
			case 6:
				if (!serverDone) {return false;}
				if (gallery == null) {
					// Same camera values as the "visible" shot, so renderedPresence compares two
					// frames that differ by the removed arm.
					gallery = new LiveGallery("display-arm", ORIGIN).shot("removed", 0.7000000000000002, -0.35,
						-1.7, -62, 12);
				}
				if (!gallery.tick(mc, output)) {return false;}
				// Runs only after this gallery reports completion, so both images it reads have
				// been taken.
				renderedPresence(output);
				mc.field_71474_y.field_74319_N = false;
				// Fills hotbar slots 0 to 2 with Alignifiers whose AlignmentMode tag is 0, 1 and
				// 2, for the hotbar model check in stage 7.
				server(mc, (world, player) -> {
					for (int slot = 0; slot < 3; slot++) {
						final ItemStack stack = new ItemStack(ModItems.ALIGNIFIER);
						stack.func_77983_a("AlignmentMode", new NBTTagInt(slot));
						player.field_71071_by.func_70299_a(slot, stack);
					}
					player.field_71069_bz.func_75142_b();
				});
				stage = 7;
				wait = 0;
				return false;
			case 7:
				// Waits for the server step and ten more ticks so the client inventory holds the
				// new stacks.
				if (!serverDone || ++wait < 10) {return false;}
				final Set<IBakedModel> icons = new HashSet<>();
				for (int i = 0; i < 3; i++) {
					final ItemStack stack = mc.field_71439_g.field_71071_by.func_70301_a(i);
					// Keeps returning false until all three slots hold Alignifiers on the client.
					if (stack.func_77973_b() != ModItems.ALIGNIFIER) {return false;}
					final IBakedModel icon =
						mc.func_175599_af().func_184393_a(stack, mc.field_71441_e, mc.field_71439_g);
					// Each mode's model must differ from the model that chain returns, so every
					// mode resolves to a model of its own.
					require(icon != mc.func_175599_af().func_175037_a().func_178083_a().func_174951_a(),
						"Alignifier mode model exists");
					icons.add(icon);
				}
				// The set merges identical model instances, so a size of 3 means each of the three
				// stacks resolved to a different model.
				require(icons.size() == 3, "distinct Alignifier hotbar models");
				ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
					mc.func_147110_a()), "png", new File(output, "display-arm-alignifier-hotbar.png"));
				stage = 8;
				return false;
			case 8:
				// Hands the remaining Alignifier checks to AlignifierFixtureChecks; PASS is
				// printed and true returned only once it reports completion.
				if (!AlignifierFixtureChecks.tick(mc)) {return false;}
				System.out.println("[evmevel][reprolab] display-arm PASS checks=" + checks
					+ " six clicked mounts, independent west-facing pose, settings widgets, geometry packets,"
					+ " ordinary/Configurizer dialogs, rendered variants");
				return true;
			case 20:
				// Waits for the owner dialog to appear on the client after the ordinary click.
				if (serverDone && mc.field_71462_r instanceof GuiAnimatedScreenSelector) {
					// The open container must refer to the same tile-entity instance the client
					// world holds at DIALOG.
					require(((ContainerAnimatedScreenSelector) mc.field_71439_g.field_71070_bA).getTileEntity()
						== mc.field_71441_e.func_175625_s(DIALOG), "ordinary right-click opens the owner dialog");
					// verify leaves the dialog open with EDITED committed, and stage 3 then looks
					// for EDITED on the server.
					verify(mc, (TileEntityDisplayArm) mc.field_71441_e.func_175625_s(DIALOG));
					wait = 0;
					stage = 3;
					return false;
				}
				return false;
			case 40:
				if (serverDone && mc.field_71462_r instanceof GuiAnimatedScreenSelector) {
					// Checked on every waiting tick, so the Configurizer path must show the first
					// page for the whole 12-tick delay.
					require(page((GuiAnimatedScreenSelector) mc.field_71462_r) == 0,
						"survival Configurizer opens the first screen page");
					if (++wait < 12) {return false;}
					ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
						"png", new File(output, "display-arm-dialog.png"));
					mc.field_71439_g.func_71053_j();
					// prepareGallery gives each mounted arm its own pose for the gallery shots in
					// stage 5.
					server(mc, DisplayArmDialogChecks::prepareGallery);
					stage = 5;
					return false;
				}
				return false;
			case 50:
				// Waits 15 ticks after the server step so the client's position and held item
				// match the server before the drag starts.
				if (!serverDone || ++wait < 15) {return false;}
				// Client view and option state set for the drag screenshots; field_74334_X is set
				// back to 70 after the last frame.
				mc.func_175607_a(mc.field_71439_g);
				mc.field_71474_y.field_74319_N = false;
				mc.field_71474_y.field_74334_X = 53;
				mc.func_193032_ao().func_193292_a(TutorialSteps.NONE);
				mc.func_193033_an().func_191788_b();
				// Holds the field_74313_G key down for the whole drag; it is released after frame
				// 16.
				KeyBinding.func_74510_a(mc.field_71474_y.field_74313_G.func_151463_i(), true);
				// The client-side item use must succeed, starting the drag that the later frames
				// follow.
				require(mc.field_71442_b.func_187101_a(mc.field_71439_g, mc.field_71441_e, EnumHand.MAIN_HAND)
					== EnumActionResult.SUCCESS, "player begins a first-person Alignifier drag");
				dragStart = ((TileEntityDisplayArm) mc.field_71441_e.func_175625_s(DIALOG)).getArmSettings();
				stage = 51;
				wait = 0;
				return false;
			case 51:
				// Eight ticks between frames let each server step reach the client before the next
				// screenshot.
				if (!serverDone || ++wait < 8) {return false;}
				// At frame 8 the look has swung furthest from the start, so right and height must
				// both differ from dragStart.
				if (dragFrame == 8) {
					final DisplayArmSettings pose = ((TileEntityDisplayArm) mc.field_71441_e.func_175625_s(DIALOG))
						.getArmSettings();
					require(pose.right != dragStart.right && pose.height != dragStart.height,
						"visible screen follows the held drag");
				}
				ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
					"png", new File(output, String.format(Locale.ROOT, "display-arm-drag-%02d.png", dragFrame)));
				// Frames 1 to 16 each queue one server step; frame 16's screenshot is taken on the
				// next pass, after which dragFrame is 17 and the drag ends.
				if (++dragFrame <= 16) {
					// Copied into a final local so the lambda captures this frame's value rather
					// than the field that later passes change.
					final int frame = dragFrame;
					server(mc, (world, player) -> {
						// Yaw and pitch ramp out over frames 1 to 8 and back over 9 to 16: frame 8
						// gives yaw -90 + 13.6 = -76.4 and pitch -12.8, and frame 16 gives yaw -90
						// and pitch -12.8 + 20.8 = 8.0.
						final float yaw = -90 + (frame < 9 ? frame * 1.7f : (16 - frame) * 1.7f);
						final float pitch = frame < 9 ? -frame * 1.6f : -12.8f + (frame - 8) * 2.6f;
						player.field_71135_a.func_147364_a(player.field_70165_t, player.field_70163_u,
							player.field_70161_v, yaw, pitch);
						// The third argument drops by one per frame, from 71998 at frame 1 to
						// 71983 at frame 16.
						ModItems.ALIGNIFIER.onUsingTick(player.func_184614_ca(), player, 71999 - frame);
					});
					wait = 0;
					return false;
				}
				// Releases the held key and sets the option back to 70; the server step then calls
				// func_184597_cx on the player, as build does after each drag, and removes the
				// DIALOG arm for the "removed" shot.
				KeyBinding.func_74510_a(mc.field_71474_y.field_74313_G.func_151463_i(), false);
				mc.field_71474_y.field_74334_X = 70;
				server(mc, (world, player) -> {
					player.func_184597_cx();
					world.func_175698_g(DIALOG);
				});
				stage = 6;
				return false;
			default:
				return false;
		}
	}

	/**
	 * Places one arm against every support face and verifies independent screen orientation.
	 *
	 * @param world server world
	 * @param player creative player
	 */
	private static void build(final WorldServer world, final EntityPlayerMP player) {
		// Game type, time and rules are set first; time is fixed at 6000 and the daylight and
		// weather cycles are off, so the screenshots share the same conditions.
		player.func_71033_a(GameType.CREATIVE);
		player.field_71075_bZ.field_75100_b = true;
		player.func_71016_p();
		world.func_72877_b(6_000L);
		world.func_82736_K().func_82764_b("doDaylightCycle", "false");
		world.func_82736_K().func_82764_b("doWeatherCycle", "false");
		// Rewrites every position in the box from ORIGIN + (-4, -3, -4) to ORIGIN + (12, 3, 10):
		// the bottom layer, three below ORIGIN, gets one block state and every other position
		// another, so earlier contents cannot interfere.
		for (final BlockPos at : BlockPos.func_177980_a(ORIGIN.func_177982_a(-4, -3, -4), ORIGIN.func_177982_a(12, 3, 10))) {
			world.func_180501_a(at, at.func_177956_o() == ORIGIN.func_177956_o() - 3 ? Blocks.field_150371_ca.func_176223_P()
				: Blocks.field_150350_a.func_176223_P(), 2);
		}
		// Looked up by registry name; require fails if the name resolves to anything other than a
		// BlockDisplayArm.
		final Block block = Block.func_149684_b("evmevel:programmable_display_arm");
		require(block instanceof BlockDisplayArm, "one display arm block is registered");
		// Pose of the first placed arm; each later arm's display center and x axis must match it
		// within 1e-9.
		DisplayArmGeometry.Pose reference = null;
		for (final EnumFacing face : EnumFacing.values()) {
			final BlockPos at = position(face);
			// The support sits on the side opposite the face, so clicking that face of the support
			// puts the new arm at position(face).
			final BlockPos support = at.func_177972_a(face.func_176734_d());
			world.func_180501_a(support, Blocks.field_150339_S.func_176223_P(), 3);
			// Every placement uses the same yaw of -90, so a WEST screen facing on all six mounts
			// shows the facing does not follow the support face.
			player.field_70177_z = -90;
			// The hit point lies on the clicked side of the support: EAST gives x = 1, WEST gives
			// x = 0, and any other face gives 0.5, with y and z chosen the same way.
			final float x = face == EnumFacing.EAST ? 1 : face == EnumFacing.WEST ? 0 : 0.5f;
			final float y = face == EnumFacing.UP ? 1 : face == EnumFacing.DOWN ? 0 : 0.5f;
			final float z = face == EnumFacing.SOUTH ? 1 : face == EnumFacing.NORTH ? 0 : 0.5f;
			require(LiveGallery.place(world, player, new ItemStack(block), support, face, x, y, z),
				"real item placement against " + face);
			require(world.func_175625_s(at) instanceof TileEntityDisplayArm, "owner at clicked face " + face);
			final TileEntityDisplayArm tile = (TileEntityDisplayArm) world.func_175625_s(at);
			require(tile.getMountFace() == face, "clicked support is persisted " + face);
			require(tile.getScreenFacing() == EnumFacing.WEST, "screen facing is independent of " + face);
			if (reference == null) {
				reference = tile.geometry().display;
			} else {
				require(tile.geometry().display.center.subtract(reference.center).length() < 1.0E-9
					&& tile.geometry().display.xAxis.subtract(reference.xAxis).length() < 1.0E-9,
          "all mounts produce the same display pose");
      }
      tile.setDisplayMode(1);
    }

    final TileEntityDisplayArm arm = (TileEntityDisplayArm) world.func_175625_s(DIALOG);
    // Small input must make surface 0 exactly 12 wide between its top corners; it is switched back
    // off before the drag tests.
    arm.setSmallInput(true);
    require(Math.abs(arm.geometry().surface(0).topRight.x - arm.geometry().surface(0).topLeft.x) == 12,
      "small screen is twelve pixels wide");
    arm.setSmallInput(false);
    player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.ALIGNIFIER));
    // Puts the player two blocks west of the arm's center at yaw -90 so the Alignifier can grab
    // the screen.
    player.func_70080_a(DIALOG.func_177958_n() - 2, DIALOG.func_177956_o() + 0.5 - player.func_70047_e(),
      DIALOG.func_177952_p() + 0.5, -90, 0);
    require(ModItems.ALIGNIFIER.func_77659_a(world, player, EnumHand.MAIN_HAND).func_188397_a()
      == EnumActionResult.SUCCESS, "Alignifier grabs a reachable screen");
    final int initialDepth = arm.getArmSettings().forward;
    final EnumFacing forward = arm.getScreenFacing();
    // A step of 0.125 blocks, 2 of 16 pixels, along the screen facing must add exactly 2 to
    // forward.
    player.func_70107_b(player.field_70165_t + forward.func_82601_c() * 0.125, player.field_70163_u,
      player.field_70161_v + forward.func_82599_e() * 0.125);
    ModItems.ALIGNIFIER.onUsingTick(player.func_184614_ca(), player, 71999);
    require(arm.getArmSettings().forward == initialDepth + 2,
      "stepping forward moves the grabbed screen two pixels");
    // Then 0.25 back, a net -0.125, must give initialDepth - 2 within the same drag, so depth
    // tracks the player's position rather than adding up steps.
    player.func_70107_b(player.field_70165_t - forward.func_82601_c() * 0.25, player.field_70163_u,
      player.field_70161_v - forward.func_82599_e() * 0.25);
    ModItems.ALIGNIFIER.onUsingTick(player.func_184614_ca(), player, 71998);
    require(arm.getArmSettings().forward == initialDepth - 2,
      "stepping back reverses depth during the same drag");
    // Changes only the look: height must reach its 12 limit, right must leave zero, and forward
    // must stay at initialDepth - 2.
    player.field_70125_A = -40;
    player.field_70177_z += 8;
    ModItems.ALIGNIFIER.onUsingTick(player.func_184614_ca(), player, 71999);
    require(arm.getArmSettings().forward == initialDepth - 2 && arm.getArmSettings().right != 0
      && arm.getArmSettings().height == 12, "mouse motion reaches the twelve pixel height limit without"
      + " changing the walked depth");
    player.func_184597_cx();
    // Modes 1 and 2 each start from the default pose and position; the use made with
    // func_70095_a(true) must advance the tool's mode, which ItemAlignifier.mode checks.
    for (int mode = 1; mode <= 2; mode++) {
      arm.setArmSettings(DisplayArmSettings.DEFAULT);
      player.func_70080_a(DIALOG.func_177958_n() - 2, DIALOG.func_177956_o() + 0.5 - player.func_70047_e(),
        DIALOG.func_177952_p() + 0.5, -90, 0);
      player.func_70095_a(true);
      ModItems.ALIGNIFIER.func_77659_a(world, player, EnumHand.MAIN_HAND);
      player.func_70095_a(false);
      final ItemStack tool = player.func_184614_ca();
      require(ItemAlignifier.mode(tool) == mode, "cycle and persist Alignifier mode");
      require(ModItems.ALIGNIFIER.func_77659_a(world, player, EnumHand.MAIN_HAND).func_188397_a()
        == EnumActionResult.SUCCESS, "grab in each mode");
      // The same look change is used in both modes: from the default pose, mode 1 must give yaw
      // 40, pitch 24 and forward 4, and mode 2 roll 40 and forward 10, with right and height still
      // 0 in both.
      player.field_70177_z += 20;
      player.field_70125_A -= 12;
      ModItems.ALIGNIFIER.onUsingTick(tool, player, 71999);
      final DisplayArmSettings adjusted = arm.getArmSettings();
      require(adjusted.right == 0 && adjusted.height == 0,
        "angle and depth modes preserve screen position");
      if (mode == 1) {
        require(adjusted.yaw == 40 && adjusted.pitch == 24 && adjusted.roll == 0 && adjusted.forward == 4,
          "Aim adjusts yaw and tilt");
      } else {
        require(adjusted.roll == 40 && adjusted.forward == 10 && adjusted.yaw == 0
          && adjusted.pitch == 0, "Depth / Roll adjusts the remaining axes");
      }
      player.func_184597_cx();
    }
    // Leaves the DIALOG arm at the default pose and the player empty-handed at the dialog
    // viewpoint.
    arm.setArmSettings(DisplayArmSettings.DEFAULT);
    player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
    player.field_71135_a.func_147364_a(DIALOG.func_177958_n() - 2, DIALOG.func_177956_o(), DIALOG.func_177952_p() + 0.5, -90, 20);
    System.out.println("[evmevel][reprolab] display-arm-placement PASS mounts=6 facing=west");
  }

  /**
   * Prepares the player for an owner-dialog entry path.
   *
   * @param world server world
   * @param player test player
   * @param configurizer whether the Configurizer is held in survival
   */
  private static void prepareOpen(final WorldServer world, final EntityPlayerMP player,
      final boolean configurizer) {
    player.func_71053_j();
    // Survival for the Configurizer path and creative otherwise; readyForClick waits for the same
    // game type on the client.
    player.func_71033_a(configurizer ? GameType.SURVIVAL : GameType.CREATIVE);
    player.field_71075_bZ.field_75100_b = true;
    player.field_71075_bZ.field_75101_c = true;
    player.func_71016_p();
    player.field_71071_by.field_70461_c = 0;
    player.func_184611_a(EnumHand.MAIN_HAND,
      configurizer ? new ItemStack(ModItems.CONFIGURIZER) : ItemStack.field_190927_a);
    // Called after the held-item change, as in stages 5 and 6, before readyForClick looks at the
    // client's held item.
    player.field_71069_bz.func_75142_b();
    // Target point DIALOG.x - 2, DIALOG.y, DIALOG.z + 0.5, the same point readyForClick measures
    // against.
    player.field_71135_a.func_147364_a(DIALOG.func_177958_n() - 2, DIALOG.func_177956_o(), DIALOG.func_177952_p() + 0.5, -90, 20);
    player.func_70095_a(false);
  }

  /**
   * Returns whether the local player is prepared for the requested activation mode.
   *
   * @param mc active {@link Minecraft}
   * @param configurizer whether survival activation is required
   */
  private static boolean readyForClick(final Minecraft mc, final boolean configurizer) {
    // All four must match what prepareOpen set: game type, slot 0, held item (a Configurizer or an
    // empty stack), and a distance value under 0.025 from the teleport point.
    return mc.field_71442_b.func_178889_l()
      == (configurizer ? GameType.SURVIVAL : GameType.CREATIVE)
      && mc.field_71439_g.field_71071_by.field_70461_c == 0
      && (configurizer ? mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER
      : mc.field_71439_g.func_184614_ca().func_190926_b())
      && mc.field_71439_g.func_70092_e(DIALOG.func_177958_n() - 2, DIALOG.func_177956_o(), DIALOG.func_177952_p() + 0.5) < 0.025;
  }

  /**
   * Performs a synchronized right-click on the dialog display arm.
   *
   * @param mc active {@link Minecraft}
   */
  private static void click(final Minecraft mc) {
    // Sent through the client controller on the WEST face, with a hit point 0.1 above the bottom
    // of the DIALOG block; anything but SUCCESS stops the run.
    require(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, DIALOG, EnumFacing.WEST,
      new Vec3d(DIALOG).func_72441_c(0.5, 0.1, 0.5), EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS,
      "actual synchronized right-click packet");
  }

  /**
   * Verifies geometry widgets, packets, Reset, both dialog resolutions, and all activation modes.
   *
   * @param mc active {@link Minecraft}
   * @param tile owner display
   */
  static void verify(final Minecraft mc, final TileEntityDisplayArm tile) throws Exception {
    // Snapshot of the tile written to NBT and read back after the loop, because the loop changes
    // activation, facing and pose.
    final NBTTagCompound original = tile.func_189515_b(new NBTTagCompound());
    for (int mode = 0; mode < 3; mode++) {
      // Six passes: three activation modes times two dialog sizes, each with a new dialog laid out
      // at that size.
      for (final int[] size : new int[][]{{320, 240}, {640, 360}}) {
        tile.configureActivation(mode, 0, -1, 1, 1);
        final GuiAnimatedScreenSelector gui = new GuiAnimatedScreenSelector(
          mc.field_71439_g.field_71071_by, tile);
        mc.func_147108_a(gui);
        gui.func_146280_a(mc, size[0], size[1]);
        require(page(gui) == 0, "first screen page opens by default");
        // Button 199 is the Arm tab: pressing it must show page 11 and disable the tab itself.
        gui.func_146284_a(button(gui, 199));
        require(page(gui) == 11 && !button(gui, 199).field_146124_l, "Arm tab selects the pose controls");
        rectangles(gui);
        final GuiButton direction = button(gui, 712);
        EnumFacing before = tile.getScreenFacing();
        // Mouse button 1 and then 0, two pixels inside the direction button: the first must step
        // facing to before.func_176735_f and the second must bring it back to before.
        gui.func_73864_a(direction.field_146128_h + 2, direction.field_146129_i + 2, 1);
        require(tile.getScreenFacing() == before.func_176735_f(),
          "right-click cycles facing backwards");
        gui.func_73864_a(direction.field_146128_h + 2, direction.field_146129_i + 2, 0);
        require(tile.getScreenFacing() == before, "left-click returns the next facing");
        final boolean half = tile.getArmSettings().half;
        // Pressed twice so the half flag ends unchanged; the first press must change it at once.
        gui.func_146284_a(button(gui, 710));
        require(tile.getArmSettings().half != half, "size toggle previews immediately");
        gui.func_146284_a(button(gui, 710));
        final String savedInput = tile.getInputPanel();
        // Two presses of 711 must leave the input panel string equal to the one saved before.
        gui.func_146284_a(button(gui, 711));
        gui.func_146284_a(button(gui, 711));
        require(savedInput.equals(tile.getInputPanel()), "hidden input keeps its artwork");
        final DisplayArmPane pane = pane(gui);
        final GuiTextField[] fields = fields(pane);
        // With 33 in field 0, pressing the state tab (90 in mode 0, 650 otherwise) must leave the
        // dialog on page 11.
        fields[0].func_146180_a("33");
        gui.func_146284_a(button(gui, mode == 0 ? 90 : 650));
        require(page(gui) == 11, "out-of-range numeric entry cannot leave the page");
        fields[0].func_146180_a("-8");
        // commit must accept -8 and write it to right exactly.
        require(pane.commit() && tile.getArmSettings().right == -8, "exact signed pixel entry");
        // Button 713 is Reset; only right and forward are compared with the default.
        gui.func_146284_a(button(gui, 713));
        require(tile.getArmSettings().right == DisplayArmSettings.DEFAULT.right
            && tile.getArmSettings().forward == DisplayArmSettings.DEFAULT.forward,
            "Reset uses the safe default pose");
        // With field 0 valid again, the state tab must open page 0 and keep the Arm tab visible,
        // and pressing the Arm tab must return to page 11.
        gui.func_146284_a(button(gui, mode == 0 ? 90 : 650));
        require(page(gui) == 0 && button(gui, 199).field_146125_m,
          "Arm remains reachable from display state tabs");
        gui.func_146284_a(button(gui, 199));
        require(page(gui) == 11, "Arm tab returns from display state tabs");
      }
    }
    // Restores the snapshot before the final edit, so the last check starts from the tile's
    // original state.
    tile.func_145839_a(original);

    final GuiAnimatedScreenSelector gui = new GuiAnimatedScreenSelector(
      mc.field_71439_g.field_71071_by, tile);
    mc.func_147108_a(gui);
    gui.func_146284_a(button(gui, 199));
    // Each toggle is pressed only when its flag is off, so half and input both end true.
    if (!tile.getArmSettings().half) {gui.func_146284_a(button(gui, 710));}
    if (!tile.getArmSettings().input) {gui.func_146284_a(button(gui, 711));}
    // Field order is right, height, forward, yaw, pitch, roll; all six are filled before one
    // commit.
    final int[] values =
      new int[]{EDITED.right, EDITED.height, EDITED.forward, EDITED.yaw, EDITED.pitch, EDITED.roll};
    final GuiTextField[] fields = fields(pane(gui));
    for (int index = 0; index < values.length; index++) {
      fields[index].func_146180_a(Integer.toString(values[index]));
    }
    require(pane(gui).commit() && EDITED.equals(tile.getArmSettings()),
      "all geometry fields preview together");
    System.out.println("[evmevel][reprolab] display-arm-dialog PASS sizes=2 activationModes=3");
  }

  /**
   * Returns the live widget list held by a vanilla screen.
   *
   * @param gui owner dialog
   */
  @SuppressWarnings("unchecked")
  private static List<GuiButton> buttons(final GuiAnimatedScreenSelector gui) throws Exception {
    return (List<GuiButton>) BUTTONS.get(gui);
  }

  /**
   * Returns a button by action identifier.
   *
   * @param gui owner dialog
   * @param id button identifier
   */
  private static GuiButton button(final GuiAnimatedScreenSelector gui, final int id)
      throws Exception {
    // Linear search that returns the first button with the id; an id not found throws with the id
    // in the message.
    for (final GuiButton button : buttons(gui)) {
      if (button.field_146127_k == id) {return button;}
    }
    throw new IllegalStateException("display-arm missing widget " + id);
  }

  /**
   * Returns the private page identifier.
   *
   * @param gui owner dialog
   */
  private static int page(final GuiAnimatedScreenSelector gui) throws Exception {
    // Reflective read of a private int; the checks expect 0 for the first screen page and 11 for
    // the Arm page.
    final Field field = GuiAnimatedScreenSelector.class.getDeclaredField("textureTab");
    field.setAccessible(true);
    return field.getInt(gui);
  }

  /**
   * Returns the private numeric-entry pane.
   *
   * @param gui owner dialog
   */
  private static DisplayArmPane pane(final GuiAnimatedScreenSelector gui) throws Exception {
    // The pane's commit applies the typed values, and fields reaches its inputs.
    final Field field = GuiAnimatedScreenSelector.class.getDeclaredField("armPane");
    field.setAccessible(true);
    return (DisplayArmPane) field.get(gui);
  }

  /**
   * Returns the six private numeric entry fields.
   *
   * @param pane pose editor
   */
  private static GuiTextField[] fields(final DisplayArmPane pane) throws Exception {
    // Indexed 0 to 5 in the order verify fills them.
    final Field field = DisplayArmPane.class.getDeclaredField("fields");
    field.setAccessible(true);
    return (GuiTextField[]) field.get(pane);
  }

  /**
   * Verifies every visible button and entry stays within the dialog and does not overlap another.
   *
   * @param gui owner dialog
   */
  private static void rectangles(final GuiAnimatedScreenSelector gui) throws Exception {
    final List<Rectangle> occupied = new ArrayList<>();
    for (final GuiButton button : buttons(gui)) {
      // Hidden buttons are skipped entirely and do not join occupied.
      if (!button.field_146125_m) {continue;}
      // Label width must leave at least 4 pixels spare: a 40-pixel button allows labels up to 36
      // pixels.
      require(Minecraft.func_71410_x().field_71466_p.func_78256_a(button.field_146126_j)
          <= button.field_146120_f - 4,
          "widget label fits id=" + button.field_146127_k + " label=" + button.field_146126_j);
      // Each visible button must lie fully within guiLeft to guiLeft + xSize and guiTop to guiTop
      // + ySize.
      require(button.field_146128_h >= gui.getGuiLeft() && button.field_146129_i >= gui.getGuiTop()
          && button.field_146128_h + button.field_146120_f <= gui.getGuiLeft() + gui.getXSize()
          && button.field_146129_i + button.field_146121_g <= gui.getGuiTop() + gui.getYSize(),
        "widget inside panel id=" + button.field_146127_k);
      final Rectangle rectangle =
        new Rectangle(button.field_146128_h, button.field_146129_i, button.field_146120_f, button.field_146121_g);
      // Tested against every earlier visible button; Rectangle.intersects needs a shared area, so
      // buttons that only touch along an edge pass.
      for (final Rectangle other : occupied) {
        require(!rectangle.intersects(other), "widgets do not overlap id=" + button.field_146127_k);
      }
      occupied.add(rectangle);
    }
    // Text fields have no visibility filter and are checked against all visible buttons and
    // earlier fields.
    for (final GuiTextField field : fields(pane(gui))) {
      final Rectangle rectangle =
        new Rectangle(field.field_146209_f, field.field_146210_g, field.field_146218_h, field.field_146219_i);
      for (final Rectangle other : occupied) {
        require(!rectangle.intersects(other), "numeric fields do not overlap buttons or each other");
      }
      occupied.add(rectangle);
    }
  }

  /**
   * Installs distinct arm settings on the six mounted displays for the gallery.
   *
   * @param world server world
   * @param player test player
   */
  private static void prepareGallery(final WorldServer world, final EntityPlayerMP player) {
    player.func_71033_a(GameType.CREATIVE);
    player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
    for (final EnumFacing face : EnumFacing.values()) {
      final TileEntityDisplayArm tile = (TileEntityDisplayArm) world.func_175625_s(position(face));
      // Index 4 gets its own numeric pose; every other index gets 0, 0, 4, 0, 0, 0 with the two
      // flags taken from bits 0 and 1, so index 3 sets both and index 2 only the second.
      final int index = face.func_176745_a();
      tile.setArmSettings(index == 4 ? new DisplayArmSettings(false, true, 4, 3, 8, 35, -20, 15)
        : new DisplayArmSettings((index & 1) != 0, (index & 2) != 0, 0, 0, 4, 0, 0, 0));
      // Activation mode 0 and display mode 1 on all six, so the gallery shots differ by pose.
      tile.configureActivation(0, 0, -1, 1, 1);
      tile.setDisplayMode(1);
    }
  }

  /**
   * Verifies that real rendered pixels change when the installed display is removed.
   *
   * @param output screenshot directory
   */
  private static void renderedPresence(final File output) throws Exception {
    final BufferedImage before = ImageIO.read(new File(output, "display-arm-visible.png"));
    final BufferedImage after = ImageIO.read(new File(output, "display-arm-removed.png"));
    int changed = 0;
    int total = 0;
    // Only the central half of each dimension is compared; a pixel counts as changed when its red,
    // green and blue differences sum to more than 40.
    for (int y = before.getHeight() / 4; y < before.getHeight() * 3 / 4; y++) {
      for (int x = before.getWidth() / 4; x < before.getWidth() * 3 / 4; x++) {
        if (Math.abs((before.getRGB(x, y) >> 16 & 255) - (after.getRGB(x, y) >> 16 & 255))
            + Math.abs((before.getRGB(x, y) >> 8 & 255) - (after.getRGB(x, y) >> 8 & 255))
            + Math.abs((before.getRGB(x, y) & 255) - (after.getRGB(x, y) & 255)) > 40) {
          changed++;
        }
        total++;
      }
    }
    // More than one pixel in 500 must change: a 1920 by 1080 capture samples 960 by 540 = 518400
    // pixels, so at least 1037 must differ.
    require(changed > total / 500, "screen and arm render: removal changes " + changed + "/" + total
      + " pixels");
  }

  /** Authoritative setup request. */
  private interface ServerStep {
    /**
     * Runs on the server thread; server stores any runtime exception or linkage error it throws in
     * failure.
     */
    void run(WorldServer world, EntityPlayerMP player);
  }
}
