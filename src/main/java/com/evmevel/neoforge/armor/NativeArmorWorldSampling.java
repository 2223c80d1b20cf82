/*
 * Runs a server-checked handshake that copies a texture name from a block face onto held
 * programmable armor. A sneaking right-click with armor cancels the normal interaction, stores a
 * per-player Ticket that snapshots the block state, owner entity, hand, stacks and expected
 * sprite, and sends a Request to the client. The client answers with a Result carrying a sprite
 * name, and complete re-checks the ticket against the current world and inventory before writing
 * the sprite into the armor. Tickets live in a static map keyed by player UUID; they are replaced
 * by each new click and removed on completion, logout or expiry. For renderer-artwork blocks,
 * verifiedMaterial derives the sprite from server-side settings, and the client's answer must
 * match it.
 */
package com.evmevel.neoforge.armor;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.NativeStairGeometry;
import com.evmevel.neoforge.NativeTriggerBlockEntity;
import com.evmevel.neoforge.ProgrammableBlock;
import com.evmevel.neoforge.ProgrammableBlockEntity;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.door.NativeDoorLifecycle;
import com.evmevel.neoforge.door.NativeDoorSettings;
import com.evmevel.neoforge.door.NativeLargeDoorBlock;
import com.evmevel.neoforge.door.NativeLargeDoorLifecycle;
import com.evmevel.neoforge.door.NativeProgrammableDoorBlock;
import com.evmevel.neoforge.door.NativeProgrammableDoorEntity;
import com.evmevel.neoforge.light.NativeLightArtwork;
import com.evmevel.neoforge.light.NativeLightBlock;
import com.evmevel.neoforge.light.NativeLightEntity;
import com.evmevel.neoforge.screen.NativeScreenBlock;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.screen.NativeScreenPowerViews;
import com.evmevel.neoforge.screen.NativeScreenRenderPlan;
import com.evmevel.neoforge.shape.NativeDiagonalWallBlock;
import com.evmevel.neoforge.shape.NativeFlatWallBlock;
import com.evmevel.neoforge.shape.NativeProgrammableSlab;
import com.evmevel.neoforge.shape.NativeProgrammableStairs;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.shape.ProgrammableShapeEntity;
import com.evmevel.neoforge.storage.NativeStorageAssets;
import com.evmevel.neoforge.storage.NativeStorageBlock;
import com.evmevel.neoforge.storage.NativeStorageEntity;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorBlock;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorEntity;
import com.evmevel.render.HousingTexturePolicy;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.ui.ProgrammableBlockDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Server-authoritative Shift+face sampling. Blocks and live context are never mutated during sampling. */
@EventBusSubscriber(modid = "evmevel")
public final class NativeArmorWorldSampling {
    /**
     * Bounds both the sprite check in sprite and the Result string codec, so an oversized name
     * fails during decoding before complete runs.
     */
    static final int MAX_SPRITE_LENGTH = 256;
    /**
     * Ticket lifetime in game ticks: begin sets expires to the current game time plus 60.
     */
    private static final int TICKET_TICKS = 60;
    /**
     * Holds at most one pending ticket per player UUID; this is a plain HashMap, and it is changed
     * from event handlers and from work the payload handlers enqueue onto the main thread.
     */
    private static final Map<UUID, Ticket> PENDING = new HashMap<>();
    /**
     * Pre-incremented before each use, so the first id is 1; the counter is shared by all players,
     * so a Result echoing an earlier click's id never matches a newer ticket.
     */
    private static long nextTicket;
    /**
     * Client-side hook that receives each Request; the default does nothing, and the field is
     * volatile so a replacement consumer is seen by the thread that runs the enqueued work.
     */
    static volatile Consumer<Request> receive = request -> {};

    /**
     * High priority lets this cancel the click before normal-priority listeners act on it; the
     * cancel runs on both logical sides, but only the server starts a sample.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void interact(final PlayerInteractEvent.RightClickBlock event) {
        final Player actor = event.getEntity();
        final InteractionHand hand = armorHand(actor, event.getHand());
        if (hand == null || !actor.isShiftKeyDown() || actor.isSpectator()) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        if (actor instanceof ServerPlayer player) {
            // Passes the raw clicked hand because begin resolves the armor hand again and also
            // compares it against the clicked hand.
            final Request request = begin(player, event.getHand(), event.getHitVec());
            if (request != null) PacketDistributor.sendToPlayer(player, request);
        }
    }

    /** Creates a pending sample without changing any world state. */
    static Request begin(final ServerPlayer player, final InteractionHand clicked, final BlockHitResult hit) {
        final ServerLevel level = player.serverLevel();
        final UUID key = player.getUUID();
        // Drops any earlier ticket first, so even a click that fails below invalidates an
        // outstanding sample.
        PENDING.remove(key);
        final InteractionHand hand = armorHand(player, clicked);
        final BlockPos pos = hit.getBlockPos();
        // These failures return silently; only unsupported blocks or unverifiable artwork show the
        // no-sample message.
        if (hand == null || !player.isShiftKeyDown() || !canSample(player, level, pos)) return null;
        final BlockState state = level.getBlockState(pos);
        if (!supported(state)) {
            unavailable(player);
            return null;
        }
        final ItemStack armor = player.getItemInHand(hand);
        // A tool is recorded only when the armor is in the other hand (the configurizer case), so
        // complete can require that the same main-hand stack is still held.
        final ItemStack tool = hand != clicked ? player.getMainHandItem() : ItemStack.EMPTY;
        final BlockEntity tile = sampleOwner(level, state, pos);
        final String verified = verifiedMaterial(state, tile, hit.getDirection());
        // Renderer-artwork blocks need a server-verified sprite; other supported blocks may have
        // none, and then any syntactically valid client sprite is accepted.
        if (usesRendererArtwork(state) && verified == null) {
            unavailable(player);
            return null;
        }
        // The armor is stored both by reference, for an identity check, and as a copy, for a
        // content check, so complete detects a swapped stack as well as one edited in place.
        final Ticket ticket = new Ticket(++nextTicket, level, hit, state, tile, hand, armor,
                armor.copy(), tool, player.getInventory().selected, verified, level.getGameTime() + TICKET_TICKS);
        PENDING.put(key, ticket);
        return new Request(ticket.id, hit);
    }

    /** A main-hand click with the configurizer samples into armor held in the off-hand. */
    private static InteractionHand armorHand(final Player player, final InteractionHand clicked) {
        // Example: configurizer in the main hand, armor in the off-hand and a main-hand click
        // gives OFF_HAND; otherwise the clicked hand itself must hold armor, or the result is
        // null.
        if (clicked == InteractionHand.MAIN_HAND
                && player.getMainHandItem().is(EvmeVelBootstrap.CONFIGURIZER.get())
                && player.getOffhandItem().getItem() instanceof NativeArmorItem) return InteractionHand.OFF_HAND;
        return player.getItemInHand(clicked).getItem() instanceof NativeArmorItem ? clicked : null;
    }

    /**
     * An open container menu other than the player inventory blocks sampling, and the reach check
     * allows one extra block of distance.
     */
    private static boolean canSample(final ServerPlayer player, final ServerLevel level, final BlockPos pos) {
        return player.isAlive() && !player.isSpectator()
                && player.containerMenu == player.inventoryMenu
                && player.serverLevel() == level
                && level.hasChunkAt(pos)
                && level.mayInteract(player, pos)
                && player.canInteractWithBlock(pos, 1.0);
    }

    /** Accepts renderer-artwork blocks and vanilla or programmable model blocks, excluding air and fluids. */
    static boolean supported(final BlockState state) {
        // Because && binds tighter than ||, renderer-artwork blocks pass outright; any other block
        // needs a MODEL render shape, must not be air or liquid, and must be the programmable or
        // trigger block or come from the minecraft namespace.
        return usesRendererArtwork(state) || state.getRenderShape() == RenderShape.MODEL
                && !state.isAir()
                && !state.liquid()
                && (state.is(EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get())
                || state.is(EvmeVelBootstrap.TRIGGER_BLOCK.get())
                || BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("minecraft"));
    }

    /** Validates the current server state and result packet before a stored sprite is replaced. */
    static boolean complete(final ServerPlayer player, final Result result) {
        // A Result whose id does not match leaves the pending ticket untouched, so a stray packet
        // cannot cancel a valid sample.
        final Ticket ticket = PENDING.get(player.getUUID());
        if (ticket == null || ticket.id != result.id) return false;
        // Once the id matches, the ticket is consumed even if a later check fails, so each ticket
        // can succeed at most once.
        PENDING.remove(player.getUUID());
        final ServerLevel level = ticket.level;
        final BlockPos pos = ticket.hit.getBlockPos();
        // State and owner are compared by reference, so any block-state change or replaced block
        // entity rejects the sample; the owner is resolved again because doors sample through
        // their root entity.
        if (level.getGameTime() > ticket.expires
                || !pos.equals(result.pos)
                || ticket.hit.getDirection() != result.face
                || !canSample(player, level, pos)
                || level.getBlockState(pos) != ticket.state
                || sampleOwner(level, ticket.state, pos) != ticket.tile
                || player.getInventory().selected != ticket.selected
                || player.getItemInHand(ticket.hand) != ticket.stack
                || !ItemStack.matches(ticket.stack, ticket.original)
                || (!ticket.tool.isEmpty() && player.getMainHandItem() != ticket.tool)) return false;
        // When a sprite was verified at begin, the client's value must equal it and a fresh
        // verification must still produce it, which catches appearance changes made after the
        // click.
        if (ticket.expectedSprite != null && (!ticket.expectedSprite.equals(result.sprite)
                || !Objects.equals(ticket.expectedSprite,
                        verifiedMaterial(ticket.state, ticket.tile, result.face)))) {
            unavailable(player);
            return false;
        }
        // Every sample, verified or not, must also pass the syntax check in sprite.
        if (sprite(result.sprite) == null) {
            unavailable(player);
            return false;
        }
        NativeArmorItem.applyWorldSample(ticket.stack, result.sprite);
        // The stack is changed first and then pushed to the holder's slot so the client sees the
        // new sprite.
        NativeArmorItem.synchronizeHeld(player, ticket.hand, ticket.stack);
        player.displayClientMessage(Component.translatable("item.evmevel.programmable_armor.sampled", result.sprite), true);
        return true;
    }

    /** Blocks that draw dynamic generated artwork are sampled only after an owner verifies the selected face. */
    static boolean usesRendererArtwork(final BlockState state) {
        // Diagonal walls count only when not glass, and screen blocks only in the SCREEN family;
        // each pattern binding is scoped to its own && clause.
        final var block = state.getBlock();
        return block instanceof NativeProgrammableSlab
                || block instanceof NativeProgrammableStairs
                || block instanceof NativeStorageBlock
                || block instanceof NativeLightBlock
                || block instanceof NativeProgrammableDoorBlock
                || block instanceof NativeLargeDoorBlock
                || block instanceof NativeTrapdoorBlock
                || block instanceof NativeFlatWallBlock
                || block instanceof NativeDiagonalWallBlock diagonal && !diagonal.isGlass()
                || block instanceof NativeScreenBlock screen
                        && screen.family() == ScreenFamily.SCREEN;
    }

    /** Returns the owner whose complete server state still authorizes the displayed face. */
    static BlockEntity sampleOwner(final Level level, final BlockState state, final BlockPos pos) {
        // Programmable doors sample through their root entity; a large door counts only when its
        // root exists and the whole structure is complete, otherwise null fails the owner check in
        // verifiedMaterial.
        if (state.getBlock() instanceof NativeProgrammableDoorBlock) {
            return NativeDoorLifecycle.root(level, pos);
        }
        if (state.getBlock() instanceof NativeLargeDoorBlock) {
            final var root = NativeLargeDoorLifecycle.root(level, pos);
            return root != null && NativeLargeDoorLifecycle.complete(level, root)
                    ? root : null;
        }
        return level.getBlockEntity(pos);
    }

    /** Resolves the texture shown on the given face from server state, or null when it is not unambiguous. */
    static String verifiedMaterial(final BlockState state, final BlockEntity tile, final Direction face) {
        final int choice;
        // Light blocks show the light artwork on their facing side, chosen by whether the light is
        // on with a level above zero, and the housing main texture on every other side.
        if (state.getBlock() instanceof NativeLightBlock
                && tile instanceof NativeLightEntity light && light.available()) {
            final var visual = light.visual();
            choice = visual.facing() == face ? NativeLightArtwork.face(
                    visual.settings().light(), visual.on() && visual.level() > 0) : visual.housing().mainTexture;
        } else if (tile instanceof ProgrammableShapeEntity shape
                && state.getBlock() instanceof NativeProgrammableSlab) {
            // Converts the world face to the block-local face index through the FACING property
            // before looking up the per-face texture.
            final int local = ProgrammableBlock.localTextureFace(face,
                    state.getValue(BlockStateProperties.FACING));
            choice = shape.appearance().textureForFace(local);
        } else if (tile instanceof ProgrammableShapeEntity shape
                && state.getBlock() instanceof NativeProgrammableStairs) {
            final Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            final boolean upper = state.getValue(BlockStateProperties.HALF)
                    == Half.TOP;
            // Stairs first undo their roll, then map the unrolled face to a local index relative
            // to the horizontal facing.
            final Direction unrolled = NativeStairGeometry.unrolledFace(facing, upper, shape.stairState().roll, face);
            final int local = HousingTexturePolicy.stairLocalFace(unrolled.get3DDataValue(), facing.get3DDataValue());
            choice = shape.appearance().textureForFace(local);
        } else if (tile instanceof NativeStorageEntity storage
                && !storage.inert()) {
            final ProgrammableBlockDialog.State settings = storage.visual().appearance();
            final int local = ProgrammableBlock.localTextureFace(face,
                    state.getValue(NativeStorageBlock.FACING));
            // A per-face texture is used only when faces are enabled and that face's entry is
            // non-negative; otherwise the main texture applies.
            final boolean front = settings.facesEnabled && settings.face(local) >= 0;
            choice = ModernFinishCatalog.storedChoice(
                    front ? settings.face(local) : settings.mainTexture);
            final var set = NativeStorageAssets.sets().get(choice);
            // A matching storage asset set returns its asset id directly and skips the catalog
            // lookup at the end; without a set, the choice goes through that lookup instead.
            if (set != null) {
                return (front ? set.front() : set.face(local)).id();
            }
        } else if (tile instanceof NativeProgrammableDoorEntity door
                && !door.placementRecovery()) {
            final NativeDoorSettings doorSettings = door.settings();
            // A negative face texture means the door uses its inventory door artwork.
            choice = doorSettings.faceTexture() < 0
                    ? NativeArmorInventorySources.doorArtwork(doorSettings.door())
                    : doorSettings.faceTexture();
        } else if (state.getBlock() instanceof NativeTrapdoorBlock
                && tile instanceof NativeTrapdoorEntity trapdoor
                && !trapdoor.inert()) {
            choice = trapdoor.settings().choices().texture;
        } else if (tile instanceof NativeWallEntity wall && !wall.isGlass()) {
            choice = wall.settings().mainTexture;
        } else if (state.getBlock() instanceof NativeScreenBlock block
                && block.family() == ScreenFamily.SCREEN
                && tile instanceof NativeScreenEntity screen
                && !screen.inert() && !screen.yoke()) {
            // Screen sides other than the front show the housing texture.
            if (state.getValue(NativeScreenBlock.FACING) != face) {
                choice = screen.screenSettings().housing().mainTexture;
            } else {
                final var visual = NativeScreenPowerViews.prepare(screen, 8);
                final List<NativeScreenRenderPlan.Surface> surfaces =
                        NativeScreenRenderPlan.of(visual, block.screenState(state)).surfaces;
                // The front face is verifiable only when the render plan has exactly one surface
                // with exactly one fragment; anything composite returns null.
                if (surfaces.size() != 1 || surfaces.getFirst().fragments().size() != 1) return null;
                final var fragment = surfaces.getFirst().fragments().getFirst();
                // Precedence: rejects when the mode is not 1, or when the binding is neither ATLAS
                // nor DISPLAY.
                if (fragment.mode() != 1 || fragment.binding() != NativeScreenRenderPlan.Binding.ATLAS
                        && fragment.binding() != NativeScreenRenderPlan.Binding.DISPLAY) return null;
                choice = fragment.material();
            }
        } else if (!state.is(EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get())
                && !state.is(EvmeVelBootstrap.TRIGGER_BLOCK.get())
                || !(tile instanceof ProgrammableBlockEntity cube)) return null;
        else {
            // Trigger blocks take their texture from model settings rather than the base settings.
            final var settings = cube instanceof NativeTriggerBlockEntity trigger
                    ? trigger.modelSettings() : cube.settings();
            final int local = ProgrammableBlock.localTextureFace(face,
                    state.getValue(ProgrammableBlock.FACING));
            choice = settings.facesEnabled && settings.face(local) >= 0
                    ? settings.face(local) : settings.mainTexture;
        }
        // A negative choice means no texture is selected, so nothing is verifiable.
        if (choice < 0) return null;
        final int stored = ModernFinishCatalog.storedChoice(choice);
        // The stored index must fall inside the catalog; an out-of-range index yields null instead
        // of an exception.
        return stored < ModernFinishCatalog.ENTRIES.size()
                ? ModernFinishCatalog.option(stored).texture() : null;
    }

    /**
     * Returns null for null input, more than 256 characters, no colon or a leading colon, any
     * "..", an unparseable location, an empty path, or the path missingno.
     */
    static ResourceLocation sprite(final String value) {
        if (value == null || value.length() > MAX_SPRITE_LENGTH
                || value.indexOf(':') <= 0 || value.contains("..")) return null;
        final ResourceLocation parsed = ResourceLocation.tryParse(value);
        return parsed != null && !parsed.getPath().isEmpty()
                && !parsed.getPath().equals("missingno") ? parsed : null;
    }

    private static void unavailable(final ServerPlayer player) {
        // The true flag shows the message in the action bar rather than in chat.
        player.displayClientMessage(Component.translatable("item.evmevel.programmable_armor.no_sample"), true);
    }

    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        // Discards the ticket so it does not keep level, block entity and stack references alive
        // after logout.
        if (event.getEntity() instanceof ServerPlayer player) PENDING.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void expire(final ServerTickEvent.Post event) {
        // Each ticket uses its own level's time; the strict < here and the > check in complete
        // both keep a ticket valid through the tick at which it expires.
        if (!PENDING.isEmpty()) PENDING.values().removeIf(ticket -> ticket.expires < ticket.level.getGameTime());
    }

    /**
     * Snapshot compared field by field in complete; stack is the live held item and original its
     * copy at click time.
     */
    private record Ticket(long id, ServerLevel level, BlockHitResult hit, BlockState state, BlockEntity tile,
                          InteractionHand hand, ItemStack stack, ItemStack original, ItemStack tool,
                          int selected, String expectedSprite, long expires) {}

    /**
     * Sent to the client only; it carries just the ticket id and hit, nothing about the expected
     * sprite.
     */
    record Request(long id, BlockHitResult hit) implements CustomPacketPayload {
        static final Type<Request> TYPE = new Type<>(idFor("programmable_armor_sample_face"));
        /**
         * The writer and reader must keep the same order: the var-long id first, then the block
         * hit result.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (out, value) -> { out.writeVarLong(value.id); out.writeBlockHitResult(value.hit); },
                input -> new Request(input.readVarLong(), input.readBlockHitResult()));

        @Override
        public Type<Request> type() { return TYPE; }
    }

    /**
     * Sent by the client; pos and face must match the ticket's hit, and the sprite is limited by
     * the codec's length bound.
     */
    record Result(long id, BlockPos pos, Direction face, String sprite) implements CustomPacketPayload {
        static final Type<Result> TYPE = new Type<>(idFor("programmable_armor_sample_result"));
        static final StreamCodec<RegistryFriendlyByteBuf, Result> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, Result::id, BlockPos.STREAM_CODEC, Result::pos,
                Direction.STREAM_CODEC, Result::face,
                ByteBufCodecs.stringUtf8(MAX_SPRITE_LENGTH), Result::sprite, Result::new);

        @Override
        public Type<Result> type() { return TYPE; }
    }

    static void register(final PayloadRegistrar registrar) {
        // Client-bound handler hands each Request to the receive hook on the main thread.
        registrar.playToClient(Request.TYPE, Request.CODEC,
                (Request request, IPayloadContext context) -> context.enqueueWork(() -> receive.accept(request)));
        registrar.playToServer(Result.TYPE, Result.CODEC,
                (Result result, IPayloadContext context) -> context.enqueueWork(() -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) complete(serverPlayer, result);
                }));
    }

    private static ResourceLocation idFor(final String path) {
        // Uses the evmevel namespace, the same as the modid in the subscriber annotation.
        return ResourceLocation.fromNamespaceAndPath("evmevel", path);
    }

    /**
     * Private constructor; the class exposes only static members.
     */
    private NativeArmorWorldSampling() {}
}
