/*
 * Registers the mod's machine recipes with JEI on the client: one infusing category holds both the
 * infusing and the battery-charging recipes, and each builder machine gets a category filled from
 * BuilderRecipeCatalog. registerCategories creates the categories and register fills them, using
 * the same uid strings so that recipes, catalysts, the click area and the transfer handler land in
 * matching categories. Recipe carries what each page shows, and Category lays out its slots.
 */
package com.evmevel.compat.jei;

import com.evmevel.client.GuiMatterInfuser;
import com.evmevel.container.ContainerMatterInfuser;
import com.evmevel.items.ModItems;
import com.evmevel.machines.BuilderRecipeCatalog;
import com.evmevel.machines.SynthesisRecipePolicy;
import com.evmevel.machines.SynthesisRuntime;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.ui.MachineRecipeDisplay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mezz.jei.api.IGuiHelper;
import mezz.jei.api.IJeiRuntime;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.IModRegistry;
import mezz.jei.api.JEIPlugin;
import mezz.jei.api.gui.IDrawable;
import mezz.jei.api.gui.IGuiItemStackGroup;
import mezz.jei.api.gui.IRecipeLayout;
import mezz.jei.api.ingredients.IIngredients;
import mezz.jei.api.ingredients.VanillaTypes;
import mezz.jei.api.recipe.IRecipeCategory;
import mezz.jei.api.recipe.IRecipeCategoryRegistration;
import mezz.jei.api.recipe.IRecipeWrapper;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@JEIPlugin @SideOnly(Side.CLIENT)
public final class MachineJeiPlugin implements IModPlugin {
    /**
     * Held weakly, so runtime() returns null before onRuntimeAvailable has run, or once nothing
     * else holds the runtime.
     */
    private static WeakReference<IJeiRuntime> current = new WeakReference<>(null);

    @Override public void onRuntimeAvailable(IJeiRuntime r) { current = new WeakReference<>(r); }
    public static IJeiRuntime runtime() { return current.get(); }

    /**
     * A lookup that yields Blocks.field_150350_a is treated as an unregistered id and throws, so a
     * missing core block stops category or catalyst setup.
     */
    private static ItemStack block(String path) {
        Block b = Block.field_149771_c.func_82594_a(new ResourceLocation("evmevel", path));
        if (b == Blocks.field_150350_a) throw new IllegalStateException("Missing machine recipe item " + path);
        return new ItemStack(b);
    }

    private static ItemStack item(String path) {
        return new ItemStack(Item.field_150901_e.func_82594_a(
                new ResourceLocation("evmevel", path)));
    }

    /**
     * synthesis_tower is the one machine whose uid differs from its name ("evmevel:synthesis").
     * The other two become "evmevel:assembly_press" and "evmevel:enclosed_gantry".
     */
    private static String uid(String machine) {
        return "synthesis_tower".equals(machine) ? "evmevel:synthesis"
                : "evmevel:" + machine;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration r) {
        IGuiHelper g = r.getJeiHelpers().getGuiHelper();
        // The null machine marks the infusing category; every other category takes its uid from
        // uid(), which register reuses for recipes and catalysts.
        r.addRecipeCategories(new Category(g, null),
                new Category(g, "synthesis_tower"),
                new Category(g, "assembly_press"),
                new Category(g, "enclosed_gantry"));
    }

    @Override
    public void register(IModRegistry r) {
        // A fresh module stack is passed to ModuleBatteryData.receive with 10000, giving the
        // charging recipe an output that differs from its uncharged input.
        ItemStack charged = new ItemStack(ModItems.BATTERY_MODULE);
        ModuleBatteryData.receive(charged, 10000, false);
        r.addRecipes(Arrays.asList(
                new Recipe(MachineRecipeDisplay.Kind.INFUSING, new ItemStack(Items.field_151042_j),
                        new ItemStack(ModItems.PROGRAMMABLE_MATTER_INGOT)),
                new Recipe(MachineRecipeDisplay.Kind.CHARGING, new ItemStack(ModItems.BATTERY_MODULE),
                        charged)), "evmevel:infusing");

        // Every known blueprint except digitized_block becomes a synthesis recipe from the
        // machine's ingredient item, flagged as a catalog design when it is not in that machine's
        // defaults; the machine's core block is then the catalyst.
        for (String machine : Arrays.asList("synthesis_tower", "assembly_press",
                "enclosed_gantry")) {
            List<Recipe> recipes = new ArrayList<>();
            for (String blueprint : BuilderRecipeCatalog.known(machine)) {
                if ("digitized_block".equals(blueprint)) continue;
                recipes.add(new Recipe(MachineRecipeDisplay.Kind.SYNTHESIS,
                        new ItemStack(SynthesisRuntime.ingredient(machine)), item(blueprint),
                        !BuilderRecipeCatalog.defaults(machine).contains(blueprint), machine));
            }
            r.addRecipes(recipes, uid(machine));
            r.addRecipeCatalyst(block(machine + "_core"), uid(machine));
        }
        r.addRecipeCatalyst(block("programmable_matter_infuser"), "evmevel:infusing");
        // Clicking the 86 by 12 area at (159, 76) in the infuser screen opens the infusing
        // category.
        r.addRecipeClickArea(GuiMatterInfuser.class, 159, 76, 86, 12, "evmevel:infusing");
        // Container slots 0 and 1 receive the two recipe inputs, taken from the 36 slots starting
        // at 3; slot 2 is in neither range.
        r.getRecipeTransferRegistry().addRecipeTransferHandler(
                ContainerMatterInfuser.class, "evmevel:infusing", 0, 2, 3, 36);
        r.addIngredientInfo(new ItemStack(ModItems.INFUSER_CORE), VanillaTypes.ITEM,
                "Infuser Cores are currently available in Creative mode. Use one in the Matter Infuser crafting recipe.");
    }

    @SideOnly(Side.CLIENT)
    public static final class Recipe implements IRecipeWrapper {
        public final MachineRecipeDisplay.Kind kind;
        public final ItemStack input, output;
        private final boolean catalog;
        private final String machine;
        /**
         * Used for infusing and charging, whose pages never read machine or catalog, so the
         * synthesis_tower default has no visible effect.
         */
        Recipe(MachineRecipeDisplay.Kind k, ItemStack in, ItemStack out) {
            this(k, in, out, false, "synthesis_tower");
        }
        Recipe(MachineRecipeDisplay.Kind k, ItemStack in, ItemStack out,
               boolean design, String machine) {
            kind = k; input = in.func_77946_l(); output = out.func_77946_l(); catalog = design;
            this.machine = machine;
        }
        /**
         * Builds one input list per input slot: synthesis recipes get one list, and the others get
         * a second list of two alternatives for the middle slot that Category sets up only on the
         * infusing page.
         */
        @Override public void getIngredients(IIngredients ing) {
            List<List<ItemStack>> inputs = new ArrayList<>();
            inputs.add(Collections.singletonList(input.func_77946_l()));
            // Non-synthesis recipes also take redstone as a power source
            if (kind != MachineRecipeDisplay.Kind.SYNTHESIS) inputs.add(
                    Arrays.asList(new ItemStack(Items.field_151137_ax, 7),
                                  new ItemStack(Blocks.field_150451_bX)));
            ing.setInputLists(VanillaTypes.ITEM, inputs);
            ing.setOutput(VanillaTypes.ITEM, output.func_77946_l());
        }
        /**
         * Lines start at y 46 and step down 13 pixels each, so the four synthesis lines sit at 46,
         * 59, 72 and 85, inside the 104-pixel-high background.
         */
        @Override public void drawInfo(Minecraft mc, int recipeWidth, int recipeHeight, int mouseX, int mouseY) {
            String[] lines = description();
            for (int i = 0; i < lines.length; i++) {
                mc.field_71466_p.func_78276_b(lines[i], 4, 46 + i * 13, 0x404040);
            }
        }
        public String[] description() {
            if (kind != MachineRecipeDisplay.Kind.SYNTHESIS) return MachineRecipeDisplay.lines(kind);
            String recipe = output.func_77973_b().getRegistryName().func_110623_a();
            return new String[] {
                    SynthesisRecipePolicy.requiredRf(machine, recipe) + " RF / item",
                    (SynthesisRecipePolicy.minimumTicks(machine, recipe) / 20) + " seconds minimum",
                    catalog ? "Catalog Chip design required." : "Default machine blueprint.",
                    "Select in Production; supply RF."
            };
        }
    }

    @SideOnly(Side.CLIENT)
    private static final class Category implements IRecipeCategory<Recipe> {
        /**
         * True for every named machine, not only the synthesis tower; it is false only for the
         * infusing category.
         */
        private final boolean tower;
        private final String machine;
        private final IDrawable background, icon, slot;

        Category(IGuiHelper gui, String machine) {
            this.machine = machine;
            this.tower = machine != null;
            background = gui.createBlankDrawable(174, 104);
            // block() throws here when the core block or the infuser block is not registered.
            icon = gui.createDrawableIngredient(block(tower ? machine + "_core" : "programmable_matter_infuser"));
            slot = gui.getSlotDrawable();
        }
        @Override public String getUid() { return tower ? uid(machine) : "evmevel:infusing"; }
        /**
         * Any machine name other than the two checked falls through to "Synthesis Tower".
         */
        @Override public String getTitle() { return !tower ? "Matter Infuser" :
                "assembly_press".equals(machine) ? "Assembly Press"
                : "enclosed_gantry".equals(machine) ? "Enclosed Gantry" : "Synthesis Tower"; }
        @Override public String getModName() { return "Vandor Labs"; }
        @Override public IDrawable getBackground() { return background; }
        @Override public IDrawable getIcon() { return icon; }
        @Override public void drawExtras(Minecraft mc) {
            slot.draw(mc, 14, 20);
            if (!tower) slot.draw(mc, 48, 20);
            slot.draw(mc, 140, 20);
            mc.field_71466_p.func_78276_b("->", 102, 25, 0x404040);
        }
        @Override public void setRecipe(IRecipeLayout layout, Recipe recipe, IIngredients ing) {
            IGuiItemStackGroup g = layout.getItemStacks();
            // Slot indices 0 and 2 are used on every page; index 1 exists only on the infusing
            // page, whose two input lists g.set places in order.
            g.init(0, true, 14, 20);
            if (!tower) g.init(1, true, 48, 20);
            g.init(2, false, 140, 20);
            g.set(ing);
        }
    }
}
