/*
 * Drives a live, tick-by-tick test of activating a gear arm through the Configurizer dialog. The
 * client calls tick each tick, and a static stage counter advances from 0 to 4. Stage 0 builds a
 * two-block arm column on the integrated server. Stage 1 waits for the client to see it and sends
 * a real use-item-on-block packet, stage 2 clicks the dialog's buttons, and stage 3 polls server
 * state until activation has settled. ticks resets at each stage change, and require aborts if any
 * stage reaches 400 ticks.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerModularGear;
import com.evmevel.gear.ArmTransactions;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ModItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Live verification of the Configurizer arm activation flow. */
public final class GearActivationLiveChecks {
    /**
     * Fixed build origin; stage 0 clears the 9 × 8 × 9 box from (−4, −2, −4) to (4, 5, 4) around
     * it.
     */
    private static final BlockPos ROOT = new BlockPos(8, 130, 8);
    /**
     * 0 builds, 1 sends the use packet, 2 clicks, 3 polls, 4 means passed.
     */
    private static int stage;
    private static int ticks;
    /**
     * Captured in stage 2; stage 3 requires this same instance to still be the open screen.
     */
    private static GuiModularGear activationScreen;

    /**
     * Failure messages carry the current stage and tick so a timeout shows where the flow stalled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("arm-activation stage=" + stage + " tick=" + ticks + ": " + message);
        }
    }

    private static EntityPlayerMP actor(Minecraft minecraft) {
        return minecraft.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Returns true once the check has passed and false while it is still running; failures throw.
     * Server-side work is queued on the integrated server and awaited with get(), so each step
     * sees that work finished.
     */
    public static boolean tick(Minecraft minecraft) throws Exception {
        if (stage == 4) {
            return true;
        }
        // Because of the prefix increment, a stage may use at most 399 ticks before this fails.
        require(++ticks < 400, "bounded activation and journal completion");
        if (stage == 0) {
            minecraft.func_71401_C().func_175586_a(() -> {
                EntityPlayerMP player = actor(minecraft);
                WorldServer world = player.func_71121_q();
                for (BlockPos position : BlockPos.func_177980_a(ROOT.func_177982_a(-4, -2, -4), ROOT.func_177982_a(4, 5, 4))) {
                    world.func_175698_g(position);
                }
                // Gives the first extender placement a block to stand on.
                world.func_180501_a(ROOT.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
                player.func_71033_a(GameType.CREATIVE);
                player.field_71075_bZ.field_75100_b = true;
                player.func_71016_p();
                player.field_71071_by.field_70461_c = 0;
                player.field_71135_a.func_147364_a(ROOT.func_177958_n() - 2.5D, ROOT.func_177956_o() + 1,
                        ROOT.func_177952_p() - 2.5D, 0.0F, 0.0F);
                // Two extenders are placed: the first on top of the block under ROOT, landing at
                // ROOT, and the second on top of ROOT, landing one above it. Each placement must
                // succeed.
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(GearRegistry.GEAR_EXTENDER, 2));
                for (BlockPos support : new BlockPos[] {ROOT.func_177977_b(), ROOT}) {
                    require(player.func_184614_ca().func_179546_a(player, world, support,
                            EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                            "normal supported placement");
                }
                world.func_180501_a(ROOT.func_177981_b(2), Blocks.field_150348_b.func_176223_P(), 3);
                world.func_180501_a(ROOT.func_177974_f(), Blocks.field_150451_bX.func_176223_P(), 3);
                GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
                // The arm records the player as its operator before rebuild, and rebuild must
                // report that the column formed.
                arm.operator(player);
                require(arm.rebuild(), "column forms");
                // Swaps the hand item to the Configurizer, which stage 1 waits to see on the
                // client.
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                player.field_71069_bz.func_75142_b();
                return null;
            }).get();
            stage = 1;
            ticks = 0;
            return false;
        }
        if (stage == 1) {
            // Proceeds only after 20 ticks, and only once the client world has the upper arm tile,
            // the client player holds the Configurizer and the game mode is creative.
            if (ticks < 20 || !(minecraft.field_71441_e.func_175625_s(ROOT.func_177984_a()) instanceof GearTileEntity)
                    || minecraft.field_71439_g.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER
                    || minecraft.field_71442_b.func_178889_l() != GameType.CREATIVE) {
                return false;
            }
            // Sends the packet directly at the north face of the upper arm block, so the server
            // handles it as a real player interaction.
            minecraft.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(ROOT.func_177984_a(),
                    EnumFacing.NORTH, EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
            stage = 2;
            ticks = 0;
            return false;
        }
        if (stage == 2) {
            // Polls until a GuiModularGear screen is open on the client.
            if (!(minecraft.field_71462_r instanceof GuiModularGear)) {
                return false;
            }
            activationScreen = (GuiModularGear) minecraft.field_71462_r;
            // The button list is private and is read through ReflectionHelper, trying both names
            // the field may carry.
            List<GuiButton> buttons = ReflectionHelper.getPrivateValue(GuiScreen.class, activationScreen,
                    "buttonList", "field_146292_n");
            // Clicks button 21, then button 0, each 4 pixels inside its top-left corner.
            // findFirst().get() throws if either id is absent.
            GuiButton triggerTab = buttons.stream().filter(button -> button.field_146127_k == 21).findFirst().get();
            activationScreen.func_73864_a(triggerTab.field_146128_h + 4, triggerTab.field_146129_i + 4, 0);
            GuiButton powered = buttons.stream().filter(button -> button.field_146127_k == 0).findFirst().get();
            activationScreen.func_73864_a(powered.field_146128_h + 4, powered.field_146129_i + 4, 0);
            stage = 3;
            ticks = 0;
            return false;
        }
        // Checked on every tick from stage 3 on: activation must not replace or close the dialog
        // captured in stage 2.
        require(minecraft.field_71462_r == activationScreen, "activation closed the original dialog");
        boolean complete = minecraft.func_71401_C().func_175586_a(() -> {
            GearTileEntity arm = (GearTileEntity) actor(minecraft).field_70170_p.func_175625_s(ROOT);
            require(arm != null, "controller remains");
            // Complete means triggerMode is 1, progress is 0, no ArmTransactions lock remains at
            // ROOT and the player's open container is still ContainerModularGear.
            return arm.triggerMode == 1 && arm.progress() == 0.0
                    && !ArmTransactions.locked(actor(minecraft).field_70170_p, ROOT)
                    && actor(minecraft).field_71070_bA instanceof ContainerModularGear;
        }).get();
        // Passing also needs at least 30 ticks in this stage, not just one tick where the state
        // looks complete.
        if (complete && ticks >= 30) {
            // Closes the screen; with stage set to 4, later calls return true at once.
            minecraft.field_71439_g.func_71053_j();
            stage = 4;
            System.out.println("[evmevel][reprolab] arm-activation PASS real-configurizer section-dialog mouse-activation powered-retraction same-window asynchronous-journal");
            return true;
        }
        return false;
    }

    private GearActivationLiveChecks() {
    }
}
