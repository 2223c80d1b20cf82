/*
 * Runs two self-checks for the standalone dish and antenna observer structures, throwing
 * IllegalStateException through need at the first failed condition and printing a PASS line
 * otherwise. visual works on the client: it sets a formed core at a fixed spot, forces each width
 * and orientation through saved tags, renders it with the fast tile renderer and checks vertex
 * bounds and the power port quad. run works on a server world: it builds each real frame,
 * assembles it, and exercises channels, saving, range, reach, teardown, a malformed frame and
 * renamed block IDs. Both use position 166,90,166 and clear or restore it afterwards.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.client.constructors.TEConstructor;
import com.evmevel.gear.NavigationArmChecks;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.items.ModItems;
import com.evmevel.items.MovingDeviceConfiguration;
import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.NavigationRange;
import com.evmevel.navigation.NavigationSources;
import com.evmevel.navigation.ObserverScale;
import com.evmevel.persistence.LegacyBlockStates;
import com.evmevel.persistence.RenamedBlocks;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;

import java.nio.ByteBuffer;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/**
 * Holds only static checks; the private constructor at the end blocks instances.
 */
final class NavigationObserverChecks {
    /**
     * Every assertion here goes through this helper, so a failure stops the whole run at the first
     * broken condition, with the given reason prefixed.
     */
    private static void need(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException("Navigation observers: " + why);
        }
    }

    /**
     * Renders 72 observer variants at one block: the dish has five widths and the antenna four,
     * each in four horizontal facings and both orientations, so 40 plus 32.
     */
    static void visual(Minecraft minecraft) {
        BlockPos at = new BlockPos(166, 90, 166);
        // The original state is kept so the finally block can put it back even when an assertion
        // throws mid-loop.
        IBlockState before = minecraft.field_71441_e.func_180495_p(at);
        try {
        for (String id : new String[]{"standalone_dish", "standalone_antenna"}) {
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                for (int width : id.equals("standalone_dish")
                        ? new int[]{3, 4, 5, 6, 16} : new int[]{2, 3, 4, 8}) {
                for (boolean inverted : new boolean[]{false, true}) {
                BlockConstructorCore block = (BlockConstructorCore)Block.func_149684_b("evmevel:" + id + "_core");
                minecraft.field_71441_e.func_180501_a(at, block.func_176223_P()
                        .func_177226_a(BlockVandorDirectional.FACING, facing)
                        .func_177226_a(BlockConstructorCore.FORMED, true), 2);
                TileEntityConstructor tile = (TileEntityConstructor)minecraft.field_71441_e.func_175625_s(at);
                // Width and inversion are forced through the saved tag rather than by building a
                // frame, so the renderer sees a formed structure with no member blocks; the
                // navigation screen is switched off in the same tag.
                NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
                tag.func_74768_a("ObserverWidth", width);
                tag.func_74757_a("ObserverInverted", inverted);
                tag.func_74757_a("NavigationScreenOn", false);
                tile.func_145839_a(tag);
                BufferBuilder buffer = new BufferBuilder(65536);
                // 7 = GL_QUADS
                buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                // Drawing at offset 0,0,0 leaves vertex positions relative to the tile, which is
                // why the bounds below are compared with renderOriginOffset rather than world
                // coordinates.
                new TEConstructor().renderTileEntityFast(tile, 0, 0, 0, 0, -1, 1, buffer);
                // The port check reads the buffer before it is finished, using the vertices
                // written so far.
                portUnderInlet(minecraft, tile, buffer,
                        id + " " + facing + " width=" + width + " inverted=" + inverted);
                buffer.func_178977_d();
                // An empty mesh would make the bounds loop pass vacuously, so at least one vertex
                // is required first.
                need(buffer.func_178989_h() > 0, "actual inverted renderer emits " + id);
                ByteBuffer bytes = buffer.func_178966_f();
                // Positions are read as three floats at byte offsets 0, 4 and 8 of each vertex
                // record of this stride.
                int stride = DefaultVertexFormats.field_176600_a.func_177338_f();
                double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
                double minX = min, maxX = max, minZ = min, maxZ = max;
                BlockPos origin = tile.renderOriginOffset();
                for (int v = 0; v < buffer.func_178989_h(); v++) {
                    float x = bytes.getFloat(v * stride), y = bytes.getFloat(v * stride + 4);
                    float z = bytes.getFloat(v * stride + 8);
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                    minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
                    // Each vertex must lie within the width-by-width square starting at the render
                    // origin, with a 0.001 tolerance for float rounding.
                    need(x >= origin.func_177958_n() - .001 && x <= origin.func_177958_n() + width + .001
                            && z >= origin.func_177952_p() - .001 && z <= origin.func_177952_p() + width + .001,
                            "actual mesh stays inside horizontal reservations");
                    min = Math.min(min, y); max = Math.max(max, y);
                    // Upright bodies span 0 to structureHeight; inverted ones hang down from the
                    // core, spanning 1 minus height up to 1, so a height of 5 gives -4 to 1.
                    need(y >= (inverted ? 1 - tile.structureHeight() : 0) - .001
                            && y <= (inverted ? 1 : tile.structureHeight()) + .001,
                            "inverted emitted vertex stays below top core");
                }
                // Requires real extent away from the core: an inverted mesh must reach more than a
                // quarter block below it, an upright one more than a quarter block above its base.
                need(inverted ? min < -.25 && max <= 1.001 : min >= -.001 && max > .25,
                        "actual body extends from core " + id);
                // The mesh must cover at least 93 percent of the footprint on both X and Z; for
                // width 16 that is 14.88 blocks.
                need(maxX - minX >= width * .93 && maxZ - minZ >= width * .93,
                        "model fills horizontal footprint " + id);
                }
                }
            }
        }
        } finally {
            // Restored outside the loops, so one failing variant still leaves the block as it was.
            minecraft.field_71441_e.func_180501_a(at, before, 2);
        }
        // The lifetime checks run only after all render variants have passed.
        ConstructorRenderLifetimeChecks.run(minecraft);
        System.out.println("[evmevel] navigation-observers-render PASS actual TESR scaled chipless observers all facings upright/inverted actual vertex bounds");
    }

    /**
     * Finds the power port artwork among the rendered quads and checks it sits centred over the
     * tile's power inlet; label only feeds the failure messages.
     */
    private static void portUnderInlet(Minecraft minecraft, TileEntityConstructor tile, BufferBuilder buffer, String label) {
        ByteBuffer bytes = buffer.func_178966_f();
        VertexFormat format = buffer.func_178973_g();
        // uv is the byte offset of the first texture coordinate in each vertex, with the second
        // coordinate four bytes after it.
        int stride = format.func_177338_f(), uv = format.func_177344_b(0);
        double sx = 0, sz = 0; int quads = 0, count = 0;
        // Both the off and on port sprites are searched and the match count is shared, so exactly
        // one quad across both states must match.
        for (String state : new String[]{"off", "on"}) {
            TextureAtlasSprite sprite = minecraft.func_147117_R().func_110572_b(
                    "evmevel:blocks/resource_ports/power_in_" + state);
            // Vertices are taken in groups of four as quads, and the q + 3 bound skips a trailing
            // partial group.
            for (int q = 0; q + 3 < buffer.func_178989_h(); q += 4) {
                float u0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE, v0 = Float.MAX_VALUE, v1 = -Float.MAX_VALUE;
                for (int v = q; v < q + 4; v++) {
                    float u = bytes.getFloat(v * stride + uv), t = bytes.getFloat(v * stride + uv + 4);
                    u0 = Math.min(u0, u); u1 = Math.max(u1, u); v0 = Math.min(v0, t); v1 = Math.max(v1, t);
                }
                // A quad counts only when its texture bounding box matches the sprite's full u and
                // v range within 1e-6, so quads using part of a sprite or another sprite are
                // skipped.
                if (Math.abs(u0 - sprite.func_94209_e()) > 1.0e-6 || Math.abs(u1 - sprite.func_94212_f()) > 1.0e-6
                        || Math.abs(v0 - sprite.func_94206_g()) > 1.0e-6 || Math.abs(v1 - sprite.func_94210_h()) > 1.0e-6) continue;
                quads++;
                for (int v = q; v < q + 4; v++) {
                    sx += bytes.getFloat(v * stride); sz += bytes.getFloat(v * stride + 8); count++;
                }
            }
        }
        // Requiring one quad first also makes count four, so the averages below never divide by
        // zero.
        need(quads == 1, "one Power Port quad " + label + " quads=" + quads);
        // The inlet is made relative to the tile position to match the tile-relative vertices; the
        // mean of the four corners must equal the inlet block's centre, its coordinate plus 0.5.
        BlockPos inlet = tile.observerPowerPort().func_177973_b(tile.func_174877_v());
        need(Math.abs(sx / count - (inlet.func_177958_n() + .5)) < .001
                && Math.abs(sz / count - (inlet.func_177952_p() + .5)) < .001,
                "Power Port artwork centred under the RF inlet " + label
                + " artwork=(" + sx / count + "," + sz / count + ") inlet=" + inlet);
    }

    /**
     * Builds, assembles and tears down each observer formation in a real world, then checks a
     * non-proportional frame and renamed IDs. The reach check takes the world's first player, so
     * at least one must be present.
     */
    static void run(WorldServer world) {
        // Clears a 33-block cube around the test root so leftovers cannot join or block a
        // formation.
        for (BlockPos at : BlockPos.func_177980_a(new BlockPos(150, 74, 150), new BlockPos(182, 106, 182))) {
            world.func_175698_g(at);
        }
        for (String id : new String[]{"standalone_dish", "standalone_antenna"}) {
            for (EnumFacing facing : EnumFacing.field_176754_o) {
            for (boolean inverted : new boolean[]{false, true}) {
            for (int width : id.equals("standalone_dish")
                    ? new int[]{3, 4, 5, 6, 16} : new int[]{2, 3, 4, 8}) {
            BlockConstructorCore block = (BlockConstructorCore)Block.func_149684_b("evmevel:" + id + "_core");
            BlockPos root = new BlockPos(166, 90, 166);
            // The core is placed unformed with only its facing; formation must come from assemble
            // below.
            world.func_180501_a(root, block.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, facing), 2);
            TileEntityConstructor tile = (TileEntityConstructor)world.func_175625_s(root);
            Block matter = Block.func_149684_b("evmevel:programmable_block");
            // Height is derived from the kind and width, so the frame built here is the
            // proportional shape the core should detect.
            int height = ObserverScale.height(id, width);
            CoreLayout shape = new CoreLayout(width, height, width, facing.func_176745_a(), 0, 0);
            for (int x = 0; x < width; x++)
                for (int y = 0; y < height; y++)
                    for (int z = 0; z < width; z++)
                        if (shape.frame(x, y, z)) {
                            // Layout coordinates are turned by the facing through shape.x and
                            // shape.z, and Y is negated for inverted builds so the core ends up at
                            // the top; the root cell is skipped because the core already occupies
                            // it.
                            BlockPos at = root.func_177982_a(shape.x(x, z), inverted ? -y : y, shape.z(x, z));
                            if (!at.equals(root)) world.func_180501_a(at, matter.func_176223_P(), 2);
                        }
            need(tile.assemble(), id + facing + inverted + " forms " + tile.assemblyProblem());
            need(tile.inverted() == inverted, "detect core-at-top orientation");
            // The cell count must be the full width by width by height box, not only the frame
            // cells.
            need(tile.structureWidth() == width && tile.structureHeight() == height
                    && tile.layout().cells() == width * width * height, "detected proportional size");
            need(tile.mount() == null && !tile.accepts(new ItemStack(ModItems.DATA_CHIP)),
                    "no mount and no chip insertion");
            // Configuring a transmitter on channel 51 must leave the receiving list empty;
            // receiving on 52 and then transmitting on 53 must leave 52 intact.
            TransmitterSlots.configure(tile, ChannelList.of(51), 16, false);
            need(tile.getRedstoneChannels().isEmpty(), "transmitter does not replace receiving selection");
            tile.setRedstoneChannels(ChannelList.of(52));
            TransmitterSlots.configure(tile, ChannelList.of(53), 32, false);
            need(tile.getRedstoneChannels().equals(ChannelList.of(52)), "receiving and transmitting remain independent");
            NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
            tile.func_145839_a(saved);
            need(tile.inverted() == inverted && tile.structureWidth()==width, "orientation/size round trip");
            // The ObserverWidth tag is written only when the width differs from the block's base
            // width, so saves of the base footprint keep their earlier shape.
            need(saved.func_74764_b("ObserverWidth") == (width != block.width), "legacy base footprint omits new tag");
            // A copy with width 17, beyond any width built here, must load unformed, refuse to
            // assemble and save back exactly the tag it was given; the good tag is reloaded after.
            NBTTagCompound invalid = saved.func_74737_b(); invalid.func_74768_a("ObserverWidth", 17); tile.func_145839_a(invalid);
            need(!tile.formed() && !tile.assemble() && tile.func_189515_b(new NBTTagCompound()).equals(invalid), "invalid size inert and original snapshot preserved");
            tile.func_145839_a(saved);
            NavigationArmChecks.snapshot(tile);
            // For base 2000: at Y 64 the first term is 0.5 and the second zero, giving 1000; from
            // Y 128 the first is 1 and the second at most 1, capping the radius at double the
            // base. With scale 1.5 at Y 96 it is 0.75 plus 0.5 times 0.5, exactly 2000.
            for (int y : new int[]{64, 96, 128, 200}) {
                need(NavigationRange.radius(id.equals("standalone_dish") ? 2000 : 500, y, tile.observerScale())
                                == Math.round((id.equals("standalone_dish") ? 2000 : 500)
                                        * (Math.min(1.0, y / 128.0) + Math.min(1.0, tile.observerScale() - 1.0)
                                                * Math.max(0.0, Math.min(1.0, (y - 64) / 64.0)))),
                        "range endpoints and size cap");
            }
            for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) for (int z = 0; z < width; z++) {
                BlockPos at = tile.cell(x, y, z);
                // Layer y must sit above the root when upright and below it when inverted, and
                // each non-root cell must now hold a part tile.
                need(at.func_177956_o() == root.func_177956_o() + (inverted ? -y : y), "reservation vertical coordinates");
                need(world.func_175625_s(at) instanceof TileEntityConstructorPart || at.equals(root), "whole footprint reserved");
            }
            // The reach check runs only at the largest width, where the far corner is furthest
            // from the core.
            if (width == ObserverScale.maximumWidth(id)) {
                EntityPlayer actor = world.field_73010_i.get(0); Vec3d before = actor.func_174791_d();
                BlockPos far = tile.cell(width - 1, height - 1, width - 1);
                try {
                    // The player stands just above the opposite corner cell, beyond the core's
                    // distance limit of 64 but beside an owned part.
                    actor.func_70107_b(far.func_177958_n() + .5, far.func_177956_o() + 1, far.func_177952_p() + .5);
                    need(actor.func_174818_b(root) > 64, "far member is beyond original core reach");
                    need(MovingDeviceConfiguration.nearOwnedPart(actor, tile)
                                    && ConfigurationAccess.canKeepDialogOpen(actor, world, root),
                            "dialog authorized beside actual distant owned reservation");
                    // Moving 40 blocks further along X and Z takes the player away from the whole
                    // footprint, so both access checks must refuse.
                    actor.func_70107_b(far.func_177958_n() + 40, far.func_177956_o() + 1, far.func_177952_p() + 40);
                    need(!MovingDeviceConfiguration.nearOwnedPart(actor, tile)
                                    && !ConfigurationAccess.canKeepDialogOpen(actor, world, root),
                            "remote actor outside entire footprint refused");
                } finally {
                    // Position is restored even when an assertion fails, so later formations start
                    // from the same player state.
                    actor.func_70107_b(before.field_72450_a, before.field_72448_b, before.field_72449_c);
                }
            }
            // The live radius uses the core's Y of 90, where the formula's first term is 90/128
            // and the height factor 26/64.
            int radius = NavigationSources.radius(tile);
            need(radius == NavigationRange.radius(id.equals("standalone_dish") ? 2000 : 500, 90.0,
                    tile.observerScale()), "height-dependent live radius");
            // After dismantling, frame cells must hold the member block again and other cells must
            // be air.
            tile.dismantle();
            for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) for (int z = 0; z < width; z++) {
                BlockPos at = tile.cell(x, y, z);
                if (!at.equals(root)) need(world.func_180495_p(at).func_177230_c()
                        == (tile.frame(x, y, z) ? matter : Blocks.field_150350_a), "exact frame restored");
            }
            // Cells are cleared so the next formation, possibly in another facing, starts on empty
            // space.
            for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) for (int z = 0; z < width; z++) {
                BlockPos at = tile.cell(x, y, z);
                if (!at.equals(root)) world.func_175698_g(at);
            }
            world.func_175698_g(root);
            }
            }
            }
        }
        BlockPos root = new BlockPos(166, 90, 166);
        BlockConstructorCore block = (BlockConstructorCore)Block.func_149684_b("evmevel:standalone_antenna_core");
        world.func_180501_a(root, block.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, EnumFacing.NORTH), 2);
        TileEntityConstructor tile = (TileEntityConstructor)world.func_175625_s(root);
        // A 3 by 5 by 3 antenna frame is not proportional; it is placed without facing rotation,
        // along positive axes from the root, and must not assemble.
        CoreLayout wrong = new CoreLayout(3, 5, 3, EnumFacing.NORTH.func_176745_a(),0,0);
        Block matter = Block.func_149684_b("evmevel:programmable_block");
        for (int x=0;x<3;x++)for(int y=0;y<5;y++)for(int z=0;z<3;z++)if(wrong.frame(x,y,z)&&(x!=0||y!=0||z!=0))
            world.func_180501_a(root.func_177982_a(x,y,z),matter.func_176223_P(),2);
        need(!tile.assemble(),"nonproportional Array refused");
        for (int x=0;x<3;x++)for(int y=0;y<5;y++)for(int z=0;z<3;z++)if(x!=0||y!=0||z!=0)world.func_175698_g(root.func_177982_a(x,y,z));
        world.func_175698_g(root);
        // For each retired core ID the alias must differ, and block-state strings, inventory item
        // tags and state tags must move to the new ID.
        for (String old : new String[]{"survey_dish", "sentinel_array"}) {
            String name = "evmevel:" + old + "_core", replacement = RenamedBlocks.canonical(name);
            need(!name.equals(replacement), "retired ID alias");
            need(LegacyBlockStates.decode(name + "[facing=north,formed=true]").func_177230_c()
                    == Block.func_149684_b(replacement), "previous block-state codec remap");
            NBTTagCompound item = new NBTTagCompound(); item.func_74778_a("id", name); item.func_74774_a("Count", (byte)1);
            RenamedBlocks.migrateItems(item); need(item.func_74779_i("id").equals(replacement), "old inventory item migration");
            NBTTagCompound state = new NBTTagCompound(); state.func_74778_a("Name", name);
            // stateTag must return a migrated tag while the passed-in tag keeps its old name.
            need(RenamedBlocks.stateTag(state).func_74779_i("Name").equals(replacement) && state.func_74779_i("Name").equals(name),
                    "snapshot migration retains original data");
        }
        System.out.println("[evmevel] navigation-observers PASS formations=72 proportional widths through max upright/inverted all facings saved/yaw snapshots distant owned-part access exact teardown chipless oldIDs/items/states");
    }

    private NavigationObserverChecks() {}
}
