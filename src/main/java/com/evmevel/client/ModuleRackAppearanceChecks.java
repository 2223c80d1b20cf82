/*
 * Checks the module rack's baked model on the client and throws AssertionError at the first failed
 * condition. For each of the six facings, verify compares quads for housing −1 against housing 0
 * and checks battery quads for every slot and charge. It also reads the private autopilot models
 * by reflection. outer decides which quads lie on the block boundary, and noLetters rejects
 * autopilot quads that sample one texture rectangle. Every check goes through need, which counts
 * it for the summary line.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockModuleRack;
import com.evmevel.tiles.ScreenHousingTextures;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
final class ModuleRackAppearanceChecks {
    /**
     * Total need calls; the counter is static and never reset, so a second verify adds to the
     * first count.
     */
    private static int checks;

    private static void need(boolean value, String why) {
        checks++;
        if (!value) throw new AssertionError("Rack appearance: " + why);
    }

    static void verify(Minecraft mc) {
        BlockModuleRack block = (BlockModuleRack) Block.func_149684_b("evmevel:module_rack");
        for (EnumFacing facing : EnumFacing.values()) {
            IBlockState state = block.func_176223_P().func_177226_a((IProperty) BlockModuleRack.FACING, facing);
            IBakedModel model = mc.func_175602_ab().func_184389_a(state);
            // Both states share the same occupancy, module and kind values, so housing is the only
            // difference between before and after.
            IExtendedBlockState original = ((IExtendedBlockState) state)
                    .withProperty(BlockModuleRack.HOUSING, -1)
                    .withProperty(BlockModuleRack.OCCUPIED_MASK, 1)
                    .withProperty(BlockModuleRack.MODULE_MASK, 1)
                    .withProperty(BlockModuleRack.MODULE_KINDS, 2);
            IExtendedBlockState selected = original.withProperty(BlockModuleRack.HOUSING, 0);
            int outer = 0, front = 0;
            for (int pass = 0; pass < 7; pass++) {
                // (pass + 6) % 7 visits selector 6 first, which stands for the unsided quad list,
                // then sides 0 to 5.
                int selector = (pass + 6) % 7;
                EnumFacing side = selector == 6 ? null : EnumFacing.func_82600_a(selector);
                List<BakedQuad> before = model.func_188616_a(original, side, 0L);
                List<BakedQuad> after = model.func_188616_a(selected, side, 0L);
                need(before.size() == after.size(), "same record count " + facing + "/" + selector);
                // Asking again with the same state must return the same list instance, not an
                // equal copy.
                need(after == model.func_188616_a(selected, side, 0L), "cached material records " + facing + "/" + selector);
                for (int index = 0; index < before.size(); index++) {
                    BakedQuad beforeQuad = before.get(index), afterQuad = after.get(index);
                    // Outer quads must switch to the chosen material; every other quad must be the
                    // very same object with identical data.
                    boolean outside = outer(beforeQuad.func_178209_a(), beforeQuad.func_178210_d().func_176745_a(), facing.func_176745_a());
                    if (outside) {
                        outer++;
                        // The side returned by facing.func_176734_d keeps the power port texture;
                        // other outer sides take housing texture 0.
                        need(afterQuad.func_187508_a().func_94215_i().equals(afterQuad.func_178210_d() == facing.func_176734_d()
                                ? "evmevel:blocks/resource_ports/power_in_off"
                                : ScreenHousingTextures.texture(0)), "outer plane gets chosen material " + facing + "/" + index);
                    } else {
                        if (beforeQuad.func_178210_d() == facing) front++;
                        need(beforeQuad == afterQuad && Arrays.equals(beforeQuad.func_178209_a(), afterQuad.func_178209_a()),
                                "front/interior exact authored record retained " + facing + "/" + selector + "/" + index);
                    }
                    noLetters(afterQuad);
                }
            }
            // Every slot 0–3 and charge 0–4 must emit exactly one power_in_off quad, plus one
            // power_in_on quad unless charge is 0.
            for (int slot = 0; slot < 4; slot++) for (int charge = 0; charge < 5; charge++) {
                List<BakedQuad> battery = ModuleRackModel.batteryQuads(facing, slot, charge);
                int red = 0, green = 0;
                for (BakedQuad quad : battery) {
                    String sprite = quad.func_187508_a().func_94215_i();
                    need(!sprite.contains("missingno"), "battery sprite present");
                    if (sprite.equals("evmevel:blocks/resource_ports/power_in_off")) red++;
                    if (sprite.equals("evmevel:blocks/resource_ports/power_in_on")) green++;
                }
                // axis picks the vertex component along facing, and sign flips it so that larger
                // always means further out: for a negative facing, a coordinate of 0.1 counts as
                // −0.1.
                int axis = facing.func_176740_k() == EnumFacing.Axis.X ? 0 : facing.func_176740_k() == EnumFacing.Axis.Y ? 1 : 2;
                int sign = facing.func_176743_c() == EnumFacing.AxisDirection.POSITIVE ? 1 : -1;
                // bodyFront becomes the outermost signed coordinate of the outward dark quads; if
                // none exist it stays at the sentinel, which the following check rejects.
                float bodyFront = -Float.MAX_VALUE;
                for (BakedQuad quad : battery) {
                    if (quad.func_178210_d() != facing || !quad.func_187508_a().func_94215_i().equals("evmevel:blocks/module_rack/dark")) continue;
                    int[] data = quad.func_178209_a();
                    int stride = data.length / 4;
                    for (int vertex = 0; vertex < 4; vertex++)
                        bodyFront = Math.max(bodyFront, sign * Float.intBitsToFloat(data[vertex * stride + axis]));
                }
                need(bodyFront > -Float.MAX_VALUE, "battery body front emitted");
                // Each port quad must face out, with all four vertices beyond bodyFront by more
                // than 0.00001: with bodyFront −0.1, each must exceed −0.09999.
                for (BakedQuad quad : battery) {
                    if (!quad.func_187508_a().func_94215_i().equals("evmevel:blocks/resource_ports/power_in_off")
                            && !quad.func_187508_a().func_94215_i().equals("evmevel:blocks/resource_ports/power_in_on")) continue;
                    need(quad.func_178210_d() == facing, "battery artwork faces out of rack");
                    int[] data = quad.func_178209_a();
                    int stride = data.length / 4;
                    for (int vertex = 0; vertex < 4; vertex++)
                        need(sign * Float.intBitsToFloat(data[vertex * stride + axis]) > bodyFront + 0.00001f,
                                "battery artwork lies in front of opaque cassette");
                }
                need(red == 1 && green == (charge == 0 ? 0 : 1), "battery emitted Port bar/charge geometry "
                        + facing + "/" + slot + "/" + charge);
            }
            need(outer > 0 && front > 0, "both outer and front records exercised " + facing);
            // The field is read from the model instance; any reflection failure, including a model
            // that is not a ModuleRackModel or an array shorter than four, becomes an
            // AssertionError.
            for (int slot = 0; slot < 4; slot++) {
                try {
                    Field field = ModuleRackModel.class.getDeclaredField("autopilotModules");
                    field.setAccessible(true);
                    IBakedModel moving = ((IBakedModel[]) field.get(model))[slot];
                    // Autopilot models are queried with a null state for all seven selectors.
                    for (int selector = 0; selector < 7; selector++)
                        for (BakedQuad quad : moving.func_188616_a(null, selector == 6 ? null : EnumFacing.func_82600_a(selector), 0L))
                            noLetters(quad);
                } catch (Exception failure) {
                    throw new AssertionError("Autopilot moving model", failure);
                }
            }
        }
        System.out.println("[evmevel][reprolab] module-rack appearance PASS checks=" + checks
                + " all6frontOuter/exactPackagedAliases/movingSeatedNoLettering/cache");
    }

    /**
     * A quad is outer when it is not on the front side and all four vertices lie on the block face
     * for its side; stride is the number of ints per vertex.
     */
    private static boolean outer(int[] data, int side, int front) {
        if (side == front) return false;
        // Side indexes 0–1 test component 1, 2–3 test component 2 and 4–5 test component 0. Even
        // sides must lie at 0 and odd sides at 1: side 3 needs component 2 within 0.000001 of 1 on
        // every vertex.
        int stride = data.length / 4, axis = side < 2 ? 1 : side < 4 ? 2 : 0;
        float plane = (side & 1) == 0 ? 0f : 1f;
        for (int vertex = 0; vertex < 4; vertex++)
            if (Math.abs(Float.intBitsToFloat(data[vertex * stride + axis]) - plane) > 0.000001) return false;
        return true;
    }

    /**
     * Only quads using the autopilot_module sprite are inspected; others pass unchecked.
     */
    private static void noLetters(BakedQuad quad) {
        if (!quad.func_187508_a().func_94215_i().equals("evmevel:blocks/module_rack/autopilot_module")) return;
        int[] data = quad.func_178209_a();
        int stride = data.length / 4;
        // The starting values 99 and −99 are replaced by any real coordinate.
        double minU = 99, minV = 99, maxU = -99, maxV = -99;
        for (int vertex = 0; vertex < 4; vertex++) {
            // Ints 4 and 5 of each vertex are the u and v; they are converted back through the
            // sprite into the scale the rectangle below uses.
            double u = quad.func_187508_a().func_188537_a(Float.intBitsToFloat(data[vertex * stride + 4]));
            double v = quad.func_187508_a().func_188536_b(Float.intBitsToFloat(data[vertex * stride + 5]));
            minU = Math.min(minU, u); minV = Math.min(minV, v);
            maxU = Math.max(maxU, u); maxV = Math.max(maxV, v);
        }
        // Fails when the quad's u,v bounds overlap the rectangle u 4.75–8.75 by v 13.75–15.0; a
        // quad spanning u 0–4 passes because its maxU does not exceed 4.75.
        need(!(minU < 8.75 && maxU > 4.75 && minV < 15.0 && maxV > 13.75), "no emitted variant samples archived NAV texels");
    }
}
