/*
 * Runs a multi-tick client check of the mod's JEI integration as a stage machine; each call to
 * tick advances at most one stage and returns true once stage 8 is reached. Stage 0 checks the
 * registered categories, their recipes and catalysts, then sets up a server-side player and an
 * infuser block. Stages 1 to 3 open the infuser menu with a normal click, push the iron recipe
 * through JEI's transfer handler, and poll the server inventory until the items have moved. Stages
 * 4 to 7 open each category's browser, save a screenshot and require enough colour variety. The
 * static stage and ticks fields carry progress between calls, and next resets ticks so the waits
 * and the 600-tick timeout apply to each stage separately.
 */
package com.evmevel.client;

import com.evmevel.compat.jei.MachineJeiPlugin;
import com.evmevel.container.ContainerMatterInfuser;
import com.evmevel.container.ContainerSynthesisTower;
import com.evmevel.items.ModItems;
import com.evmevel.machines.BuilderRecipeCatalog;
import com.evmevel.machines.SynthesisRecipePolicy;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityMatterInfuser;
import com.evmevel.ui.MachineRecipeDisplay;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import mezz.jei.api.IJeiRuntime;
import mezz.jei.api.IRecipeRegistry;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
final class MachineJeiLiveChecks {
    /**
     * Infuser block position. The player is placed with the eye at x 100.5, z 97.5, which is 2.5
     * blocks north of the block's centre, so the stage 1 click lands on its north face at z 100.0.
     */
    private static final BlockPos POS = new BlockPos(100, 120, 100);
    /**
     * JEI category ids in capture order; index stage - 4 names the category on screen during
     * stages 4 to 7.
     */
    private static final String[] CATEGORIES = {
            "evmevel:infusing", "evmevel:synthesis",
            "evmevel:assembly_press", "evmevel:enclosed_gantry"
    };
    /**
     * Screenshot file stems, paired by index with CATEGORIES; for example, stage 6 writes
     * machine-jei-assembly-press.png.
     */
    private static final String[] CAPTURES = {
            "infusing", "synthesis", "assembly-press", "enclosed-gantry"
    };

    /**
     * Current step, 0 through 8; at 8 every check has passed and tick returns at once.
     */
    private static int stage = 0;
    private static int ticks = 0;
    /**
     * Captured in stage 0 and reused in stage 2. The tower category is only used to confirm that
     * it has no transfer handler.
     */
    private static IRecipeCategory<MachineJeiPlugin.Recipe> infuser;
    private static IRecipeCategory<MachineJeiPlugin.Recipe> tower;
    /**
     * Infuser recipe wrappers from stage 0; stage 2 takes the INFUSING entry from this list.
     */
    private static List<MachineJeiPlugin.Recipe> recipes;

    /**
     * Returns entry 0 of the player list, so an empty list throws IndexOutOfBoundsException; the
     * checks rely on one connected player.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Fails the whole run with the current stage in the message, which shows which step broke.
     */
    private static void need(boolean value, String why) {
        if (!value) throw new IllegalStateException("Machine JEI stage=" + stage + ": " + why);
    }

    /**
     * Called once per client tick. Until the plugin runtime exists, a call only counts toward the
     * timeout and returns false.
     */
    static boolean tick(Minecraft mc, File out) throws Exception {
        if (stage == 8) return true;
        // Because of the pre-increment, the 601st call within one stage throws, and ticks spent
        // waiting for the runtime count toward that limit.
        if (++ticks > 600) throw new IllegalStateException("Machine JEI timeout stage=" + stage
                + " screen=" + mc.field_71462_r);
        IJeiRuntime runtime = MachineJeiPlugin.runtime();
        if (runtime == null) return false;
        IRecipeRegistry registry = runtime.getRecipeRegistry();

        if (stage == 0) {
            infuser = registry.getRecipeCategory("evmevel:infusing");
            need(infuser != null, "installed plugin exposes Matter Infuser");
            recipes = registry.getRecipeWrappers(infuser);
            // Exactly two recipes are allowed, one charging entry and one iron infusing entry; any
            // extra or missing recipe fails here, before the content checks run.
            need(recipes.size() == 2, "Infuser has exactly two recipes, actual=" + recipes.size());
            boolean iron = false;
            boolean charge = false;
            for (MachineJeiPlugin.Recipe recipe : recipes) {
                // A later recipe of the same kind would overwrite its flag, but with the size
                // fixed at two, both flags are true only when one recipe of each kind matches.
                if (recipe.kind == MachineRecipeDisplay.Kind.CHARGING) {
                    charge = recipe.input.func_77973_b() == ModItems.BATTERY_MODULE
                            && recipe.output.func_77973_b() == ModItems.BATTERY_MODULE
                            && ModuleBatteryData.energy(recipe.output) == 10_000
                            && ModuleBatteryData.energy(recipe.input) == 0;
                } else if (recipe.kind == MachineRecipeDisplay.Kind.INFUSING) {
                    iron = recipe.input.func_77973_b() == Items.field_151042_j
                            && recipe.output.func_77973_b() == ModItems.PROGRAMMABLE_MATTER_INGOT;
                }
            }
            need(iron && charge, "registered iron and physical 10000 RF module outputs");
            catalyst(registry, infuser, "programmable_matter_infuser");
            // builder checks each builder category's catalyst and full output list; only the
            // synthesis category is kept, for the stage 2 check that it has no transfer handler.
            tower = builder(registry, "evmevel:synthesis", "synthesis_tower");
            builder(registry, CATEGORIES[2], "assembly_press");
            builder(registry, CATEGORIES[3], "enclosed_gantry");

            // Client and server state are set separately; stage 1 does not click until the client
            // reflects the server setup.
            mc.field_71442_b.func_78746_a(GameType.SURVIVAL);
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            // get() blocks until the queued lambda has run, so the world and inventory are in
            // place before stage 1 starts polling.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = player(mc);
                p.field_71134_c.func_73076_a(GameType.SURVIVAL);
                p.field_71071_by.func_174888_l();
                p.field_71071_by.field_70461_c = 0;
                // Slot 9 holds one iron ingot and slot 10 holds seven redstone; stage 3 expects
                // slot 9 emptied and slot 10 reduced to 6.
                p.field_71071_by.func_70299_a(9, new ItemStack(Items.field_151042_j));
                p.field_71071_by.func_70299_a(10, new ItemStack(Items.field_151137_ax, 7));
                p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                p.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
                p.field_71075_bZ.field_75101_c = true;
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                p.field_70170_p.func_175656_a(POS, Block.func_149684_b("evmevel:programmable_matter_infuser")
                        .func_176223_P());
                p.field_70170_p.func_175656_a(POS.func_177984_a(), Blocks.field_150348_b.func_176223_P());
                // Subtracting the eye height puts the eye at y 120.5, the infuser's centre height,
                // with yaw 0 and pitch 0 facing toward it.
                p.field_71135_a.func_147364_a(100.5, 120.5 - p.func_70047_e(), 97.5, 0.0F, 0.0F);
                p.field_71069_bz.func_75142_b();
            }).get();
            next(1);
            return false;
        }

        if (stage == 1) {
            // Waits at least 15 ticks, and until the client shows Survival, slot 0, an empty hand,
            // an eye within the 0.025 threshold of the placed spot, and the infuser tile.
            if (ticks < 15 || mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
                    || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || !mc.field_71439_g.func_184614_ca().func_190926_b()
                    || mc.field_71439_g.func_174824_e(1.0F).func_72436_e(new Vec3d(100.5, 120.5, 97.5)) > 0.025
                    || !(mc.field_71441_e.func_175625_s(POS) instanceof TileEntityMatterInfuser)) return false;
            // Clicks the centre of the north face through the normal interaction path; any result
            // other than SUCCESS fails the run. The menu itself is awaited in stage 2.
            need(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, POS, EnumFacing.NORTH,
                    new Vec3d(100.5, 120.5, 100.0), EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS,
                    "ordinary Survival menu packet");
            next(2);
            return false;
        }

        if (stage == 2) {
            // Waits for the infuser screen plus 10 more ticks before casting the player's open
            // container to the infuser menu.
            if (!(mc.field_71462_r instanceof GuiMatterInfuser) || ticks < 10) return false;
            ContainerMatterInfuser menu = (ContainerMatterInfuser) mc.field_71439_g.field_71070_bA;
            IRecipeTransferHandler handler = registry.getRecipeTransferHandler(menu, infuser);
            need(handler != null, "Infuser transfer registered");
            // A fresh tower container on a new tile is enough for this lookup, which must return
            // null because the synthesis category has no transfer handler.
            need(registry.getRecipeTransferHandler(new ContainerSynthesisTower(
                    mc.field_71439_g.field_71071_by, new TileEntityConstructor()), tower) == null,
                    "Tower generic transfer absent");
            MachineJeiPlugin.Recipe iron = recipes.stream()
                    .filter(r -> r.kind == MachineRecipeDisplay.Kind.INFUSING).findFirst().get();
            IRecipeLayoutDrawable layout = registry.createRecipeLayoutDrawable(infuser, iron,
                    registry.createFocus(IFocus.Mode.INPUT, iron.input));
            // With doTransfer false the call only validates, and null means no error was reported;
            // the second call, with doTransfer true, performs the move that stage 3 checks.
            need(layout != null && handler.transferRecipe(menu, layout, mc.field_71439_g, false, false) == null,
                    "real available recipe transfer preflight");
            need(handler.transferRecipe(menu, layout, mc.field_71439_g, false, true) == null,
                    "real recipe transfer packet");
            next(3);
            return false;
        }

        if (stage == 3) {
            // Polled every tick until the server shows iron 1 in slot 0, redstone 1 in slot 1,
            // player slot 9 empty and slot 10 at 6; a mismatch just waits, bounded by the timeout.
            boolean transferred = mc.func_71401_C().func_175586_a(() -> {
                EntityPlayerMP p = player(mc);
                TileEntityMatterInfuser t = (TileEntityMatterInfuser) p.field_70170_p.func_175625_s(POS);
                return t.func_70301_a(0).func_77973_b() == Items.field_151042_j
                        && t.func_70301_a(0).func_190916_E() == 1
                        && t.func_70301_a(1).func_77973_b() == Items.field_151137_ax
                        && t.func_70301_a(1).func_190916_E() == 1
                        && p.field_71071_by.func_70301_a(9).func_190926_b()
                        && p.field_71071_by.func_70301_a(10).func_77973_b() == Items.field_151137_ax
                        && p.field_71071_by.func_70301_a(10).func_190916_E() == 6;
            }).get().booleanValue();
            if (!transferred) return false;
            System.out.println("[evmevel] machine-jei-transfer PASS "
                    + "actualSurvivalMenu/JEIpacket/iron1+redstone1/playerRetains6/"
                    + "exactserverOwnership/noTowerTransfer");
            // Opens the first category so that stage 4 captures infusing.
            runtime.getRecipesGui().showCategories(Collections.singletonList("evmevel:infusing"));
            next(4);
            return false;
        }

        // Stages 4 to 7 share one path: wait 15 ticks after the category was shown, draw it, save
        // it and check it, then show the next one.
        if (stage < 4) return false;
        if (ticks < 15) return false;
        need(mc.field_71462_r != null && mc.field_71462_r.getClass().getName().startsWith("mezz.jei."),
                "actual recipe browser open for " + CATEGORIES[stage - 4]);
        mc.func_147110_a().func_147610_a(true);
        mc.field_71460_t.func_78478_c();
        // Mouse coordinates -1, -1 are off screen, so no element is under the pointer during the
        // capture.
        mc.field_71462_r.func_73863_a(-1, -1, 0.0F);
        BufferedImage image = ScreenShotHelper.func_186719_a(mc.field_71443_c,
                mc.field_71440_d, mc.func_147110_a());
        ImageIO.write(image, "png", new File(out, "machine-jei-" + CAPTURES[stage - 4] + ".png"));
        // Samples every second pixel across the central half of each axis. For an 854x480 image
        // that covers x 213..639 and y 120..359, about 214 by 120 samples. More than 64 distinct
        // colours counts as a textured view rather than a blank screen.
        Set<Integer> colors = new HashSet<Integer>();
        for (int y = image.getHeight() / 4; y < image.getHeight() * 3 / 4; y += 2) {
            for (int x = image.getWidth() / 4; x < image.getWidth() * 3 / 4; x += 2) {
                colors.add(image.getRGB(x, y));
            }
        }
        need(colors.size() > 64, "actual textured browser/category screenshot");
        // With four categories, stage 7 is the last capture. Otherwise CATEGORIES[stage - 3] is
        // the next one; for example, stage 4 shows synthesis for stage 5.
        if (stage + 1 < 4 + CATEGORIES.length) {
            runtime.getRecipesGui().showCategories(Collections.singletonList(CATEGORIES[stage - 3]));
            next(stage + 1);
            return false;
        }
        // Sets stage 8 before closing the screen, so any later call returns true at once.
        next(8);
        mc.field_71439_g.func_71053_j();
        System.out.println("[evmevel] machine-jei PASS installedPlugin/fourCategories/"
                + "cataloguedStaticOutputs/catalysts/charged10000RF/browserCaptures/actualTransfer");
        return true;
    }

    /**
     * Validates one builder category. Its catalyst must be the machine's _core block. Its recipes
     * must be exactly the catalogue's known blueprints minus digitized_block, each appearing once,
     * each a SYNTHESIS from one unit of the machine's single ingredient to one registered evmevel
     * item, with description lines matching the policy's cost, time and access text.
     */
    private static IRecipeCategory<MachineJeiPlugin.Recipe> builder(
            IRecipeRegistry registry, String categoryId, String machine) {
        IRecipeCategory<MachineJeiPlugin.Recipe> category = registry.getRecipeCategory(categoryId);
        need(category != null, "installed plugin exposes " + categoryId);
        catalyst(registry, category, machine + "_core");
        Set<String> expected = new LinkedHashSet<String>(BuilderRecipeCatalog.known(machine));
        // With digitized_block removed from the expected set, a recipe producing it fails as
        // unexpected.
        expected.remove("digitized_block");
        // expected stays intact for the pass message while remaining is consumed; remove returning
        // false catches both a blueprint outside the catalogue and a second recipe with the same
        // output.
        Set<String> remaining = new LinkedHashSet<String>(expected);
        Item input = Item.field_150901_e.func_82594_a(new ResourceLocation(
                "evmevel", BuilderRecipeCatalog.input(machine)));
        need(input != Items.field_190931_a, "registered ingredient for " + machine);
        for (MachineJeiPlugin.Recipe recipe : registry.getRecipeWrappers(category)) {
            need(recipe.kind == MachineRecipeDisplay.Kind.SYNTHESIS && recipe.input.func_77973_b() == input
                            && recipe.input.func_190916_E() == 1 && !recipe.output.func_190926_b()
                            && recipe.output.func_190916_E() == 1,
                    "real registry input and output for " + machine
                            + ": " + recipe.input + " -> " + recipe.output);
            ResourceLocation id = recipe.output.func_77973_b().getRegistryName();
            String blueprint = id.func_110623_a();
            need("evmevel".equals(id.func_110624_b()) && remaining.remove(blueprint)
                            && Item.field_150901_e.func_82594_a(id) == recipe.output.func_77973_b(),
                    "unexpected or duplicate output " + id + " in " + machine);
            String[] description = recipe.description();
            // Blueprints in the machine's defaults get the default text; all others must show the
            // chip requirement.
            String gate = BuilderRecipeCatalog.defaults(machine).contains(blueprint)
                    ? "Default machine blueprint." : "Catalog Chip design required.";
            // Minimum ticks are divided by 20 using integer division; for example, 130 ticks
            // prints "6 seconds minimum".
            need(description[0].equals(SynthesisRecipePolicy.requiredRf(machine, blueprint) + " RF / item")
                            && description[1].equals(SynthesisRecipePolicy.minimumTicks(machine, blueprint) / 20
                            + " seconds minimum")
                            && description[2].equals(gate),
                    "actual cost, time and access text for " + id + ": " + Arrays.toString(description));
        }
        need(remaining.isEmpty(), "missing static recipe outputs for " + machine + ": " + remaining);
        System.out.println("[evmevel] machine-jei-catalog PASS " + machine + " " + expected);
        return category;
    }

    /**
     * Every stage change goes through here, so the tick counter restarts with each new stage.
     */
    private static void next(int value) { stage = value; ticks = 0; }

    /**
     * Passes if any catalyst is an ItemStack of that item; catalysts that are not ItemStacks are
     * ignored.
     */
    private static void catalyst(IRecipeRegistry registry, IRecipeCategory<?> category, String id) {
        // The catalyst must be the item form of the block "evmevel:" + id.
        need(registry.getRecipeCatalysts(category).stream().anyMatch(v -> v instanceof ItemStack
                && ((ItemStack) v).func_77973_b() == Item.func_150898_a(Block.func_149684_b("evmevel:" + id))),
                "actual catalyst " + id);
    }

}
