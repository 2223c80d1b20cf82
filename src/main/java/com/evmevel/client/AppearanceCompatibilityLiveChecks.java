/*
 * Drives a staged, tick-by-tick check on an integrated server that each configured block family
 * keeps its appearance settings through pick-block, middle-click, server sync and native
 * placement, and then checks the item models and rendered icons built from those settings. The
 * method tick is called repeatedly and advances a static stage machine: stage 0 runs the tooltip
 * and catwalk fixtures and then calls begin, stages 1 to 4 each wait for client and server to
 * agree before acting, and stage 4 either restarts begin for the next index or runs the final
 * checks. All progress lives in static fields shared by every method, so one run per class load is
 * assumed. Failures throw from require, except inside checkModels, where they are collected and
 * reported together.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.persistence.NbtPrimitiveData;
import com.evmevel.persistence.TrapdoorData;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.DoorGlassAppearance;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.player.EntityPlayer;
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
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;

final class AppearanceCompatibilityLiveChecks {
    private static final BlockPos SOURCE = new BlockPos(1450, 110, 1450);
    /**
     * Six blocks along x, so the box that begin clears and floors, from two blocks before SOURCE
     * to two past TARGET, holds both the source and the placed copy.
     */
    private static final BlockPos TARGET = SOURCE.func_177965_g(6);
    /**
     * Sixteen blocks out, past the cleared box, which ends at SOURCE plus 8 on x, so begin's
     * clearing never removes the catwalk fixture set up in stage 0.
     */
    private static final BlockPos CATWALK = SOURCE.func_177965_g(16);
    /**
     * Each family is run twice, so index counts 0 to 19 with family index/2 and variant index%2;
     * for example, index 5 is programmable_trapdoor, variant 1.
     */
    private static final String[] FAMILIES = {
            "programmable_door", "large_programmable_door", "programmable_trapdoor",
            "programmable_diagonal_trapdoor", "programmable_block",
            "programmable_wall", "programmable_diagonal_wall",
            "programmable_porthole_wall", "programmable_porthole_block", "programmable_diagonal_porthole"};
    /**
     * One stack per finished stage 1, in index order; renderPicked lays these out as icons, and
     * begin reuses the last entry as the hotbar filler for each variant 1.
     */
    private static final List<ItemStack> picked = new ArrayList<>();
    /**
     * stage 0 means the run has not started; ticks counts client ticks spent waiting in the
     * current stage and is reset on each stage change.
     */
    private static int stage, ticks, index;
    /**
     * The stack the server's pick-block returns for the placed source, which becomes the reference
     * that every later comparison uses.
     */
    private static ItemStack expected = ItemStack.field_190927_a;
    /**
     * What fills all nine hotbar slots before the middle-click, so that the click has to choose
     * among stacks of the same item.
     */
    private static ItemStack beforePick = ItemStack.field_190927_a;
    /**
     * Holds the variant 0 model fingerprint so that the following variant 1 of the same family can
     * be checked against it.
     */
    private static long previousModel;

    /**
     * Non-null only while checkModels runs; during that time require records failures here instead
     * of throwing.
     */
    private static List<String> modelFailures;

    /**
     * Throws with the current family, variant and stage unless a collection list is active. The
     * Math.min clamp matters after the loop: index is then 20, 20/2 is 10, one past the last
     * family, so the message names family 9 instead of indexing out of range.
     */
    private static void require(boolean ok, String reason) {
        if (ok) return;
        if (modelFailures != null) {
            modelFailures.add(reason);
            return;
        }
        throw new IllegalStateException("Appearance pick family=" + FAMILIES[Math.min(index / 2, FAMILIES.length - 1)]
                + " variant=" + index % 2 + " stage=" + stage + ": " + reason);
    }

    /**
     * Returns true once, when every check has passed, and false while waiting; a failure surfaces
     * as an exception. The server player is found by the client player's UUID, and the method does
     * nothing until that player exists on the server.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
        if (actor == null) return false;
        // The first call closes any open screen, runs the tooltip checks, and builds the catwalk
        // fixture on the server thread. It blocks on the future, so the fixture exists before
        // begin places the first block.
        if (stage == 0) {
            mc.func_147108_a(null);
            WailaTooltipRuntimeChecks.run(mc, output);
            mc.func_71401_C().func_175586_a(() -> {
                IndustrialRenewalCatwalkRuntimeChecks.run(actor.field_70170_p, CATWALK);
                return true;
            }).get();
            begin(mc, actor);
            return false;
        }
        // Every waiting stage shares this bound: after 300 ticks without progress the run fails
        // with a snapshot of the client's game mode, slot, held item and position.
        require(++ticks < 300, "synchronization timeout mode=" + mc.field_71442_b.func_178889_l()
                + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c + " held=" + mc.field_71439_g.func_184614_ca()
                + " expected=" + expected + " pos=" + mc.field_71439_g.func_174791_d());
        if (stage == 1) {
            // Stage 1 waits until the client sees creative mode, slot 0, the teleported position,
            // and a client-side pick at SOURCE that equals expected, which shows the tile data has
            // reached the client.
            if (mc.field_71442_b.func_178889_l() != GameType.CREATIVE
                    || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || !near(mc, SOURCE) || !same(pick(mc.field_71441_e, SOURCE, mc.field_71439_g), expected)) return false;
            // All nine hotbar slots must still hold beforePick, so that the middle-click below
            // really competes with stacks of the same item.
            for (int slot = 0; slot < 9; slot++) if (!same(mc.field_71439_g.field_71071_by.func_70301_a(slot), beforePick)) return false;
            Block block = Block.func_149634_a(expected.func_77973_b());
            // The box spans one block on each side of SOURCE and two blocks up, which covers the
            // parts of every multi-block door; each part holding the picked block must pick the
            // same full settings.
            for (BlockPos p : BlockPos.func_177980_a(SOURCE.func_177982_a(-1, 0, 0), SOURCE.func_177982_a(1, 2, 0))) {
                if (mc.field_71441_e.func_180495_p(p).func_177230_c() == block)
                    require(same(pick(mc.field_71441_e, p, mc.field_71439_g), expected), "part resolves picked settings at " + p);
            }

            // The tooltip and click target is two blocks up for the large door, one up for the
            // other door type, and SOURCE itself for the rest. The door type also keeps its
            // settings under a different NBT key and texture field.
            BlockPos hit = SOURCE.func_177981_b(block instanceof BlockLargeProgrammableDoor ? 2
                    : block instanceof BlockVandorDoor ? 1 : 0);
            NBTTagCompound tag = expected.func_179543_a(block instanceof BlockVandorDoor
                    ? "SpaceDoorSettings" : "BlockEntityTag");
            // Doors and trapdoors must also report their open style, "Rotating" for variant 0 and
            // "Sliding" for variant 1; the other families pass null for that line.
            WailaTooltipRuntimeChecks.check(mc.field_71441_e, hit,
                    HousingTextureList.name(tag.func_74762_e(block instanceof BlockVandorDoor
                            ? "DoorFaceTexture" : "housingTexture")),
                    block instanceof BlockVandorDoor || block instanceof BlockProgrammableTrapdoor
                            ? (index % 2 == 0 ? "Rotating" : "Sliding") : null);
            // Aims the client's mouse-over at the centre of hit and then runs Minecraft's own
            // middle-click handler by reflection, under either of its two names, so the vanilla
            // pick path is exercised instead of a direct call.
            mc.field_71476_x = new RayTraceResult(new Vec3d(hit).func_72441_c(.5, .5, .5), EnumFacing.NORTH, hit);
            ReflectionHelper.findMethod(Minecraft.class, "middleClickMouse", "func_147112_ai").invoke(mc);
            require(same(mc.field_71439_g.func_184614_ca(), expected),
                    "actual middle-click chooses full NBT despite other same-item hotbar entries");
            // The held stack is copied, so the recorded icon and the model checks no longer depend
            // on what is in the player's hand.
            ItemStack stack = mc.field_71439_g.func_184614_ca().func_77946_l();
            IBakedModel model = model(mc, stack);
            long fingerprint = fingerprint(model);
            require(hasSprite(model, mainTexture(stack)), "selected primary material reaches rendered quads: " + mainTexture(stack));
            // An odd index is the variant 1 of the family whose variant 0 fingerprint
            // previousModel still holds, so only the configuration differs between the two models.
            if (index % 2 == 1) {
                require(previousModel != fingerprint, "changing only configuration changes visible item quads");
            }
            previousModel = fingerprint;
            picked.add(stack);
            // Run after the model is built, so any change a model override made to the stack's NBT
            // would show here.
            require(same(stack, expected), "model override does not mutate picked NBT");
            stage = 2;
            ticks = 0;
            return false;
        } else if (stage == 2) {
            // Stage 2 waits until the server player's held item equals expected, meaning the
            // client's creative slot change has reached the server.
            if (!Boolean.TRUE.equals(mc.func_71401_C().func_175586_a(() -> same(actor.func_184614_ca(), expected)).get())) return false;
            int slot = mc.field_71439_g.field_71071_by.field_70461_c;
            // On the server thread the player is put back into creative flight at the client's
            // selected slot, teleported to the standing spot beside TARGET, and has its container
            // sent back to the client. It uses the same offsets that near checks.
            mc.func_71401_C().func_152344_a(() -> {
                actor.func_71033_a(GameType.CREATIVE);
                fly(actor); actor.func_71016_p(); actor.field_71071_by.field_70461_c = slot;
                actor.field_71135_a.func_147364_a(TARGET.func_177958_n() + .5, TARGET.func_177956_o() + 1,
                        TARGET.func_177952_p() - 1.5, 0, 0);
                actor.func_71120_a(actor.field_71069_bz);
            }).get();
            // The client controller and player are set to match, so stage 3's creative check and
            // near check can pass.
            mc.field_71442_b.func_78746_a(GameType.CREATIVE);
            fly(mc.field_71439_g);
            stage = 3; ticks = 0;
            return false;
        } else if (stage == 3) {
            // Stage 3 waits until the client stands at TARGET in creative and still holds
            // expected.
            if (!near(mc, TARGET) || !same(mc.field_71439_g.func_184614_ca(), expected)
                    || mc.field_71442_b.func_178889_l() != GameType.CREATIVE) return false;
            // Places through the client's normal right-click path onto the top face of the block
            // under TARGET, with the hit at the centre of that face, so the server receives an
            // ordinary placement.
            require(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, TARGET.func_177977_b(),
                    EnumFacing.UP, new Vec3d(TARGET).func_72441_c(.5, 0, .5), EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS,
                    "native placement accepts picked item");
            stage = 4; ticks = 0;
            return false;
        } else if (stage == 4) {
            // Stage 4 waits until both the client world and the server world pick expected from
            // the placed copy, which proves the settings survived placement on both sides.
            if (!same(pick(mc.field_71441_e, TARGET, mc.field_71439_g), expected)
                    || !Boolean.TRUE.equals(mc.func_71401_C().func_175586_a(() ->
                            same(pick(actor.field_70170_p, TARGET, actor), expected)).get())) return false;
            // Until all 20 index values are done, the next family or variant starts over from
            // begin; after that the final checks run once.
            if (++index < FAMILIES.length * 2) { begin(mc, actor); return false; }
            require(IndustrialRenewalCatwalkRuntimeChecks.verifyClient(mc.field_71441_e, CATWALK), "catwalk fixture synchronized");
            // renderPicked and checkModels need the full picked list; checkModelMatrix reads
            // picked.get(0).
            renderPicked(mc, output);
            checkModels(mc);
            System.out.println("[evmevel][reprolab] appearance-compat PASS actual middle-click/full hotbar/server slot/native placement="
                    + index + " bounded models, split artwork, glass, geometry and rendered icons");
            return true;
        }
        return false;
    }

    /**
     * Builds the configured stack for the current index, rebuilds the area on the server thread,
     * places the stack natively at SOURCE, and takes what the server's pick returns as expected,
     * so the reference is the block's own report and not the input NBT. For variant 1 the hotbar
     * filler is the previous picked stack, the same item with other NBT; for variant 0 it is a
     * bare item with no tag.
     */
    private static void begin(Minecraft mc, EntityPlayerMP actor) throws Exception {
        ItemStack settings = configured(FAMILIES[index / 2], index % 2);
        beforePick = index % 2 == 1 ? picked.get(picked.size() - 1) : new ItemStack(settings.func_77973_b());
        expected = mc.func_71401_C().func_175586_a(() -> {
            // The first box clears everything from ground level up three blocks; the second lays a
            // floor one block lower, using flag 3, under the same x and z range.
            for (BlockPos p : BlockPos.func_177980_a(SOURCE.func_177982_a(-2, 0, -2), TARGET.func_177982_a(2, 3, 2)))
                actor.field_70170_p.func_175698_g(p);
            for (BlockPos p : BlockPos.func_177980_a(SOURCE.func_177982_a(-2, -1, -2), TARGET.func_177982_a(2, -1, 2)))
                actor.field_70170_p.func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 3);
            actor.func_71033_a(GameType.CREATIVE); fly(actor); actor.func_71016_p();
            actor.field_71071_by.field_70461_c = 0;
            actor.func_184611_a(EnumHand.MAIN_HAND, settings.func_77946_l());
            actor.field_71135_a.func_147364_a(SOURCE.func_177958_n() + .5, SOURCE.func_177956_o() + 1, SOURCE.func_177952_p() - 1.5, 0, 0);
            // Uses the item's own use method on the top face of the block below SOURCE and must
            // succeed, or the fixture cannot be built.
            require(actor.func_184614_ca().func_77973_b().func_180614_a(actor, actor.field_70170_p, SOURCE.func_177977_b(),
                    EnumHand.MAIN_HAND, EnumFacing.UP, .5f, 1, .5f) == EnumActionResult.SUCCESS, "fixture native source placement");
            // Deferred tile loads are flushed before the pick, since the pick reads the tile's
            // stored settings.
            for (int n = 0; n < 3; n++) DeferredTileLoad.flush(actor.field_70170_p);
            ItemStack actual = pick(actor.field_70170_p, SOURCE, actor);
            require(!actual.func_190926_b(), "fixture configured source");
            // The inventory is cleared before slots 0 to 8 are filled with copies of beforePick,
            // so no leftover stack can be chosen by the middle-click.
            actor.field_71071_by.func_174888_l();
            for (int i = 0; i < 9; i++) actor.field_71071_by.func_70299_a(i, beforePick.func_77946_l());
            actor.field_71071_by.field_70461_c = 0; actor.func_71120_a(actor.field_71069_bz);
            return actual; }).get();
        // Client-side state is set to match the server, and then stage 1 starts waiting for the
        // sync.
        mc.field_71442_b.func_78746_a(GameType.CREATIVE);
        fly(mc.field_71439_g);
        mc.field_71439_g.field_71071_by.field_70461_c = 0;
        stage = 1; ticks = 0;
    }

    /**
     * Turns on flying and zeroes motion, so a teleported player does not fall or drift away from
     * the spot that near measures.
     */
    private static void fly(EntityPlayer player) {
        player.field_71075_bZ.field_75100_b = true;
        player.field_70159_w = player.field_70181_x = player.field_70179_y = 0;
    }

    /**
     * The standing spot is half a block into x, one block above the position, and 1.5 blocks
     * toward negative z. A squared distance under 0.05 means within about 0.22 blocks of it.
     */
    private static boolean near(Minecraft mc, BlockPos pos) {
        return mc.field_71439_g.func_70092_e(pos.func_177958_n() + .5, pos.func_177956_o() + 1,
                pos.func_177952_p() - 1.5) < 0.05;
    }

    /**
     * Both client and server worlds pick with the same centred hit on the north face, so their
     * results are comparable.
     */
    private static ItemStack pick(World world, BlockPos pos, EntityPlayer player) {
        IBlockState state = world.func_180495_p(pos);
        return state.func_177230_c().getPickBlock(state,
                new RayTraceResult(new Vec3d(pos).func_72441_c(.5, .5, .5), EnumFacing.NORTH, pos),
                world, pos, player);
    }

    /**
     * Empty stacks never count as equal, even to each other. Item, metadata and NBT must match,
     * but stack size is not compared, so the count of 2 from configured does not matter.
     */
    private static boolean same(ItemStack a, ItemStack b) {
        return !a.func_190926_b() && !b.func_190926_b() && a.func_77973_b() == b.func_77973_b()
                && a.func_77960_j() == b.func_77960_j() && ItemStack.func_77970_a(a, b);
    }

    /**
     * Returns a stack of two of the named block, with NBT laid out for its kind: door settings
     * from a configured tile, trapdoor data, or flat porthole and glass fields. Variant 0 and
     * variant 1 differ in finish and in several shape or layout fields.
     */
    private static ItemStack configured(String name, int variant) {
        Block block = Block.func_149684_b("evmevel:" + name);
        require(block != null, "fixture block " + name);
        ItemStack stack = new ItemStack(block, 2);
        int finish = variant == 0 ? ScreenHousingTextures.screenIndex("integrated_circuit_board_panel_1")
                : ScreenHousingTextures.DEFAULT_TRAPDOOR;
        NBTTagCompound tag = new NBTTagCompound();
        if (block instanceof BlockVandorDoor) {
            TileEntitySpaceDoor tile = new TileEntitySpaceDoor();
            // Variant 1 turns on one configure flag and texture layout 1; variant 0 keeps layout
            // 0.
            tile.configure(2, 0, true, 0, false, variant == 1, true, 0);
            tile.setFaceTexture(finish); tile.setTextureLayout(variant);
            tag = tile.itemSettings();
            stack.func_77983_a("SpaceDoorSettings", tag);
        } else if (block instanceof BlockProgrammableTrapdoor) {
            // The variant number feeds two of the trapdoor fields and one flag, so the two
            // variants differ in more than texture.
            new TrapdoorData(finish, variant, variant, 0, false, false, variant == 1, false, false).write(new NbtPrimitiveData(tag));
            stack.func_77983_a("BlockEntityTag", tag);
        } else {
            tag.func_74768_a("housingTexture", finish);
            // Variant 0 gets porthole shape 0 and shade 1, and variant 1 gets shape 3 and the last
            // glass id; GlassMaterial -1 is set in both.
            tag.func_74768_a("PortholeShape", variant * 3);
            tag.func_74768_a("GlassShade", variant == 0 ? 1 : GlassTextures.IDS.length - 1);
            tag.func_74768_a("GlassTint", 1);
            tag.func_74768_a("GlassMaterial", -1);
            // Only the diagonal porthole carries the full-width flag, set by variant 1.
            if (name.equals("programmable_diagonal_porthole")) tag.func_74757_a("DiagonalFullWidth", variant == 1);
            stack.func_77983_a("BlockEntityTag", tag);
        }
        return stack;
    }

    /**
     * Door settings map through fullTexture, trapdoors through fullTexture, and every other family
     * through texture. For a non-door item the stack must carry a block entity tag, or the lookup
     * has nothing to read.
     */
    private static String mainTexture(ItemStack stack) {
        NBTTagCompound tag = stack.func_179543_a("SpaceDoorSettings");
        if (tag != null) return ScreenHousingTextures.fullTexture(tag.func_74762_e("DoorFaceTexture"));
        tag = stack.func_179543_a("BlockEntityTag");
        return Block.func_149634_a(stack.func_77973_b()) instanceof BlockProgrammableTrapdoor
                ? ScreenHousingTextures.fullTexture(tag.func_74762_e("housingTexture"))
                : ScreenHousingTextures.texture(tag.func_74762_e("housingTexture"));
    }

    /**
     * Resolves the model through the item renderer with the client world and player, so item
     * overrides for the stack's NBT are applied.
     */
    private static IBakedModel model(Minecraft mc, ItemStack stack) {
        return mc.func_175599_af().func_184393_a(stack, mc.field_71441_e, mc.field_71439_g);
    }

    /**
     * Checks every quad that ItemAppearanceMesh.all returns and matches the sprite's icon name
     * exactly.
     */
    private static boolean hasSprite(IBakedModel model, String sprite) {
        for (BakedQuad q : ItemAppearanceMesh.all(model)) if (sprite.equals(q.func_187508_a().func_94215_i())) return true;
        return false;
    }

    /**
     * A rolling hash with multiplier 31 over each quad's sprite name and vertex data, in quad
     * order. A change in texture, geometry or quad order will very likely change the value.
     */
    private static long fingerprint(IBakedModel model) {
        long hash = 1;
        for (BakedQuad q : ItemAppearanceMesh.all(model)) {
            hash = 31 * hash + q.func_187508_a().func_94215_i().hashCode();
            hash = 31 * hash + Arrays.hashCode(q.func_178209_a());
        }
        return hash;
    }

    /**
     * While the matrix runs, require fills a local list instead of throwing. The finally block
     * restores throwing even if the matrix throws, so the single require below reports every
     * collected failure at once.
     */
    private static void checkModels(Minecraft mc) {
        List<String> failures = new ArrayList<>(); modelFailures = failures;
        int checks;
        try { checks = checkModelMatrix(mc); }
        finally { modelFailures = null; }
        require(failures.isEmpty(), "model assertions failed:\n - " + String.join("\n - ", failures));
        System.out.println("[evmevel][reprolab] picked-item-models PASS variants=" + checks
                + " reload generation, cache reuse, glass and split vanilla artwork");
    }

    private static int checkModelMatrix(Minecraft mc) {
        int checks = 0;

        // There are 2 doors, 30 designs and 2 variants, giving 120 models. Each must show its face
        // texture, and a second lookup of the same stack must return the same instance, which
        // shows the cache is reused.
        for (String name : new String[] {"programmable_door", "large_programmable_door"}) {
            for (int design = 0; design < 30; design++) {
                for (int variant = 0; variant < 2; variant++) {
                    ItemStack stack = configured(name, variant);
                    stack.func_179543_a("SpaceDoorSettings").func_74768_a("SpaceDesign", design);
                    IBakedModel rendered = model(mc, stack);
                    require(hasSprite(rendered, mainTexture(stack)), name + " selected face design=" + design);
                    require(model(mc, stack) == rendered, "repeat lookup reuses prepared geometry");
                    checks++;
                }
            }
        }

        // The material choice for a vanilla door item must be a custom door entry, or the
        // split-artwork checks below would test nothing.
        int vanilla = CustomBlockMaterials.choice(new ItemStack(Items.field_179570_aq));
        require(CustomBlockMaterials.isCustom(vanilla) && CustomBlockTextures.isDoor(vanilla),
                "fixture selects the vanilla door item");
        for (String name : new String[] {"programmable_door", "large_programmable_door", "programmable_trapdoor"}) {
            ItemStack stack = configured(name, 0);
            NBTTagCompound tag = stack.func_179543_a(name.endsWith("trapdoor") ? "BlockEntityTag" : "SpaceDoorSettings");
            tag.func_74768_a(name.endsWith("trapdoor") ? "housingTexture" : "DoorFaceTexture", vanilla);
            // With position 1 a trapdoor must use only the false-flag half of the door artwork;
            // layout 2 then has to bring in both halves, as the doors do without it.
            if (name.endsWith("trapdoor")) {
                tag.func_74768_a("TrapdoorPosition", 1);
                IBakedModel lower = model(mc, stack);
                require(hasSprite(lower, CustomBlockTextures.sprite(vanilla, false).func_94215_i())
                        && !hasSprite(lower, CustomBlockTextures.sprite(vanilla, true).func_94215_i()),
                        "standalone legacy trapdoor uses the native lower-half door artwork");
                tag.func_74768_a("TrapdoorTextureLayout", 2);
            }
            IBakedModel rendered = model(mc, stack);
            require(hasSprite(rendered, CustomBlockTextures.sprite(vanilla, true).func_94215_i())
                    && hasSprite(rendered, CustomBlockTextures.sprite(vanilla, false).func_94215_i()),
                    "vanilla two-part door artwork " + name);
            checks++;
        }

        // Design 15, with face texture -1, is rendered once with glass shade 1 and once with the
        // last glass id. The fingerprints must differ, and the last shade's pane sprite must
        // appear.
        for (String name : new String[] {"programmable_door", "large_programmable_door"}) {
            ItemStack stack = configured(name, 0);
            NBTTagCompound tag = stack.func_179543_a("SpaceDoorSettings");
            tag.func_74768_a("SpaceDesign", 15);
            tag.func_74768_a("DoorFaceTexture", -1);
            new DoorGlassAppearance(-1, 1, 1, 0).write(tag);
            long blue = fingerprint(model(mc, stack));
            new DoorGlassAppearance(-1, GlassTextures.IDS.length - 1, 1, 0).write(tag);
            require(hasSprite(model(mc, stack),
                    GlassTextures.texture(GlassTextures.IDS.length - 1, 1, 1)), "chosen gold glass in door preview " + name);
            require(blue != fingerprint(model(mc, stack)), "door glass changes model " + name);
            checks++;
        }

        // A linear scan for the first catalog entry with reactor artwork; the run fails if there
        // is none.
        int reactor = 0;
        while (reactor < ScreenHousingTextures.IDS.length && !ScreenHousingTextures.reactorArtwork(reactor)) reactor++;
        require(reactor < ScreenHousingTextures.IDS.length, "Reactor artwork catalog entry");
        for (String name : new String[] {"programmable_door", "large_programmable_door"}) {
            ItemStack stack = configured(name, 0);
            NBTTagCompound tag = stack.func_179543_a("SpaceDoorSettings");
            tag.func_74768_a("DoorFaceTexture", reactor);
            new DoorGlassAppearance(-1, GlassTextures.IDS.length - 1, 1, 0).write(tag);
            IBakedModel rendered = model(mc, stack);
            require(hasSprite(rendered, ScreenHousingTextures.fullTexture(reactor))
                    && hasSprite(rendered, "evmevel:blocks/programmable_glass/metal_side")
                    && hasSprite(rendered, GlassTextures.texture(GlassTextures.IDS.length - 1, 1, 1)),
                    "Reactor frame/metal/glass use distinct atlas sprites " + name);
            checks++;
        }

        // Positions 0 to 2 must give three different fingerprints while the material stays the
        // same. After that, the bolted frame texture must show, with more than 12 quads.
        for (String name : new String[] {"programmable_trapdoor", "programmable_diagonal_trapdoor"}) {
            ItemStack stack = configured(name, 0);
            NBTTagCompound tag = stack.func_179543_a("BlockEntityTag");
            Set<Long> shapes = new HashSet<>();
            for (int mode = 0; mode < 3; mode++) {
                tag.func_74768_a("TrapdoorPosition", mode);
                shapes.add(fingerprint(model(mc, stack)));
                checks++;
            }
            require(shapes.size() == 3, "trapdoor position/geometry changes without changing material " + name);
            int frame = ScreenHousingTextures.screenIndex("frames/frames-screen-full/frame_bolted_1254");
            tag.func_74768_a("housingTexture", frame);
            IBakedModel framed = model(mc, stack);
            require(hasSprite(framed, ScreenHousingTextures.fullTexture(frame)),
                    "authored trapdoor frame artwork " + name);
            require(ItemAppearanceMesh.all(framed).size() > 12,
                    "authored trapdoor frame retains an aperture " + name);
            checks++;
        }

        for (String name : new String[] {
                "programmable_porthole_wall", "programmable_porthole_block", "programmable_diagonal_porthole"}) {
            ItemStack stack = configured(name, 0);
            NBTTagCompound tag = stack.func_179543_a("BlockEntityTag");
            Set<Long> shapes = new HashSet<>();
            // Shapes 0 to 3 must give four different outlines. The loop leaves shape 3 set, so the
            // glass comparison that follows changes only the shade on that shape.
            for (int shape = 0; shape < 4; shape++) {
                tag.func_74768_a("PortholeShape", shape);
                shapes.add(fingerprint(model(mc, stack)));
                checks++;
            }
            require(shapes.size() == 4, "four distinct porthole outlines " + name);
            long blue = fingerprint(model(mc, stack));
            tag.func_74768_a("GlassShade", GlassTextures.IDS.length - 1);
            require(blue != fingerprint(model(mc, stack)), "porthole glazing changes independently of wall " + name);
            require(hasSprite(model(mc, stack), GlassTextures.texture(GlassTextures.IDS.length - 1, 1, 1)),
                    "gold porthole pane " + name);
            checks++;
            // Mode 0 clears both flags, mode 1 sets full width and mode 2 sets half height; all
            // three must differ.
            if (name.equals("programmable_diagonal_porthole")) {
                shapes.clear();
                for (int mode = 0; mode < 3; mode++) {
                    tag.func_74757_a("DiagonalHalfHeight", mode == 2);
                    tag.func_74757_a("DiagonalFullWidth", mode == 1);
                    shapes.add(fingerprint(model(mc, stack)));
                    checks++;
                }
                require(shapes.size() == 3, "diagonal porthole proportions");
            }
        }

        // The cache is limited to 8 << 20 bytes, that is 8,388,608, both after the whole matrix
        // and after the reload below.
        require(ConfiguredPickItemModels.retainedBytes() <= 8l << 20,
                "item appearance cache byte bound after variant matrix");
        // After clearing the variant models, the same stack must yield a new model instance with
        // an identical fingerprint.
        ItemStack stack = picked.get(0);
        IBakedModel before = model(mc, stack);
        long fingerprint = fingerprint(before);
        ItemVariantModels.clear();
        IBakedModel after = model(mc, stack);
        require(before != after && fingerprint == fingerprint(after),
                "resource/format generation discards cached models without changing appearance");
        require(ConfiguredPickItemModels.retainedBytes() <= 8l << 20,
                "item appearance cache byte bound");
        return checks;
    }

    /**
     * Renders every picked stack into an offscreen 320 by 128 buffer under an orthographic
     * projection and saves it as a PNG. It then checks each icon's pixels and restores the GL
     * state in reverse order of the pushes.
     */
    private static void renderPicked(Minecraft mc, File output) throws Exception {
        int width = 320, height = 128;
        Framebuffer frame = new Framebuffer(width, height, true);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(0, width, height, 0, 1000, 3000);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179109_b(0, 0, -2000f);
        try {
            frame.func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(32f / 255f, 48f / 255f, 64f / 255f, 1f);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            RenderHelper.func_74520_c();
            for (int i = 0; i < picked.size(); i++)
                mc.func_175599_af().func_180450_b(picked.get(i), 16 + i % 8 * 36, 16 + i / 8 * 36);
            RenderHelper.func_74518_a();
            BufferedImage image = ScreenShotHelper.func_186719_a(width, height, frame);
            ImageIO.write(image, "png", new File(output, "appearance-compat-picked-items.png"));
            // Pixel (0, 0) lies in the margin that no icon covers, so it holds the clear colour.
            int background = image.getRGB(0, 0); long previous = 0;
            for (int i = 0; i < picked.size(); i++) {
                int ox = 16 + i % 8 * 36, oy = 16 + i / 8 * 36, ink = 0; long hash = 1;
                // For each icon, a hash is taken over its 16 by 16 pixels and non-background
                // pixels are counted. For the other families, any drawn pixel on the outer ring
                // fails the run.
                for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) {
                    int pixel = image.getRGB(ox + x, oy + y);
                    hash = 31 * hash + pixel;
                    if (pixel != background) {
                        ink++;
                        // Families 4 to 6 are exempt from the transparent edge check.
                        if (i / 2 < 4 || i / 2 >= 7) require(x > 0 && y > 0 && x < 15 && y < 15,
                                "padded picked icon index=" + i + " pixel=" + x + "," + y);
                    }
                }
                // Five drawn pixels is the least an icon needs to count as visible.
                require(ink >= 5, "visible rendered picked icon " + i);
                // An odd i is variant 1, compared with the variant 0 hash just stored for the same
                // family.
                if (i % 2 == 1) require(hash != previous, "rendered hotbar pixels update between textures "
                        + FAMILIES[i / 2]);
                previous = hash;
            }
        } finally {
            // The pops run in reverse order of the pushes: first the modelview, then the
            // projection, and the mode is left on modelview. Then the attributes are restored, the
            // offscreen buffer is deleted and the main framebuffer is bound again.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GL11.glPopAttrib();
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179089_o();
        }
    }

    /**
     * Only the static methods are used, so no instances are ever created.
     */
    private AppearanceCompatibilityLiveChecks() {}
}
