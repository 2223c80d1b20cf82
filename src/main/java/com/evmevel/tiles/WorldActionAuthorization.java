/*
 * Records, per server dimension, which player UUID authorized each supported tile, and checks that
 * record before actions run. A grant stores a Receipt (actor, random nonce, tile class name) in
 * saved data keyed by packed block position, and binds the same nonce to the live tile in BOUND;
 * actorId answers only when both agree. A chunk save writes each tile's nonce into the chunk's
 * NBT. A chunk load parks that nonce in PENDING until a scheduled task rebinds it, if the saved
 * receipt still matches.
 */
package com.evmevel.tiles;

import com.mojang.authlib.GameProfile;
import com.evmevel.copier.CopyControllerTile;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.vehicle.VehicleStructure;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.WorldSavedData;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.world.ChunkDataEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Server-owned, chunk-local record of the live player who authorized gameplay actions. */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class WorldActionAuthorization {

    /**
     * Maps each live tile to the nonce of its current receipt. Weak keys let tiles that are no
     * longer referenced drop out without an explicit revoke.
     */
    private static final Map<TileEntity, UUID> BOUND =
            Collections.synchronizedMap(new WeakHashMap<TileEntity, UUID>());

    /**
     * Holds nonces read from chunk NBT that are not yet confirmed against the saved receipt.
     * Saving still writes them, so a chunk saved again before confirmation keeps its proof.
     */
    private static final Map<TileEntity, UUID> PENDING =
            Collections.synchronizedMap(new WeakHashMap<TileEntity, UUID>());

    /**
     * Holds tiles reported through unloaded. Membership makes actorId return null, and it lets
     * reading drop the in-memory bindings without deleting the stored receipt.
     */
    private static final Set<TileEntity> UNLOADED = Collections
            .synchronizedSet(Collections.newSetFromMap(new WeakHashMap<TileEntity, Boolean>()));

    private WorldActionAuthorization() {}

    /**
     * For a tile marked unloaded, only its in-memory nonces are forgotten, so a later chunk load
     * can rebind it from the saved receipt. Any other tile is revoked, which also deletes a
     * matching stored receipt.
     */
    public static void reading(TileEntity te) {
        if (UNLOADED.remove(te)) {
            BOUND.remove(te);
            PENDING.remove(te);
        } else
            revoke(te);
    }

    /**
     * Only these tile classes can receive grants or have proofs saved and loaded. A
     * TileEntityWaypoint is excluded even though it passes the TileEntityAutopilot test.
     */
    public static boolean supported(TileEntity te) {
        return te instanceof TileEntityRampController ||
                te instanceof TileEntityPilotSeat ||
                (te instanceof TileEntityAutopilot &&
                        !(te instanceof TileEntityWaypoint)) ||
                te instanceof GearTileEntity ||
                te instanceof TileEntityTurntableController ||
                te instanceof CopyControllerTile;
    }

    /**
     * The unloaded mark stays until the task scheduled through DeferredTileLoad removes it, so
     * actorId keeps returning null for the tile until then.
     */
    public static void resumed(TileEntity te) {
        if (UNLOADED.contains(te))
            DeferredTileLoad.schedulePriority(te, () -> UNLOADED.remove(te));
    }

    /**
     * Gives false for a null tile and for any tile not attached to a non-remote WorldServer.
     */
    private static boolean server(TileEntity te) {
        return te != null && te.func_145831_w() instanceof WorldServer &&
                !te.func_145831_w().field_72995_K;
    }

    private static String type(TileEntity te) {
        return te.getClass().getName();
    }

    /**
     * The storage name includes the dimension id. The Data is created and registered on first use,
     * so later lookups in the same per-world storage return the same instance.
     */
    private static Data data(World world) {
        String name = "evmevel_action_authorization_" + world.field_73011_w.getDimension();
        Data result = (Data) world.getPerWorldStorage().func_75742_a(Data.class, name);
        if (result == null) {
            result = new Data(name);
            world.getPerWorldStorage().func_75745_a(name, result);
        }
        return result;
    }

    /**
     * Only a server player in the tile's own world who is alive and not spectating is granted. Any
     * other caller is ignored without an error.
     */
    public static void authorize(TileEntity te, EntityPlayer player) {
        if (player instanceof EntityPlayerMP && server(te) &&
                player.field_70170_p == te.func_145831_w() &&
                !player.field_70128_L &&
                !player.func_175149_v())
            grant(te, player.func_110124_au());
    }

    /**
     * Rejects a tile that is invalid or is no longer the tile the world holds at its position.
     * Each grant gets a fresh random nonce, so a receipt left by an earlier tile at the same
     * position cannot match the new binding. Both the saved data and the tile are marked dirty, so
     * the receipt and the chunk proof both get persisted.
     */
    public static void grant(TileEntity te, UUID actor) {
        if (!server(te) || !supported(te) || actor == null ||
                te.func_145837_r() ||
                te.func_145831_w().func_175625_s(te.func_174877_v()) != te)
            return;
        Receipt receipt = new Receipt(actor, UUID.randomUUID(), type(te));
        Data store = data(te.func_145831_w());
        store.rows.put(te.func_174877_v().func_177986_g(), receipt);
        BOUND.put(te, receipt.nonce);
        store.func_76185_a();
        te.func_70296_d();
    }

    /**
     * Each structure cell is offset from origin and granted in turn. Cells without a supported,
     * current tile are dropped by grant's own checks.
     */
    public static void installed(WorldServer world, VehicleStructure structure,
            BlockPos origin, UUID actor) {
        if (actor == null)
            return;
        for (VehicleStructure.Cell cell : structure.cells)
            grant(world.func_175625_s(origin.func_177971_a(cell.pos)), actor);
    }

    /**
     * Returns the actor only when the tile is loaded, valid and current at its position, and the
     * saved receipt has the same class name and the same nonce bound to this tile. For example, a
     * tile still in PENDING has no BOUND entry, so it gets null until its load task confirms the
     * receipt.
     */
    public static UUID actorId(TileEntity te) {
        if (UNLOADED.contains(te) || !server(te) || te.func_145837_r() ||
                !te.func_145831_w().func_175667_e(te.func_174877_v()) ||
                te.func_145831_w().func_175625_s(te.func_174877_v()) != te)
            return null;
        Receipt receipt = data(te.func_145831_w())
                .rows.get(te.func_174877_v().func_177986_g());
        return receipt != null &&
                receipt.type.equals(type(te)) &&
                receipt.nonce.equals(BOUND.get(te)) ? receipt.actor : null;
    }

    public static boolean awaitingLoad(TileEntity te) {
        return PENDING.containsKey(te);
    }

    /**
     * The stored UUID resolves to a player only if that player is in the tile's world, alive, not
     * spectating and has an open network channel; otherwise the result is null.
     */
    public static EntityPlayerMP onlineActor(TileEntity te) {
        UUID id = actorId(te);
        EntityPlayer player = id == null ? null :
                te.func_145831_w().func_152378_a(id);
        return player instanceof EntityPlayerMP &&
                player.field_70170_p == te.func_145831_w() &&
                !player.field_70128_L &&
                !player.func_175149_v() &&
                ((EntityPlayerMP) player).field_71135_a != null &&
                ((EntityPlayerMP) player).field_71135_a.field_147371_a
                        .func_150724_d() ?
                (EntityPlayerMP) player : null;
    }

    /**
     * Lets callers tell an authorization whose player is offline, or still being confirmed after a
     * load, apart from having no authorization at all.
     */
    public static final class AwaitingPlayer
            extends IllegalArgumentException {
        AwaitingPlayer() {
            super("Waiting for the owner to return");
        }
    }

    public static EntityPlayerMP actor(TileEntity te) {
        EntityPlayerMP player = onlineActor(te);
        if (player != null)
            return player;
        if (awaitingLoad(te) || actorId(te) != null)
            throw new AwaitingPlayer();
        throw new IllegalArgumentException("Use Configurizer to authorize");
    }

    /**
     * Unlike actor, this does not need the player online. It builds a FakePlayer carrying the
     * stored UUID for permission checks. The cast holds because actorId is non-null only on a
     * WorldServer.
     */
    public static EntityPlayerMP permissionActor(TileEntity te) {
        UUID id = actorId(te);
        if (id == null)
            throw new IllegalArgumentException("Reconfigure to authorize automation");
        return FakePlayerFactory.get((WorldServer) te.func_145831_w(),
                new GameProfile(id, "Automation"));
    }

    /**
     * Uses the bound nonce, or else the pending one. The stored receipt is deleted only when its
     * nonce matches, so revoking a stale tile cannot erase a newer grant at the same position.
     */
    public static void revoke(TileEntity te) {
        UNLOADED.remove(te);
        UUID nonce = BOUND.remove(te);
        UUID pending = PENDING.remove(te);
        if (nonce == null)
            nonce = pending;
        if (nonce == null || !server(te))
            return;
        Data store = data(te.func_145831_w());
        Receipt receipt = store.rows.get(te.func_174877_v().func_177986_g());
        if (receipt != null && receipt.nonce.equals(nonce)) {
            store.rows.remove(te.func_174877_v().func_177986_g());
            store.func_76185_a();
        }
    }

    public static void unloaded(TileEntity te) {
        UNLOADED.add(te);
    }

    /**
     * Drops every in-memory entry for tiles of the unloading world. Receipts in the world's saved
     * data stay untouched.
     */
    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        synchronized (BOUND) {
            BOUND.keySet().removeIf(t -> t.func_145831_w() == event.getWorld());
            PENDING.keySet().removeIf(t -> t.func_145831_w() == event.getWorld());
            UNLOADED.removeIf(t -> t.func_145831_w() == event.getWorld());
        }
    }

    /**
     * Writes one row per supported, valid tile in the chunk that has a bound or pending nonce.
     * Only position, class name and nonce go into the chunk, never the actor, so the chunk data
     * alone names no player.
     */
    @SubscribeEvent
    public static void saving(ChunkDataEvent.Save event) {
        if (event.getWorld().field_72995_K)
            return;
        NBTTagList proofs = new NBTTagList();
        for (TileEntity te : event.getChunk().func_177434_r().values()) {
            UUID nonce = BOUND.get(te);
            if (nonce == null)
                nonce = PENDING.get(te);
            if (nonce == null || !supported(te) || te.func_145837_r())
                continue;
            NBTTagCompound row = new NBTTagCompound();
            row.func_74772_a("Position", te.func_174877_v().func_177986_g());
            row.func_74778_a("Type", type(te));
            row.func_186854_a("Nonce", nonce);
            proofs.func_74742_a(row);
        }
        event.getData().func_74782_a("VandorActionProofs", proofs);
    }

    /**
     * Rows are skipped when no tile of the same class sits at the position or the nonce is absent.
     * Tag type 10 reads the list as compounds.
     */
    @SubscribeEvent
    public static void loaded(ChunkDataEvent.Load event) {
        if (event.getWorld().field_72995_K)
            return;
        NBTTagList proofs = event.getData()
                .func_150295_c("VandorActionProofs", 10);
        for (int i = 0; i < proofs.func_74745_c(); i++) {
            NBTTagCompound row = proofs.func_150305_b(i);
            TileEntity te = event.getChunk().func_177434_r()
                    .get(BlockPos.func_177969_a(row.func_74763_f("Position")));
            if (te == null || !supported(te) ||
                    !row.func_186855_b("Nonce") ||
                    !row.func_74779_i("Type").equals(type(te)))
                continue;
            UUID expected = row.func_186857_a("Nonce");
            UNLOADED.remove(te);
            BOUND.remove(te);
            PENDING.put(te, expected);
            // Binds only if PENDING still holds this exact nonce, since a revoke or a newer load
            // in between removes or replaces it. The saved receipt at the position must also still
            // carry the same type and nonce.
            DeferredTileLoad.schedulePriority(te, () -> {
                if (!expected.equals(PENDING.remove(te)))
                    return;
                Receipt receipt = data(te.func_145831_w())
                        .rows.get(te.func_174877_v().func_177986_g());
                if (receipt != null &&
                        receipt.type.equals(type(te)) &&
                        expected.equals(receipt.nonce))
                    BOUND.put(te, expected);
            });
        }
    }

    private static final class Receipt {
        final UUID actor;
        final UUID nonce;
        final String type;
        Receipt(UUID actor, UUID nonce, String type) {
            this.actor = actor;
            this.nonce = nonce;
            this.type = type;
        }
    }

    /**
     * Maps packed block positions to receipts for one dimension. This map is the authoritative
     * half of the nonce pair.
     */
    public static final class Data extends WorldSavedData {
        private final Map<Long, Receipt> rows = new HashMap<Long, Receipt>();
        public Data(String name) {
            super(name);
        }
        @Override
        public void func_76184_a(NBTTagCompound tag) {
            rows.clear();
            NBTTagList list = tag.func_150295_c("Receipts", 10);
            for (int i = 0; i < list.func_74745_c(); i++) {
                NBTTagCompound row = list.func_150305_b(i);
                if (row.func_186855_b("Actor") && row.func_186855_b("Nonce")) {
                rows.put(row.func_74763_f("Position"),
                        new Receipt(row.func_186857_a("Actor"),
                                row.func_186857_a("Nonce"),
                                row.func_74779_i("Type")));
                }
            }
        }
        @Override
        public NBTTagCompound func_189551_b(NBTTagCompound tag) {
            NBTTagList list = new NBTTagList();
            for (Map.Entry<Long, Receipt> row : rows.entrySet()) {
                NBTTagCompound sub = new NBTTagCompound();
                sub.func_74772_a("Position", row.getKey());
                sub.func_186854_a("Actor", row.getValue().actor);
                sub.func_186854_a("Nonce",
                        row.getValue().nonce);
                sub.func_74778_a("Type", row.getValue().type);
                list.func_74742_a(sub);
            }
            tag.func_74782_a("Receipts", list);
            return tag;
        }
    }
}
