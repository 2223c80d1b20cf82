/*
 * Runs a client-side, tick-by-tick acceptance check of the resource-selector bars on gear arm
 * mounts. tick is called once per client tick and advances a stage counter held in static fields.
 * setup and transfer run on the integrated server thread and are waited on with get(), and the
 * client only sees their effects on later ticks. Each phase (idle, simulated transfer, real
 * transfer, settle) checks the arms' bar state, scans each arm's rendered vertex buffer for the
 * expected sprites, and saves a screenshot. Any failed check throws IllegalStateException through
 * require, tagged with the current stage and tick.
 */
package com.evmevel.gear.client;

import com.evmevel.client.GearItemRuntimeChecks;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.ports.ResourcePortTile;
import com.evmevel.ports.ResourcePorts;
import com.evmevel.redstone.ChannelList;

import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.items.CapabilityItemHandler;

/** Runtime acceptance for arm resource-selector indicators. */
public final class ArmResourceIndicatorLiveChecks {
    /**
     * Arm i is configured with MODES[i]. Only the first three also get a port block below them;
     * the DISABLED arm at index 3 has no port and must never light.
     */
    private static final ArmResource[] MODES = {ArmResource.POWER, ArmResource.FLUID,
            ArmResource.ITEM, ArmResource.DISABLED};
    /**
     * SPRITES[family] lines up with MODES[family] for the first three modes, and mesh relies on
     * this: arm i may draw only the family-i bar.
     */
    private static final String[] SPRITES = {"power", "fluid", "matter"};
    private static final BlockPos ROOT = new BlockPos(0, 100, 0);
    /**
     * Camera spot the player is teleported to. ready waits until the client player is within 0.1
     * blocks of it (squared distance 0.01).
     */
    private static final double X = 5.0, Y = 99.4, Z = -10.0;
    /**
     * Never reset in this class, so a second run continues from the old stage and tick count.
     * ticks bounds the whole run to 249 calls.
     */
    private static int stage, ticks, frames;

    /**
     * Arms sit 3 blocks apart from ROOT (index 5 is 15 blocks along one axis), which falls inside
     * the box that setup clears, -3 to 18.
     */
    private static BlockPos mount(int index) { return ROOT.func_177965_g(index * 3); }
    /**
     * The cast assumes a gear tile at that spot. A missing tile returns null, which ready checks
     * before using it.
     */
    private static GearTileEntity arm(World world, int index) {
        return (GearTileEntity)world.func_175625_s(mount(index));
    }

    private static void require(boolean good, String description) {
        if (!good) throw new IllegalStateException(
                "Arm indicator stage=" + stage + " tick=" + ticks + ": " + description);
    }

    /**
     * Must run on the server thread. It rebuilds the whole fixture from scratch, so stale blocks
     * from an earlier run are overwritten.
     */
    private static void setup(WorldServer world, EntityPlayerMP actor) {
        for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-3, -3, -12),
                ROOT.func_177982_a(18, 4, 4))) {
            world.func_175726_f(p);
            // Lays a stone floor at y 97 and air everywhere else in the box. Flag 2 sends each
            // change to clients.
            world.func_180501_a(p, p.func_177956_o() == 97
                    ? Blocks.field_150348_b.func_176223_P()
                    : Blocks.field_150350_a.func_176223_P(), 2);
        }

        for (int index = 0; index < MODES.length; index++) {
            final BlockPos at = mount(index);
            // Stone is placed next to the mount before the mount itself, and rebuild must succeed
            // before the resource mode is written.
            world.func_180501_a(at.func_177984_a(), Blocks.field_150348_b.func_176223_P(), 2);
            world.func_180501_a(at, GearRegistry.GEAR_MOUNT.func_176223_P().func_177226_a(
                    GearBlock.FACING, EnumFacing.NORTH), 2);
            GearTileEntity tile = arm(world, index);
            require(tile.rebuild(), "mounted base formed");
            NBTTagCompound settings = tile.settings();
            // Stores the ordinal, so the stage checks depend on ArmResource's declaration order
            // matching what the arm reads back.
            settings.func_74768_a("ResourceTransfer", MODES[index].ordinal());
            tile.configure(settings);
            if (index < 3) {
                // Puts port block index under arm index, facing UP with no channels, so each
                // selected resource has a receiver to pulse.
                world.func_180501_a(at.func_177977_b(), ResourcePorts.BLOCKS[index].func_176223_P(), 2);
                ((ResourcePortTile)world.func_175625_s(at.func_177977_b()))
                        .configure(ResourcePortSettings.placed(EnumFacing.UP.func_176745_a()), 0,
                                ChannelList.EMPTY);
            }
        }

        // Large Arm sections are placed by ordinary player interaction, then must form with power selected.
        for (int index = 4; index < 6; index++) {
            final BlockPos at = mount(index);
            world.func_180501_a(at.func_177984_a(), Blocks.field_150348_b.func_176223_P(), 2);
            // The stack holds two items because two placements follow: first against the block
            // beside the mount, then against the mount position. Each must return SUCCESS.
            actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(
                    index == 4 ? GearRegistry.LARGE_GEAR_EXTENDER : GearRegistry.LARGE_GEAR_SWING_ARM, 2));
            for (BlockPos support : new BlockPos[] {at.func_177984_a(), at}) {
                require(actor.func_184614_ca().func_179546_a(actor, world, support, EnumHand.MAIN_HAND,
                        EnumFacing.DOWN, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                        "ordinary Large Arm section placement");
            }
            GearTileEntity tile = arm(world, index);
            require(tile.rebuild(), "Large Arm forms");
            NBTTagCompound options = tile.settings();
            options.func_74768_a("ResourceTransfer", ArmResource.POWER.ordinal());
            tile.configure(options);
        }

        // Sets a fixed daytime, makes the player a flying creative player with an empty hand,
        // syncs the abilities, and teleports them to the camera spot.
        world.func_72877_b(6000L);
        actor.func_71033_a(GameType.CREATIVE);
        actor.field_71075_bZ.field_75100_b = true;
        actor.func_71016_p();
        actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        actor.field_71135_a.func_147364_a(X, Y, Z, 0.0F, 2.0F);
    }

    /**
     * Offers 4 units of each resource to arms 0-2 from above. Fluid fill takes a do-it flag, the
     * inverse of the other two calls' simulate flag, hence !simulation.
     */
    private static void transfer(WorldServer world, boolean simulation) {
        require(arm(world, 0).getCapability(CapabilityEnergy.ENERGY, EnumFacing.UP)
                .receiveEnergy(4, simulation) == 4, "power accepted");
        require(arm(world, 1).getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, EnumFacing.UP)
                .fill(new FluidStack(FluidRegistry.WATER, 4), !simulation) == 4, "water accepted");
        require(arm(world, 2).getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, EnumFacing.UP)
                .insertItem(0, new ItemStack(Items.field_151043_k), simulation).func_190926_b(),
                "item accepted");
    }

    /**
     * Gates every stage after 0: the client must have the player in place and in creative mode,
     * and must see all six arms formed with their expected modes.
     */
    private static boolean ready(Minecraft mc) {
        if (mc.field_71439_g.func_70092_e(X, Y, Z) > 0.01
                || mc.field_71442_b.func_178889_l() != GameType.CREATIVE) return false;
        for (int index = 0; index < MODES.length; index++) {
            GearTileEntity tile = arm(mc.field_71441_e, index);
            if (tile == null || !tile.isOperational() || tile.resourceTransfer() != MODES[index]) return false;
        }
        for (int index = 4; index < 6; index++) {
            if (arm(mc.field_71441_e, index) == null || !arm(mc.field_71441_e, index).isOperational()
                    || arm(mc.field_71441_e, index).resourceTransfer() != ArmResource.POWER) return false;
        }
        return true;
    }

    /**
     * Expects arms 0-2 to show their bar exactly when want is true. Arm 3 must stay dark in both
     * cases.
     */
    private static boolean lit(Minecraft mc, boolean want) {
        for (int index = 0; index < MODES.length; index++)
            if (arm(mc.field_71441_e, index).resourceBarActive(MODES[index]) != (want && index < 3)) return false;
        return true;
    }

    /**
     * Reads vertices straight from the buffer. offset is the format's UV byte offset, and position
     * floats sit at bytes 0, 4 and 8 of each stride.
     */
    private static int count(BufferBuilder buffer, TextureAtlasSprite sprite) {
        int total = 0;
        int offset = buffer.func_178973_g().func_177344_b(0);
        int stride = buffer.func_178973_g().func_177338_f();
        ByteBuffer bytes = buffer.func_178966_f();
        for (int v = 0; v < buffer.func_178989_h(); v++) {
            float u = bytes.getFloat(v * stride + offset);
            float t = bytes.getFloat(v * stride + offset + 4);
            // Skips vertices at height 1.00125, which belong to the mounting face that
            // faceVertices checks, and any vertex whose UV lies outside the sprite's open
            // interior.
            if (Math.abs(bytes.getFloat(v * stride + 4) - 1.00125D) < 0.0001D
                    || !(u > sprite.func_94209_e() && u < sprite.func_94212_f()
                    && t > sprite.func_94206_g() && t < sprite.func_94210_h())) continue;
            // Every counted bar vertex must sit at depth -0.00125 and use only V rows 1.25 to 3.0
            // of the sprite's 16.
            require(Math.abs(bytes.getFloat(v * stride + 8) + 0.00125D) < 0.0001D,
                    "bar lies just in front of the stationary base face");
            require(t >= sprite.func_94207_b(1.25D) - 0.00001D
                            && t <= sprite.func_94207_b(3.0D) + 0.00001D,
                    "bar uses only the top crop");
            total++;
        }
        return total;
    }

    /**
     * Uses inclusive bounds with a small tolerance. When base is set, only vertices at height
     * 1.00125 count.
     */
    private static int faceVertices(BufferBuilder buffer, TextureAtlasSprite sprite, boolean base) {
        int total = 0;
        int offset = buffer.func_178973_g().func_177344_b(0);
        int stride = buffer.func_178973_g().func_177338_f();
        ByteBuffer bytes = buffer.func_178966_f();
        for (int v = 0; v < buffer.func_178989_h(); v++) {
            float u = bytes.getFloat(v * stride + offset);
            float t = bytes.getFloat(v * stride + offset + 4);
            float y = bytes.getFloat(v * stride + 4);
            if (u >= sprite.func_94209_e() - 0.000001D && u <= sprite.func_94212_f() + 0.000001D
                    && t >= sprite.func_94206_g() - 0.000001D && t <= sprite.func_94210_h() + 0.000001D
                    && (!base || Math.abs(y - 1.00125D) < 0.0001D)) total++;
        }
        return total;
    }

    /**
     * Renders each of the six arms uncached into a fresh quad buffer, then counts sprite vertices.
     * Example: with active true, arm 1 must show 4 vertices for fluid_in_on and none for the other
     * five sprites. Arm 3 must show none at all. Arms 4 and 5 must show 4 for power_in_off only,
     * whatever the activity, because count ignores their mounting face at height 1.00125.
     */
    private static void mesh(Minecraft mc, boolean active) {
        for (int index = 0; index < 6; index++) {
            BufferBuilder buffer = new BufferBuilder(1024);
            buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            new GearRenderer().renderUncached(arm(mc.field_71441_e, index), 0.0D, 0.0D, 0.0D, 0.0F,
                    buffer);
            // The buffer is finished before its vertex count and bytes are read.
            buffer.func_178977_d();
            if (index >= 4) {
                TextureAtlasSprite bottom = mc.func_147117_R().func_110572_b(
                        "evmevel:blocks/resource_ports/power_in_off");
                require(faceVertices(buffer, bottom, true) == 4,
                        "Large Arm mounting face has full input artwork");
                if (index == 4) {
                    TextureAtlasSprite top = mc.func_147117_R().func_110572_b(
                            "evmevel:blocks/resource_ports/power_out_off");
                    require(faceVertices(buffer, top, false) == 4,
                            "Large Extender far cap has scaled output artwork");
                }
            }
            for (int family = 0; family < SPRITES.length; family++) {
                for (boolean lit : new boolean[] {false, true}) {
                    TextureAtlasSprite sprite = mc.func_147117_R().func_110572_b(
                            "evmevel:blocks/resource_ports/" + SPRITES[family] + "_in_"
                                    + (lit ? "on" : "off"));
                    require(count(buffer, sprite) == ((index < 4 ? index == family && lit == active
                                    : family == 0 && !lit) ? 4 : 0),
                            "one selected uncullable bar quad for " + index + " and activity " + active);
                }
            }
        }
    }

    /**
     * Writes the current framebuffer as a PNG named by phase into the output folder.
     */
    private static void capture(Minecraft mc, File folder, String label) throws Exception {
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a()), "png", new File(folder,
                "arm-resource-indicators-" + label + ".png"));
    }

    /**
     * Returns true only once the whole sequence has passed. Earlier calls return false, and a
     * failed check throws instead.
     */
    public static boolean tick(Minecraft mc, File out) throws Exception {
        // Fails the run on its 250th call, so a stage that never completes cannot loop forever.
        require(++ticks < 250, "bounded rendering fixture");
        if (stage == 0) {
            mc.func_147108_a(null);
            // Hides the GUI for clean screenshots; the final stage turns it back on.
            mc.field_71474_y.field_74319_N = true;
            mc.func_71401_C().func_175586_a(() -> {
                setup(mc.func_71401_C().func_71218_a(0),
                        (EntityPlayerMP)mc.func_71401_C().func_184103_al().func_181057_v().get(0));
                return null;
            }).get();
            stage = 1;
            return false;
        }
        // Later stages make no progress until the client reflects the server fixture.
        if (!ready(mc)) return false;
        if (stage == 1) {
            // Waits until tick 35 before the first checks, so everything starts from a settled
            // state.
            if (ticks < 35) return false;
            GearItemRuntimeChecks.run(mc, out);
            require(lit(mc, false), "selected receivers idle before a transfer");
            mesh(mc, false);
            capture(mc, out, "idle");
            // Sends a simulated transfer, which must leave every bar dark.
            mc.func_71401_C().func_175586_a(() -> {
                transfer(mc.func_71401_C().func_71218_a(0), true);
                return null;
            }).get();
            stage = 2;
            frames = 0;
            return false;
        }
        if (stage == 2) {
            require(lit(mc, false), "simulations produce no indicator pulses");
            // The bars must stay dark for 8 consecutive frames after the simulation.
            if (++frames < 8) return false;
            stage = 3;
            frames = 0;
        }
        if (stage == 3) {
            // Sends a real transfer on every call, so the bars keep pulsing. frames advances only
            // on calls where all three bars are lit, and the transferring checks run on the fourth
            // such call.
            mc.func_71401_C().func_175586_a(() -> {
                transfer(mc.func_71401_C().func_71218_a(0), false);
                return null;
            }).get();
            if (lit(mc, true) && ++frames >= 4) {
                mesh(mc, true);
                capture(mc, out, "transferring");
                stage = 4;
                frames = 0;
            }
            return false;
        }
        // Stage 4 sends no more transfers. It passes once at least 15 frames have passed and every
        // bar has gone dark again.
        if (++frames >= 15 && lit(mc, false)) {
            mesh(mc, false);
            mc.field_71474_y.field_74319_N = false;
            System.out.println("[evmevel][reprolab] arm-resource-indicator PASS"
                    + " allThreePortBars/defaultOff/simulationIdle/realVanillaEvents/"
                    + "oneQuad/croppedTop/settledIdle");
            return true;
        }
        return false;
    }

    private ArmResourceIndicatorLiveChecks() {}
}
