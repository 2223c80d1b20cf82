/*
 * Adds JEI recipe pages for the Matter Infuser and for each builder machine that is enabled, and
 * keeps the JEI runtime available to other code. JEI calls the register methods, which first add
 * the categories, then fill them with recipes and mark the machines that make them. The builder
 * recipes come from the blueprint catalog and are filtered by the product check. The shared
 * Category class lays out the slots and draws text from lines(). The static runtime reference is
 * set when JEI supplies a runtime and cleared when JEI withdraws it.
 */
package com.evmevel.neoforge.compat.jei;

import com.evmevel.machines.BuilderRecipeCatalog;
import com.evmevel.machines.SynthesisRecipePolicy;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.builders.NativeBuilderBindings;
import com.evmevel.neoforge.builders.NativeBuilderProducts;
import com.evmevel.neoforge.gear.NativeGearBindings;
import com.evmevel.neoforge.infuser.NativeInfuserBindings;
import com.evmevel.neoforge.infuser.NativeInfuserMenu;
import com.evmevel.neoforge.infuser.client.NativeInfuserScreen;
import com.evmevel.neoforge.rack.NativeBatteryModule;
import com.evmevel.neoforge.rack.NativeRackBindings;
import com.evmevel.ui.MachineRecipeDisplay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

@JeiPlugin
public final class NativeMachineJeiPlugin implements IModPlugin {
    /**
     * A weak reference keeps this static field from holding the runtime in memory. It starts out
     * empty, so runtime() returns null until JEI supplies a runtime.
     */
    private static WeakReference<IJeiRuntime> current = new WeakReference<>(null);

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        current = new WeakReference<>(runtime);
    }

    @Override
    public void onRuntimeUnavailable() {
        // After the reference is cleared, runtime() returns null again until a new runtime
        // arrives.
        current.clear();
    }

    /**
     * May return null, so callers must check the result.
     */
    public static IJeiRuntime runtime() {
        return current.get();
    }

    /**
     * The machine and catalog fields only matter for synthesis recipes. The catalog flag is true
     * when the blueprint is not one of the machine's defaults.
     */
    public record Recipe(MachineRecipeDisplay.Kind kind, ItemStack input, ItemStack output,
            String machine, boolean catalog) {
        /**
         * Used for infuser recipes, which have no machine and no catalog flag.
         */
        Recipe(MachineRecipeDisplay.Kind kind, ItemStack input, ItemStack output) {
            this(kind, input, output, null, false);
        }
    }

    public static final RecipeType<Recipe> INFUSING = new RecipeType<>(
            ResourceLocation.parse("evmevel:infusing"), Recipe.class);
    public static final RecipeType<Recipe> SYNTHESIS = new RecipeType<>(
            ResourceLocation.parse("evmevel:synthesis"), Recipe.class);
    public static final RecipeType<Recipe> PRESS = new RecipeType<>(
            id("assembly_press"), Recipe.class);
    public static final RecipeType<Recipe> GANTRY = new RecipeType<>(
            id("enclosed_gantry"), Recipe.class);

    /**
     * Links a machine key to its JEI title and recipe type. All three register methods loop over
     * these.
     */
    private record Builder(String machine, String title, RecipeType<Recipe> type) {
        /**
         * Needs a core registered for the machine, and the gantry also needs the gear bindings.
         * For example, "assembly_press" with a core is enabled whatever the gear state is.
         */
        boolean enabled() {
            return NativeBuilderBindings.CORES.containsKey(machine)
                    && (!machine.equals("enclosed_gantry") || NativeGearBindings.enabled());
        }

        /**
         * Callers check enabled() first, so CORES holds a value for this machine.
         */
        ItemStack core() {
            return new ItemStack(NativeBuilderBindings.CORES.get(machine));
        }
    }

    private static final List<Builder> BUILDERS = List.of(
            new Builder("synthesis_tower", "Synthesis Tower", SYNTHESIS),
            new Builder("assembly_press", "Assembly Press", PRESS),
            new Builder("enclosed_gantry", "Enclosed Gantry", GANTRY));

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("evmevel", path);
    }

    /**
     * The item is looked up by bare path under the evmevel namespace. The stack can come back
     * empty, and registerRecipes checks for that.
     */
    private static ItemStack item(String path) {
        return new ItemStack((ItemLike) BuiltInRegistries.ITEM.get(id(path)));
    }

    @Override
    public ResourceLocation getPluginUid() {
        return id("machines");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(new Category(gui, INFUSING, "Matter Infuser",
                new ItemStack(NativeInfuserBindings.BLOCK)));
        // The same enabled() check is used when adding recipes and catalysts, so those only go to
        // types that have a category here.
        for (Builder builder : BUILDERS) {
            if (builder.enabled()) {
                registration.addRecipeCategories(new Category(
                        gui, builder.type(), builder.title(), builder.core()));
            }
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        ArrayList<Recipe> infuser = new ArrayList<>();
        infuser.add(new Recipe(MachineRecipeDisplay.Kind.INFUSING, new ItemStack(Items.IRON_INGOT),
                new ItemStack((ItemLike) EvmeVelBootstrap.MATTER_INGOT.get())));
        // The battery charging page is shown only when a battery item is bound.
        if (NativeRackBindings.BATTERY != null) {
            ItemStack charged = new ItemStack(NativeRackBindings.BATTERY);
            // Only the output copy is filled through the battery module, with an amount of 10,000.
            // The input is a fresh, uncharged stack.
            NativeBatteryModule.transfer(charged, 10_000, false, true);
            infuser.add(new Recipe(MachineRecipeDisplay.Kind.CHARGING,
                    new ItemStack(NativeRackBindings.BATTERY), charged));
        }
        registration.addRecipes(INFUSING, infuser);

        for (Builder builder : BUILDERS) {
            if (!builder.enabled()) {
                continue;
            }
            String machine = builder.machine();
            // One input stack per machine is shared, and each recipe gets its own copy of it.
            ItemStack input = item(BuilderRecipeCatalog.input(machine));
            List<String> defaults = BuilderRecipeCatalog.defaults(machine);
            ArrayList<Recipe> recipes = new ArrayList<>();
            // A blueprint is skipped when the product check rejects it or when its item resolves
            // to an empty stack.
            for (String blueprint : BuilderRecipeCatalog.known(machine)) {
                // The product check takes the namespaced id, for example "evmevel:" followed by
                // the blueprint name.
                if (!NativeBuilderProducts.output(machine, id(blueprint).toString())) {
                    continue;
                }
                ItemStack output = item(blueprint);
                if (!output.isEmpty()) {
                    recipes.add(new Recipe(MachineRecipeDisplay.Kind.SYNTHESIS, input.copy(), output,
                            machine, !defaults.contains(blueprint)));
                }
            }
            // The list is registered even when no blueprint passed the checks.
            registration.addRecipes(builder.type(), recipes);
        }
        registration.addItemStackInfo(new ItemStack(NativeInfuserBindings.CORE), Component.literal(
                "Infuser Cores are currently available in Creative mode. Use one in the Matter Infuser crafting recipe."));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(NativeInfuserBindings.BLOCK, INFUSING);
        for (Builder builder : BUILDERS) {
            if (builder.enabled()) {
                registration.addRecipeCatalyst(builder.core(), builder.type());
            }
        }
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // Clicking the area at x 159, y 76, 86 wide and 12 high on the infuser screen opens the
        // INFUSING pages.
        registration.addRecipeClickArea(NativeInfuserScreen.class, 159, 76, 86, 12, INFUSING);
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        // Recipe slots start at menu slot 0 and there are 2 of them, matching the two input slots
        // in setRecipe. The player inventory starts at slot 3 and covers 36 slots.
        registration.addRecipeTransferHandler(NativeInfuserMenu.class, NativeInfuserBindings.MENU,
                INFUSING, 0, 2, 3, 36);
    }

    /**
     * Serves every recipe type with one fixed 174 by 104 layout. The type decides whether the
     * redstone slot is shown.
     */
    private static final class Category implements IRecipeCategory<Recipe> {
        private final RecipeType<Recipe> type;
        private final Component title;
        private final IDrawable icon;
        private final IDrawable background;

        Category(IGuiHelper gui, RecipeType<Recipe> type, String title, ItemStack icon) {
            this.type = type;
            this.title = Component.literal(title);
            this.icon = gui.createDrawableItemStack(icon);
            // Matches the sizes that getWidth and getHeight return.
            background = gui.createBlankDrawable(174, 104);
        }

        @Override public RecipeType<Recipe> getRecipeType() { return type; }
        @Override public Component getTitle() { return title; }
        @Override public IDrawable getIcon() { return icon; }
        @Override public IDrawable getBackground() { return background; }
        @Override public int getWidth() { return 174; }
        @Override public int getHeight() { return 104; }

        @Override public void setRecipe(IRecipeLayoutBuilder builder, Recipe recipe, IFocusGroup focus) {
            // Stacks are copied so the page never shares the stack stored in the recipe.
            builder.addInputSlot(15, 21).setStandardSlotBackground()
                    .addItemStack(recipe.input().copy());
            // Compares by reference with the INFUSING constant. The second slot cycles between 7
            // redstone dust and one redstone block.
            if (type == INFUSING) {
                builder.addInputSlot(49, 21).setStandardSlotBackground().addItemStacks(List.of(
                        new ItemStack(Items.REDSTONE, 7), new ItemStack(Items.REDSTONE_BLOCK)));
            }
            builder.addOutputSlot(141, 21).setStandardSlotBackground()
                    .addItemStack(recipe.output().copy());
        }

        @Override public void draw(Recipe recipe, IRecipeSlotsView slots, GuiGraphics graphics,
                double mouseX, double mouseY) {
            Font font = Minecraft.getInstance().font;
            // The arrow sits between the input slot at x 15 and the output slot at x 141. Text
            // line i is drawn at y 46 + 13i, so the fourth line is at 85.
            graphics.drawString(font, "->", 102, 25, 0x404040, false);
            String[] lines = NativeMachineJeiPlugin.lines(recipe);
            for (int i = 0; i < lines.length; i++) {
                graphics.drawString(font, lines[i], 4, 46 + i * 13, 0x404040, false);
            }
        }
    }

    /**
     * Kinds other than synthesis use MachineRecipeDisplay. Synthesis builds four lines from the
     * policy, using the machine and blueprint.
     */
    static String[] lines(Recipe recipe) {
        if (recipe.kind() != MachineRecipeDisplay.Kind.SYNTHESIS) {
            return MachineRecipeDisplay.lines(recipe.kind());
        }
        // Only the registry path is kept, matching the bare blueprint name that item() resolved
        // under the evmevel namespace.
        String blueprint = BuiltInRegistries.ITEM.getKey(recipe.output().getItem()).getPath();
        return new String[] {
                SynthesisRecipePolicy.requiredRf(recipe.machine(), blueprint) + " RF / item",
                SynthesisRecipePolicy.minimumTicks(recipe.machine(), blueprint) / 20 + " seconds minimum",
                recipe.catalog() ? "Catalog Chip design required." : "Default machine blueprint.",
                "Select in Production; supply RF."
        };
    }
}
