/*
 * Block entity for one Track piece, holding its style, appearance key, group leader, member list,
 * completion flag and error. NativeTrackRuntime fills these through installTrack after it groups
 * neighbouring tracks. requestRebuild marks the entity pending and schedules a check for the next
 * tick. installTrack clears pending and schedules the next check 40 ticks later. Positions are
 * saved as offsets from this block, the same data reaches clients in the update tag, and the
 * client model reads it through the VISUAL property.
 */
package com.evmevel.neoforge.gear.track;

import com.evmevel.gear.track.core.TrackTopology;
import com.evmevel.gear.track.core.TrackVisualState;
import com.evmevel.neoforge.gear.NativeGearBlock;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.persistence.LegacyBlockPosition;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

public final class NativeTrackEntity extends NativeGearEntity {
    /**
     * Model property that carries the Visual record built in getModelData to the client renderer.
     */
    public static final ModelProperty<Visual> VISUAL = new ModelProperty<>();

    /**
     * Index into TrackTopology.Style.values(); trackStyle and loadAdditional keep it within 0..2.
     */
    private int style;
    /**
     * Appearance key; 16 is also what rebuild installs for an invalid group and what loading uses
     * when no Appearance tag exists.
     */
    private int key = 16;
    /**
     * Starts true so a new entity is grouped on its first eligible server tick.
     */
    private boolean pending = true;
    private boolean complete;
    /**
     * Game time at or after which NativeTrackRuntime.tick may rebuild this track.
     */
    private long nextCheck;
    private BlockPos leader;
    /**
     * Only the leader receives a non-empty list from rebuild; other members keep an empty one.
     */
    private List<BlockPos> trackMembers = List.of();
    private String trackError = "";

    public NativeTrackEntity(BlockEntityType<NativeGearEntity> type, BlockPos position, BlockState state) {
        super(type, position, state);
        // The cast assumes the state's block is a NativeTrackBlock, which supplies the initial
        // style.
        style = ((NativeTrackBlock) state.getBlock()).defaultStyle();
    }

    public TrackTopology.Style style() {
        // Relies on style staying in the enum's index range, which the setters and loader check.
        return TrackTopology.Style.values()[style];
    }

    public TrackVisualState appearance() {
        // Recreates the visual state from the stored key on every call.
        return TrackVisualState.strict(key);
    }

    public List<BlockPos> trackMembers() {
        return trackMembers;
    }

    public BlockPos trackLeader() {
        return leader;
    }

    public boolean complete() {
        return complete;
    }

    public boolean trackPending() {
        return pending;
    }

    public long nextCheck() {
        return nextCheck;
    }

    /**
     * Server-only style change; an unchanged value does nothing, while a new one requests a
     * rebuild, marks the entity dirty and pushes a client update so the model is redrawn.
     */
    public void trackStyle(int value) {
        if (value < 0 || value > 2) {
            throw new IllegalArgumentException("Unknown Track style");
        }

        if (level == null || level.isClientSide) {
            throw new IllegalStateException("Track style authority");
        }

        if (style != value) {
            style = value;
            requestRebuild();
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public String error() {
        // A non-empty error on a separate controller takes precedence; otherwise this track's own
        // error is reported.
        NativeGearEntity root = controllerEntity();
        return root == null || root == this || root.error().isEmpty() ? trackError : root.error();
    }

    @Override
    public void requestRebuild() {
        super.requestRebuild();
        pending = true;
        // Schedules the recheck for the next tick; with no level, 0 lets the first tick run
        // immediately.
        nextCheck = level == null ? 0L : level.getGameTime() + 1L;
    }

    public void installTrack(int appearanceKey, BlockPos trackLeader, List<BlockPos> members, boolean complete,
            String error) {
        // Validates the key before anything is changed
        TrackVisualState.strict(appearanceKey);
        // Computed before the fields are overwritten so it compares against the old values; member
        // lists are compared in order.
        var changed = key != appearanceKey || !Objects.equals(leader, trackLeader)
                || this.complete != complete || !trackError.equals(error)
                || !trackMembers.equals(members);
        key = appearanceKey;
        leader = trackLeader;
        // List.copyOf stores an unmodifiable list, so the caller's list cannot be modified through
        // this entity.
        trackMembers = List.copyOf(members);
        this.complete = complete;
        trackError = error;
        // Pending is cleared and the next check set even when nothing changed, so the leader
        // rechecks its group every 40 ticks; level must be non-null here.
        pending = false;
        nextCheck = level.getGameTime() + 40L;
        // Saving, model refresh and client sync happen only when some field really changed.
        if (changed) {
            setChanged();
            requestModelDataUpdate();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public ModelData getModelData() {
        // Visible is true only while no controller entity exists; facing is the 2D data value of
        // FACING.
        return ModelData.builder()
                .with(VISUAL, new Visual(style,
                        getBlockState().getValue(NativeGearBlock.FACING).get2DDataValue(),
                        key, controllerEntity() == null))
                .build();
    }

    private static long packed(BlockPos position) {
        return LegacyBlockPosition.pack(position.getX(), position.getY(), position.getZ());
    }

    private static BlockPos unpack(long packed) {
        return new BlockPos(LegacyBlockPosition.x(packed), LegacyBlockPosition.y(packed),
                LegacyBlockPosition.z(packed));
    }

    /**
     * Positions are stored relative to this block, e.g. a leader at worldPosition plus (1,0,-2) is
     * saved as pack(1,0,-2); the leader key is removed when null so an older value in the tag does
     * not survive.
     */
    private void writeTrack(CompoundTag tag) {
        tag.putInt("TrackStyle", style);
        var appearance = new CompoundTag();
        appearance.putInt("Key", key);
        tag.put("Appearance", appearance);
        tag.putBoolean("TrackComplete", complete);
        tag.putString("TrackError", trackError);
        if (leader != null) {
            tag.putLong("TrackLeaderOffset", packed(leader.subtract(worldPosition)));
        } else {
            tag.remove("TrackLeaderOffset");
        }
        var members = new ListTag();
        for (var member : trackMembers) {
            members.add(LongTag.valueOf(packed(member.subtract(worldPosition))));
        }
        tag.put("TrackMembers", members);
    }

    @Override
    protected void validateFamily(CompoundTag tag) {
        // Each key is optional, but when present it must have the expected tag type and range; the
        // byte flag must be 0 or 1 and the error at most 256 characters.
        if (tag.contains("TrackComplete") && (!tag.contains("TrackComplete", Tag.TAG_BYTE)
                || tag.getByte("TrackComplete") < 0 || tag.getByte("TrackComplete") > 1)) {
            throw new IllegalArgumentException("Malformed Track complete flag");
        }
        if (tag.contains("TrackError") && (!tag.contains("TrackError", Tag.TAG_STRING)
                || tag.getString("TrackError").length() > 256)) {
            throw new IllegalArgumentException("Malformed Track error");
        }
        if (tag.contains("TrackStyle") && (!tag.contains("TrackStyle", Tag.TAG_INT)
                || tag.getInt("TrackStyle") < 0 || tag.getInt("TrackStyle") > 2)) {
            throw new IllegalArgumentException("Unknown Track style");
        }
        if (tag.contains("Appearance") && !tag.contains("Appearance", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Malformed Track appearance");
        }
        if (tag.contains("Appearance")) {
            var appearance = tag.getCompound("Appearance");
            if (!appearance.contains("Key", Tag.TAG_INT)) {
                throw new IllegalArgumentException("Malformed Track key");
            }

            // The key is checked strictly only for tags carrying NativeGearSchema; otherwise
            // loadAdditional converts it through the legacy path.
            if (tag.contains("NativeGearSchema")) {
                TrackVisualState.strict(appearance.getInt("Key"));
            }
        }
        if (tag.contains("TrackLeaderOffset") && !tag.contains("TrackLeaderOffset", Tag.TAG_LONG)) {
            throw new IllegalArgumentException("Malformed Track leader");
        }
        if (tag.contains("TrackMembers") && !tag.contains("TrackMembers", Tag.TAG_LIST)) {
            throw new IllegalArgumentException("Malformed Track members");
        }
        if (tag.contains("TrackMembers")) {
            var members = (ListTag) tag.get("TrackMembers");
            // The 64-entry bound matches rebuild's group limit; an empty ListTag is exempt from
            // the type check because its element type is not fixed.
            if (members.size() > 64
                    || !members.isEmpty() && members.getElementType() != Tag.TAG_LONG) {
                throw new IllegalArgumentException("Track member bound/type");
            }
        }
    }

    @Override
    public void placed(Direction facing, CompoundTag item) {
        // Validation runs before super.placed, so a malformed item tag throws before anything is
        // applied.
        if (item != null) {
            validateFamily(item);
        }
        super.placed(facing, item);
        if (item != null && item.contains("TrackStyle")) {
            // Goes through trackStyle, so it requires the server side and triggers a rebuild.
            trackStyle(item.getInt("TrackStyle"));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Inert entities save no track data.
        if (!inert()) {
            writeTrack(tag);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (inert()) {
            return;
        }
        // A missing TrackStyle falls back to the block's default style.
        style = tag.contains("TrackStyle", Tag.TAG_INT)
                ? tag.getInt("TrackStyle")
                : ((NativeTrackBlock) getBlockState().getBlock()).defaultStyle();
        if (style < 0 || style > 2) {
            throw new IllegalArgumentException("Unknown Track style");
        }
        // Stored keys go through the legacy conversion; a missing Appearance gives 16.
        key = tag.contains("Appearance", Tag.TAG_COMPOUND)
                ? TrackVisualState.legacy(tag.getCompound("Appearance").getInt("Key")).key()
                : 16;
        leader = tag.contains("TrackLeaderOffset", Tag.TAG_LONG)
                ? worldPosition.offset(unpack(tag.getLong("TrackLeaderOffset"))) : null;
        // Grouping is not restored from the tag: members and completion are reset and nextCheck is
        // set to 0, so the server regroups on the next tick.
        trackMembers = List.of();
        complete = false;
        pending = true;
        nextCheck = 0L;
        // On the client the saved error is kept for display and the model refreshed; the redraw is
        // sent only when this object is the entity actually in the level.
        if (level != null && level.isClientSide) {
            trackError = tag.getString("TrackError");
            requestModelDataUpdate();
            if (level.getBlockEntity(worldPosition) == this) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        var tag = super.getUpdateTag(registries);
        // Unlike saveAdditional, writes track data without the inert check.
        writeTrack(tag);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Snapshot the model needs: style index, 2D facing, appearance key, and whether the track is
     * rendered.
     */
    public record Visual(int style, int facing, int key, boolean visible) {
    }
}
