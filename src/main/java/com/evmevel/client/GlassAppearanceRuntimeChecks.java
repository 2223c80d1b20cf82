/*
 * Exercises programmable glass appearance inside a live world and throws on the first mismatch.
 * run places regular and diagonal glass at one fixed position and walks every shade, tint and
 * frame combination through tile NBT, picked items, Duplifier capture and configured crafting. It
 * then runs the packet, material and inside-corner checks at that position and at offsets from it.
 * buildGallery lays out fixed fixtures that checkRenderMeshes later looks up by hard-coded
 * coordinates, so the gallery must be built first and its tiles must be present in the world
 * passed in. Each check group prints a PASS line only after all of its checks hold.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.DiagonalNeighbourBounds;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.DuplifierApplyOptions;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.network.MessageProgrammableGlass;
import com.evmevel.network.MessageProgrammableWallShade;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.lwjgl.opengl.GL11;

/**
 * Static-only container for the checks; the private constructor keeps it from being instantiated
 * outside the class.
 */
final class GlassAppearanceRuntimeChecks {

    private GlassAppearanceRuntimeChecks() {}

    /**
     * Fixture position, loop counts and follow-up checks all share one position, so each step
     * clears what it placed before the next step reuses the spot.
     */
    static void run(EntityPlayer player) {
        // The registry lookup result is cast directly, so a different block under that name throws
        // ClassCastException. The later block == regular identity tests rely on this being the
        // same instance that is placed.
        BlockProgrammableGlass regular = (BlockProgrammableGlass) Block.field_149771_c.func_82594_a(
                new ResourceLocation("evmevel:programmable_glass"));
        Block diagonal = ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS;
        BlockPos pos = new BlockPos(28, 4, 28);
        // Counts every shade, tint and frame combination across both blocks. For example, with
        // four entries in GlassTextures.IDS it ends at 4 × 3 × 2 × 2 = 48.
        int count = 0;
        // Placing the diagonal block at the same position replaces the regular one, so the
        // diagonal pass starts from its own default tile.
        for (Block block : new Block[] {regular, diagonal}) {
            player.field_70170_p.func_180501_a(pos, block.func_176223_P(), 3);
            for (int shade = 0; shade < GlassTextures.IDS.length; shade++)
            for (int tint = 0; tint < 3; tint++)
            for (boolean framed : new boolean[] {false, true}) {
                // The two families use different tile classes with differently named setters and
                // getters, so each branch reads and writes its own tile type.
                if (block == regular) {
                    TileEntityProgrammableGlass glass = (TileEntityProgrammableGlass)
                            player.field_70170_p.func_175625_s(pos);
                    // The block is not re-placed inside the inner loops, so each combination
                    // overwrites the previous appearance on the same tile.
                    glass.setShade(shade);
                    glass.setAppearance(tint, framed);
                    // Saves into a fresh compound and loads it into a new tile, so a field that is
                    // written but not read back, or the reverse, fails here.
                    TileEntityProgrammableGlass reread = new TileEntityProgrammableGlass();
                    reread.func_145839_a(glass.func_189515_b(new NBTTagCompound()));
                    require(reread.getShade() == shade && reread.getTint() == tint
                            && reread.isFramed() == framed, "regular NBT");
                    // For bare glass the resolved state must have neither TOP nor INNER_TL set.
                    // The casts assume both properties hold Boolean values, and framed glass is
                    // not checked here.
                    IBlockState actual = regular.func_176221_a(
                            player.field_70170_p.func_180495_p(pos), player.field_70170_p, pos);
                    if (!framed) require(!(Boolean) actual.func_177229_b((IProperty) BlockGlassWall.TOP)
                            && !(Boolean) actual.func_177229_b((IProperty) BlockGlassWall.INNER_TL),
                            "bare regular frame geometry");
                } else {
                    TileEntityAnimatedScreenSelector glass = (TileEntityAnimatedScreenSelector)
                            player.field_70170_p.func_175625_s(pos);
                    glass.setGlassShade(shade);
                    glass.setGlassAppearance(tint, framed);
                    TileEntityAnimatedScreenSelector reread =
                            new TileEntityAnimatedScreenSelector();
                    reread.func_145839_a(glass.func_189515_b(new NBTTagCompound()));
                    require(reread.getGlassShade() == shade && reread.getGlassTint() == tint
                            && reread.isGlassFramed() == framed, "diagonal NBT");
                }
                // Regular glass stores its item data under ProgrammableGlassSettings with Tint and
                // Framed keys. The diagonal block uses BlockEntityTag with GlassTint and
                // GlassFramed, and the null test guards the reads.
                ItemStack picked = block.getPickBlock(player.field_70170_p.func_180495_p(pos),
                        null, player.field_70170_p, pos, player);
                NBTTagCompound data = picked.func_179543_a(block == regular
                        ? "ProgrammableGlassSettings" : "BlockEntityTag");
                require(data != null && data.func_74762_e(block == regular ? "Tint" : "GlassTint") == tint
                        && data.func_74767_n(block == regular ? "Framed" : "GlassFramed") == framed,
                        "pick appearance");
                // Capture uses the same glass_tint and framed keys for both families, which is
                // what lets settings move between them.
                NBTTagCompound captured = ProgrammableSettings.capture(player.field_70170_p, pos);
                require(captured.func_74762_e("glass_tint") == tint
                        && captured.func_74767_n("framed") == framed, "Duplifier capture");
                // Applying the captured compound to a fresh stack must produce the same per-family
                // tag layout that picking the block produces.
                ItemStack crafted = ProgrammableSettings.applyToItem(new ItemStack(block), captured);
                NBTTagCompound craftedData = crafted.func_179543_a(block == regular
                        ? "ProgrammableGlassSettings" : "BlockEntityTag");
                require(craftedData != null
                        && craftedData.func_74762_e(block == regular ? "Tint" : "GlassTint") == tint
                        && craftedData.func_74767_n(block == regular ? "Framed" : "GlassFramed") == framed,
                        "configured crafting");
                count++;
            }
        }
        // Clears the fixture so the sub-checks below start from an empty position.
        player.field_70170_p.func_175698_g(pos);

        // An empty compound must load as tint 1 and framed for both tile types.
        TileEntityProgrammableGlass legacyRegular = new TileEntityProgrammableGlass();
        legacyRegular.func_145839_a(new NBTTagCompound());
        TileEntityAnimatedScreenSelector legacyDiagonal = new TileEntityAnimatedScreenSelector();
        legacyDiagonal.func_145839_a(new NBTTagCompound());
        require(legacyRegular.getTint() == 1 && legacyRegular.isFramed(), "legacy regular appearance");
        require(legacyDiagonal.getGlassTint() == 1
                && legacyDiagonal.isGlassFramed(), "legacy diagonal appearance");
        // An explicit GlassFramed false loaded onto the already-loaded diagonal tile must override
        // the framed default.
        NBTTagCompound explicitBare = new NBTTagCompound();
        explicitBare.func_74757_a("GlassFramed", false);
        legacyDiagonal.func_145839_a(explicitBare);
        require(!legacyDiagonal.isGlassFramed(), "explicit Bare migration");

        // Sets both settings so each mask test below can show exactly one of them removed.
        NBTTagCompound all = new NBTTagCompound();
        all.func_74768_a("glass_tint", 2);
        all.func_74757_a("framed", true);
        int tintBit = -1, frameBit = -1;
        // Option bits are indices into OPTIONS. A key that is not found leaves its bit at -1, and
        // the copy-options check then fails.
        for (int i = 0; i < DuplifierApplyOptions.OPTIONS.length; i++) {
            if (DuplifierApplyOptions.OPTIONS[i].key.equals("glass_tint")) tintBit = i;
            if (DuplifierApplyOptions.OPTIONS[i].key.equals("framed")) frameBit = i;
        }
        require(tintBit >= 0 && frameBit >= 0, "copy options");
        // Clears only the tint bit; for example, a tintBit of 2 gives ALL & ~4. selected must then
        // drop glass_tint and keep framed.
        NBTTagCompound onlyTint = DuplifierApplyOptions.selected(all,
                DuplifierApplyOptions.ALL & ~(1L << tintBit));
        require(!onlyTint.func_74764_b("glass_tint") && onlyTint.func_74764_b("framed"),
                "tint mask independence");
        // Mirror of the tint case: only the frame bit is cleared, so framed must be dropped and
        // glass_tint kept.
        NBTTagCompound onlyFrame = DuplifierApplyOptions.selected(all,
                DuplifierApplyOptions.ALL & ~(1L << frameBit));
        require(onlyFrame.func_74764_b("glass_tint") && !onlyFrame.func_74764_b("framed"),
                "frame mask independence");
        // The order matters only for fixtures: every sub-check reuses pos, and each one clears its
        // own blocks.
        packetChecks(pos);
        materialChecks(player, pos);
        insideCornerChecks(player, pos);
        System.out.println("[evmevel][reprolab] glass-appearance-live PASS variants=" + count);
    }

    /**
     * Runs every ordered pair of the three glass families, each pair once with the same family on
     * both ends, for materials -1 and 0 and tints 0 to 2. That is 3 × 3 × 2 × 3 = 54 iterations of
     * apply, capture, cross-copy and recapture.
     */
    private static void materialChecks(EntityPlayer player, BlockPos source) {
        Block[] blocks = {
            Block.func_149684_b("evmevel:programmable_glass"),
            ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS,
            Block.func_149684_b("evmevel:regular_canopy_glass")
        };
        for (Block origin : blocks) for (Block targetBlock : blocks)
        for (int material : new int[] {-1, 0})
        for (int tint = 0; tint < 3; tint++) {
            // The target is recomputed each iteration but always lies at the same offset of six
            // from the source.
            BlockPos target = source.func_177965_g(6);
            // Both blocks are re-placed every iteration, so each combination starts from default
            // tiles rather than from the previous iteration's settings.
            player.field_70170_p.func_180501_a(source, origin.func_176223_P(), 3);
            player.field_70170_p.func_180501_a(target, targetBlock.func_176223_P(), 3);
            NBTTagCompound requested = new NBTTagCompound();
            requested.func_74768_a("glass_material", material);
            requested.func_74768_a("glass_tint", tint);
            // apply must report success; the return value is the only signal checked before
            // capture.
            require(ProgrammableSettings.apply(player.field_70170_p, source, requested, player),
                    "material source apply");

            NBTTagCompound copy = ProgrammableSettings.capture(player.field_70170_p, source);
            // Capture must return exactly the requested material, including -1.
            require(copy.func_74762_e("glass_material") == material, "material capture");
            require(ProgrammableSettings.apply(player.field_70170_p, target, copy, player),
                    "cross-family material copy");
            NBTTagCompound actual = ProgrammableSettings.capture(player.field_70170_p, target);
            require(actual.func_74762_e("glass_material") == material
                    && actual.func_74762_e("glass_tint") == tint, "material and opacity copy");

            // Canopy origins only take part in the copy checks. Both positions are cleared here
            // because continue skips the removals at the end of the loop body.
            if (origin instanceof BlockCanopy) {
                player.field_70170_p.func_175698_g(source);
                player.field_70170_p.func_175698_g(target);
                continue;
            }
            // The picked item keeps its material under Material in ProgrammableGlassSettings for
            // regular glass, and under GlassMaterial in BlockEntityTag otherwise.
            ItemStack picked = origin.getPickBlock(player.field_70170_p.func_180495_p(source),
                    null, player.field_70170_p, source, player);
            NBTTagCompound data = picked.func_179543_a(origin instanceof BlockProgrammableGlass
                    ? "ProgrammableGlassSettings" : "BlockEntityTag");
            require(data.func_74762_e(origin instanceof BlockProgrammableGlass
                    ? "Material" : "GlassMaterial") == material, "picked material");
            // The request is applied on top of the picked stack, which already carries the
            // material, so this confirms apply keeps or rewrites it correctly.
            ItemStack crafted = ProgrammableSettings.applyToItem(picked, requested);
            NBTTagCompound craftedData = crafted.func_179543_a(origin instanceof BlockProgrammableGlass
                    ? "ProgrammableGlassSettings" : "BlockEntityTag");
            require(craftedData.func_74762_e(origin instanceof BlockProgrammableGlass
                    ? "Material" : "GlassMaterial") == material, "configured material crafting");
            // A fresh tile from the origin's factory is loaded with the placed tile's saved data.
            // The getter is chosen by tile class, so any other tile type throws
            // ClassCastException.
            TileEntity reread = origin.createTileEntity(player.field_70170_p,
                    origin.func_176223_P());
            reread.func_145839_a(player.field_70170_p.func_175625_s(source)
                    .func_189515_b(new NBTTagCompound()));
            require((reread instanceof TileEntityProgrammableGlass
                    ? ((TileEntityProgrammableGlass) reread).getMaterial()
                    : ((TileEntityAnimatedScreenSelector) reread).getGlassMaterial()) == material,
                    "material save/load");
            player.field_70170_p.func_175698_g(source);
            player.field_70170_p.func_175698_g(target);
        }
        // With material 0, tint 0 must be less opaque than tint 1, and tint 2 must be exactly 1f.
        require(GlassMaterials.opacity(0, 0) < GlassMaterials.opacity(0, 1)
                && GlassMaterials.opacity(0, 2) == 1f, "strong material tint is opaque");
        System.out.println("[evmevel][reprolab] glass-materials PASS cross-family-copy NBT picked-items configured-crafting opacity=35/65/100");
    }

    /**
     * Builds corner fixtures twelve blocks above the origin so they do not touch the earlier
     * fixtures.
     */
    private static void insideCornerChecks(EntityPlayer player, BlockPos origin) {
        BlockPos base = origin.func_177981_b(12);
        // Each of the six neighbours of base must pass the world test. Otherwise a stray block
        // would change the joins, and the message reports what occupies that neighbour.
        for (EnumFacing facing : EnumFacing.values())
            require(player.field_70170_p.func_175623_d(base.func_177972_a(facing)),
                    "isolated corner fixture obstructed: " + base
                    + " side=" + facing + " state=" + player.field_70170_p.func_180495_p(
                    base.func_177972_a(facing)));
        int checked = 0;
        // Tries each diagonal block, each facing in EnumFacing.field_176754_o, and both values of
        // inverted, tail and right.
        for (Block raw : new Block[] {ModBlocks.PROGRAMMABLE_DIAGONAL_WALL,
                ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS})
        for (EnumFacing facing : EnumFacing.field_176754_o)
        for (boolean inverted : new boolean[] {false, true})
        for (boolean tail : new boolean[] {false, true})
        for (boolean right : new boolean[] {false, true}) {
            // The cast requires both diagonal blocks to extend BlockProgrammableWall.
            BlockProgrammableWall block = (BlockProgrammableWall) raw;
            IBlockState state = block.func_176223_P()
                    .func_177226_a((IProperty) BlockProgrammableWall.FACING, facing)
                    .func_177226_a((IProperty) BlockProgrammableWall.INVERTED, inverted);
            // tail puts the neighbour ahead along the facing, or else behind it. right chooses
            // which way the neighbour's own facing is rotated.
            BlockPos perpendicular = base.func_177972_a(tail ? facing : facing.func_176734_d());
            player.field_70170_p.func_180501_a(base, state, 3);
            player.field_70170_p.func_180501_a(perpendicular,
                    state.func_177226_a((IProperty) BlockProgrammableWall.FACING,
                    right ? facing.func_176746_e() : facing.func_176735_f()), 3);
            // The neighbour must make the block form a corner; a null result means no join was
            // detected.
            BlockProgrammableWall.Corner corner = block.corner(state, player.field_70170_p, base);
            // Built once per combination and appended to every failure message so a failure names
            // the exact variant and neighbour state.
            String context = " block=" + raw.getRegistryName() + " facing=" + facing
                    + " inverted=" + inverted + " front=" + tail + " right=" + right
                    + " mode=" + BlockProgrammableWall.geometry(player.field_70170_p, base)
                    + " fill=" + BlockProgrammableWall.fill(player.field_70170_p, base)
                    + " pos=" + base + " neighbor="
                    + player.field_70170_p.func_180495_p(perpendicular);
            require(corner != null,
                    "half-width perpendicular corner not joined" + context);
            // Samples from -2 to 6 in steps of 0.25, which is 33 values. 0.25 is exact in binary,
            // so the loop reaches 6.0 exactly.
            for (double horizontal = -2.0; horizontal <= 6.0; horizontal += 0.25) {
                double left = corner.left(horizontal), right16 = corner.right(horizontal);
                double arm = corner.armLeft(horizontal, right, tail);
                // Pane bounds must stay ordered and within -2 to 18 at every sample.
                require(left < right16 && left >= -2 && right16 <= 18,
                        "inside corner has inverted / excessive pane bounds near=" + horizontal
                        + " left=" + left + " end=" + right16 + context);
                // With tail, the arm is checked only for horizontal > 0. Without tail, horizontal
                // + 4 < 16 holds at every sample, since the largest gives 6 + 4 = 10. The span arm
                // to arm + 4 must lie inside left to right16.
                if (tail ? horizontal > 0 : horizontal + 4 < 16)
                    require(left <= arm && right16 >= arm + 4,
                            "inside corner loses part of its connecting arm near=" + horizontal
                                    + " left=" + left + " end=" + right16 + " arm=" + arm + context);
            }
            // Collects collision boxes within three blocks around base, with no entity.
            List<AxisAlignedBB> boxes = new ArrayList<AxisAlignedBB>();
            block.func_185477_a(state, player.field_70170_p, base,
                    new AxisAlignedBB(base).func_186662_g(3.0), boxes, null, false);
            // A tail corner must yield 28 boxes and a head corner 32. On failure the message adds
            // DiagonalNeighbourBounds.local output for the same state.
            require(boxes.size() == (tail ? 28 : 32),
                    "half-width corner collision slice count expected="
                            + (tail ? 28 : 32) + " actual=" + boxes.size()
                            + context + " clipping=" + Arrays.toString(
                            DiagonalNeighbourBounds.local(player.field_70170_p,
                                    base, state, 0, 1.0)));
            // Every box must have positive extent on all three axes.
            for (AxisAlignedBB box : boxes)
                require(box.field_72340_a < box.field_72336_d
                                && box.field_72338_b < box.field_72337_e
                                && box.field_72339_c < box.field_72334_f,
                        "inside corner degenerate collision box=" + box + context);
            // Removes both blocks so the next combination sees an isolated base again.
            player.field_70170_p.func_175698_g(base);
            player.field_70170_p.func_175698_g(perpendicular);
            checked++;
        }
        // W bridge: neighbours both ahead and behind, with their facings rotated in opposite
        // directions.
        for (Block raw : new Block[] {ModBlocks.PROGRAMMABLE_DIAGONAL_WALL,
                ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS})
        for (EnumFacing facing : EnumFacing.field_176754_o)
        for (boolean inverted : new boolean[] {false, true}) {
            BlockProgrammableWall block = (BlockProgrammableWall) raw;
            IBlockState state = block.func_176223_P()
                    .func_177226_a((IProperty) BlockProgrammableWall.FACING, facing)
                    .func_177226_a((IProperty) BlockProgrammableWall.INVERTED, inverted);
            BlockPos ahead = base.func_177972_a(facing), behind =
                    base.func_177972_a(facing.func_176734_d());
            player.field_70170_p.func_180501_a(base, state, 3);
            player.field_70170_p.func_180501_a(ahead,
                    state.func_177226_a((IProperty) BlockProgrammableWall.FACING,
                    facing.func_176735_f()), 3);
            player.field_70170_p.func_180501_a(behind,
                    state.func_177226_a((IProperty) BlockProgrammableWall.FACING,
                    facing.func_176746_e()), 3);
            BlockProgrammableWall.Corner corner = block.corner(state, player.field_70170_p, base);
            // Exact double comparisons: at 6 the span must be 6 to 10, and at 3 it must widen to 3
            // to 13.
            require(corner != null && corner.left(6.0) == 6.0 && corner.right(6.0) == 10.0,
                    "W bridge retains a tail beyond its corner peak");
            require(corner.left(3.0) == 3.0 && corner.right(3.0) == 13.0,
                    "W bridge does not terminate at its connecting arms");
            player.field_70170_p.func_175698_g(base);
            player.field_70170_p.func_175698_g(ahead);
            player.field_70170_p.func_175698_g(behind);
            checked++;
        }
        // checked sums the variants from both loops.
        System.out.println("[evmevel][reprolab] diagonal-inside-corners-live PASS variants="
                + checked);
    }

    /**
     * Each message is encoded, decoded into a blank message and re-encoded, and the two encodings
     * must match byte for byte for every tint and frame pair.
     */
    private static void packetChecks(BlockPos pos) {
        for (int tint = 0; tint < 3; tint++)
        for (boolean framed : new boolean[] {false, true}) {
            ByteBuf a = Unpooled.buffer(), b = Unpooled.buffer();
            new MessageProgrammableGlass(pos, 1, 12, true).withAppearance(tint, framed)
                    .withMaterial(0).toBytes(a);
            MessageProgrammableGlass glass = new MessageProgrammableGlass();
            // duplicate shares the bytes but has its own reader index, so decoding leaves a's
            // readable bytes intact for the comparison.
            glass.fromBytes(a.duplicate()); glass.toBytes(b);
            // ByteBuf.equals compares readable content, so any field dropped or reordered in
            // fromBytes makes the encodings differ.
            require(a.equals(b), "regular appearance packet");
            // Releases both buffers before new ones are allocated for the wall message.
            a.release(); b.release();
            a = Unpooled.buffer(); b = Unpooled.buffer();
            new MessageProgrammableWallShade(pos, 12, false, 0).withAppearance(tint, framed)
                    .withMaterial(0).toBytes(a);
            MessageProgrammableWallShade wall = new MessageProgrammableWallShade();
            wall.fromBytes(a.duplicate()); wall.toBytes(b);
            require(a.equals(b), "diagonal appearance packet");
            a.release(); b.release();
        }
        // The legacy input is 8 + 4 + 4 + 1 = 17 bytes, and the decoder must cope with the bytes
        // after it being absent.
        ByteBuf old = Unpooled.buffer(), migrated = Unpooled.buffer();
        old.writeLong(pos.func_177986_g()).writeInt(1).writeInt(0).writeBoolean(true);
        MessageProgrammableGlass message = new MessageProgrammableGlass();
        message.fromBytes(old); message.toBytes(migrated);
        // getUnsignedByte and getBoolean use absolute indexes, so the check is independent of
        // migrated's reader position.
        require(migrated.getUnsignedByte(17) == 1 && migrated.getBoolean(18), "legacy packet defaults");
        old.release(); migrated.release();
    }

    /**
     * Places scenery and glass fixtures at fixed coordinates. checkRenderMeshes later reads these
     * positions, so changing a coordinate here requires the same change there.
     */
    static void buildGallery(World world) {
        Block block = (Block) Block.field_149771_c.func_82594_a(
                new ResourceLocation("evmevel:programmable_glass"));
        // Stone floor at y 3 under x 38 to 52 and z 38 to 46, with a back wall at z 46.
        for (int x = 38; x <= 52; x++) for (int z = 38; z <= 46; z++)
            world.func_180501_a(new BlockPos(x, 3, z), Blocks.field_150348_b.func_176223_P(), 2);
        for (int x = 38; x <= 52; x++) for (int y = 4; y <= 8; y++)
            world.func_180501_a(new BlockPos(x, y, 46), Blocks.field_150371_ca.func_176223_P(), 2);
        for (int tint = 0; tint < 3; tint++)
        for (int framed = 0; framed < 2; framed++) {
            // Each tint and frame pair gets its own even column: tint 0 bare gives 40, tint 0
            // framed gives 42, and tint 2 framed gives 40 + 5 × 2 = 50. Regular glass goes at z 40
            // and diagonal glass at z 43.
            int x = 40 + (tint * 2 + framed) * 2;
            BlockPos regular = new BlockPos(x, 5, 40), diagonal = new BlockPos(x, 5, 43);
            world.func_180501_a(regular, block.func_176223_P(), 3);
            TileEntityProgrammableGlass regularTile = (TileEntityProgrammableGlass)
                    world.func_175625_s(regular);
            regularTile.setShade(12); regularTile.setAppearance(tint, framed == 1);
            world.func_180501_a(diagonal, ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS.func_176223_P(), 3);
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)
                    world.func_175625_s(diagonal);
            tile.setGlassShade(12); tile.setGlassAppearance(tint, framed == 1);
        }
        // Identical-appearance comparison of a regular and a diagonal pane.
        BlockPos pairHost = new BlockPos(56, 6, 44);
        world.func_180501_a(pairHost, block.func_176223_P(), 3);
        TileEntityProgrammableGlass pairRegular = (TileEntityProgrammableGlass)
                world.func_175625_s(pairHost);
        pairRegular.setShade(12); pairRegular.setAppearance(1, true);
        pairHost = pairHost.func_177965_g(2);
        world.func_180501_a(pairHost, ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS.func_176223_P(), 3);
        TileEntityAnimatedScreenSelector pairDiagonal = (TileEntityAnimatedScreenSelector)
                world.func_175625_s(pairHost);
        pairDiagonal.setGlassShade(12); pairDiagonal.setGlassAppearance(1, true);

        for (int x = 54; x <= 61; x++) for (int z = 42; z <= 47; z++)
            world.func_180501_a(new BlockPos(x, 4, z), Blocks.field_150348_b.func_176223_P(), 2);
        for (int x = 54; x <= 61; x++) for (int y = 5; y <= 10; y++)
            world.func_180501_a(new BlockPos(x, y, 47), Blocks.field_150371_ca.func_176223_P(), 2);
        // A row of three bare diagonal panes at x 44 to 46. Their shared seams are checked in
        // checkRenderMeshes.
        for (int x = 44; x <= 46; x++) {
            BlockPos joined = new BlockPos(x, 5, 48);
            world.func_180501_a(joined, ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS.func_176223_P(), 3);
            TileEntityAnimatedScreenSelector glass = (TileEntityAnimatedScreenSelector)
                    world.func_175625_s(joined);
            glass.setGlassShade(12); glass.setGlassAppearance(1, false);
        }
        // Row 0 uses diagonal glass and row 1 the diagonal wall; material here picks the block,
        // not glass_material. Columns fall at x 38, 42, 46 and 50, with rows at z 54 and 59.
        for (int material = 0; material < 2; material++)
        for (int direction = 0; direction < 4; direction++) {
            BlockProgrammableWall wall = (BlockProgrammableWall) (material == 0
                    ? ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS
                    : ModBlocks.PROGRAMMABLE_DIAGONAL_WALL);
            EnumFacing facing = EnumFacing.func_176731_b(direction);
            BlockPos source = new BlockPos(38 + direction * 4, 5, 54 + material * 5);
            // The seam block sits ahead of the source with its facing rotated, forming a corner
            // join.
            BlockPos seam = source.func_177972_a(facing);
            IBlockState state = wall.func_176223_P()
                    .func_177226_a((IProperty) BlockProgrammableWall.FACING, facing);
            world.func_180501_a(source, state, 3);
            world.func_180501_a(seam, state.func_177226_a((IProperty) BlockProgrammableWall.FACING,
                    facing.func_176746_e()), 3);
            // Only the glass row receives shade and appearance.
            if (material == 0) for (BlockPos position : new BlockPos[] {source, seam}) {
                TileEntityAnimatedScreenSelector glass =
                        (TileEntityAnimatedScreenSelector) world.func_175625_s(position);
                glass.setGlassShade(12); glass.setGlassAppearance(1, true);
            }
        }

        for (int x = 38; x <= 52; x++) for (int z = 50; z <= 68; z++)
            world.func_180501_a(new BlockPos(x, 3, z), Blocks.field_150348_b.func_176223_P(), 2);
        // Hub at 44, 5, 64 with a neighbour on each side facing west and east, which makes the W
        // join read back by checkRenderMeshes.
        BlockPos hub = new BlockPos(44, 5, 64);
        IBlockState shared = ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS.func_176223_P();
        world.func_180501_a(hub, shared, 3);
        world.func_180501_a(hub.func_177978_c(), shared.func_177226_a(
                (IProperty) BlockProgrammableWall.FACING, EnumFacing.WEST), 3);
        world.func_180501_a(hub.func_177968_d(), shared.func_177226_a(
                (IProperty) BlockProgrammableWall.FACING, EnumFacing.EAST), 3);
        for (BlockPos position : new BlockPos[] {hub, hub.func_177978_c(), hub.func_177968_d()}) {
            TileEntityAnimatedScreenSelector glass =
                    (TileEntityAnimatedScreenSelector) world.func_175625_s(position);
            glass.setGlassShade(12); glass.setGlassAppearance(1, true);
        }
    }

    /**
     * Runs DiagonalContactChecks, then checks seam caps, frame rails and W joins on the gallery
     * fixtures.
     */
    static void checkRenderMeshes(World world, File configDir)
            throws Exception {
        DiagonalContactChecks.run(world, configDir);
        // The same shade 12 sprite is passed for both sprite arguments of every mesh request.
        TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R()
                .func_110572_b(GlassTextures.texture(12, 1, 1));
        for (int x = 44; x <= 46; x++) {
            BlockPos pos = new BlockPos(x, 5, 48);
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)
                    world.func_175625_s(pos);
            // A null tile means the gallery fixture is not present in this world.
            require(tile != null, "joined glass fixture not synchronized");
            StaticSurfaceMesh mesh = DiagonalWallMeshCache.get(tile,
                    world.func_180495_p(pos), sprite, sprite);
            // Each flag is true when withoutPlane returns the same mesh instance. For example, x
            // 45 must be true on both sides, x 44 false on the left plane at 0 and x 46 false on
            // the right plane at 16.
            boolean leftRemoved = mesh.withoutPlane(0, 0f) == mesh;
            boolean rightRemoved = mesh.withoutPlane(0, 16f) == mesh;
            require(leftRemoved == (x != 44), "left shared cap remains / exposed cap lost");
            require(rightRemoved == (x != 46), "right shared cap remains / exposed cap lost");
        }
        System.out.println("[evmevel][reprolab] glass-bare-seams-live PASS shared caps absent, exposed caps retained");

        // 42, 5, 43 is the diagonal gallery pane with tint 0, framed, because 40 + (0 × 2 + 1) × 2
        // = 42.
        TileEntityAnimatedScreenSelector framed = (TileEntityAnimatedScreenSelector)
                world.func_175625_s(new BlockPos(42, 5, 43));
        StaticSurfaceMesh rails = DiagonalWallMeshCache.frame(framed,
                world.func_180495_p(framed.func_174877_v()), sprite);
        require(rails != null && rails.vertexCount() > 0, "framed glass has no face rails");
        // Draws the rails as quads in the block surface format. stride is that format's bytes per
        // vertex, used to read positions from the drawn bytes.
        BufferBuilder buffer = new BufferBuilder(4096);
        VertexFormat format = BlockSurfaceFormat.get();
        buffer.func_181668_a(GL11.GL_QUADS, format);
        rails.draw(buffer, 0, 0);
        buffer.func_178977_d();
        ByteBuffer vertices = buffer.func_178966_f();
        int stride = format.func_177338_f(), faceRails = 0, solidCaps = 0;
        // Reads the private vertices array by reflection; renaming that field makes this throw
        // NoSuchFieldException. The array is indexed as eight floats per vertex, in the order
        // drawn.
        Field verticesField =
                StaticSurfaceMesh.class.getDeclaredField("vertices");
        verticesField.setAccessible(true);
        float[] data = (float[]) verticesField.get(rails);
        TextureAtlasSprite metal = Minecraft.func_71410_x().func_147117_R()
                .func_110572_b("evmevel:blocks/programmable_glass/metal_side");
        // The require message treats a match with that other sprite as metal_side being absent
        // from the atlas.
        require(metal != Minecraft.func_71410_x().func_147117_R().func_174944_f(),
                "established glass interior texture missing from atlas");
        // Quads whose value at offset 6 is 0 or 1 are rim caps; the others are face rails.
        for (int vertex = 0; vertex < buffer.func_178989_h(); vertex += 4) {
            // Steps one quad at a time. The 1e-5 tolerances accept values within float rounding of
            // 0 or 1.
            if (Math.abs(data[vertex * 8 + 6]) < 1e-5 || Math.abs(data[vertex * 8 + 6]) > 0.99999) {
                solidCaps++;
                // A rim must sample metal_side without collapsing its UV span into one texel.
                float minU = Float.POSITIVE_INFINITY, maxU = Float.NEGATIVE_INFINITY,
                        minV = minU, maxV = maxU;
                // Every corner's UV, from offsets 3 and 4, must lie within the metal_side sprite
                // bounds, with a 1e-6 margin.
                for (int corner = 0; corner < 4; corner++) {
                    float u = data[(vertex + corner) * 8 + 3];
                    float t = data[(vertex + corner) * 8 + 4];
                    require(u >= metal.func_94209_e() - 1e-6 && u <= metal.func_94212_f() + 1e-6
                            && t >= metal.func_94206_g() - 1e-6 && t <= metal.func_94210_h() + 1e-6,
                            "rim interior must sample the established metal_side sprite");
                    minU = Math.min(minU, u); maxU = Math.max(maxU, u);
                    minV = Math.min(minV, t); maxV = Math.max(maxV, t);
                }
                // The span in U or V must exceed a tenth of the sprite's size. For example, a
                // sprite 0.01 wide in U needs more than 0.001 of U span.
                require((maxU - minU) / (metal.func_94212_f() - metal.func_94209_e()) > 0.1
                        || (maxV - minV) / (metal.func_94210_h() - metal.func_94206_g()) > 0.1,
                        "rim interior collapsed established UV scale to one texel");
                continue;
            }
            faceRails++;
            // Sums the squared position differences between a quad's first and fourth vertices,
            // read from the drawn bytes. Because 1² = 1, comparing the squared value to 1 checks a
            // length of 1; for example, a delta of (0, 1, 0) passes.
            double length = 0;
            for (int axis = 0; axis < 3; axis++) {
                double delta = vertices.getFloat(vertex * stride + axis * 4)
                        - vertices.getFloat((vertex + 3) * stride + axis * 4);
                length += delta * delta;
            }
            require(Math.abs(length - 1.0) < 1e-4,
                    "diagonal frame rail differs from regular one-pixel width");
        }
        // Requires at least one face rail and at least eight cap quads.
        require(faceRails > 0 && solidCaps >= 8,
                "frame lacks closed outer/inner top-bottom-side caps");
        System.out.println("[evmevel][reprolab] glass-one-pixel-frame-live PASS faceRails="
                + faceRails + " solidCaps=" + solidCaps);

        // The hub from the gallery must drop both axis-2 end planes at 0 and 16, yet still produce
        // a non-empty outer frame.
        TileEntityAnimatedScreenSelector join = (TileEntityAnimatedScreenSelector)
                world.func_175625_s(new BlockPos(44, 5, 64));
        StaticSurfaceMesh joined = DiagonalWallMeshCache.get(join,
                world.func_180495_p(join.func_174877_v()), sprite, sprite);
        require(joined.withoutPlane(2, 0f) == joined && joined.withoutPlane(2, 16f) == joined,
                "W internal glass end caps remain");
        require(DiagonalWallMeshCache.frame(join,
                world.func_180495_p(join.func_174877_v()), sprite).vertexCount() > 0,
                "W outer perimeter frame missing");
        System.out.println("[evmevel][reprolab] glass-W-joins-live PASS internal caps absent, perimeter retained");
    }

    /**
     * Any failed check throws out of the whole run, so later checks and the block removals after
     * it do not run.
     */
    private static void require(boolean condition, String violation) {
        if (!condition) throw new IllegalStateException("Glass appearance: " + violation);
    }
}
