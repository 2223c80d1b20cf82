package com.evmevel.blocks;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.property.IUnlistedProperty;

public final class WallChunkState {
    /**
     * isValid rejects null, so a null state is never a valid value.
     */
    public static final IUnlistedProperty<WallChunkState> PROPERTY =
        new IUnlistedProperty<WallChunkState>() {
            @Override public String getName() { return "wall_chunk_mesh"; }
            @Override public boolean isValid(WallChunkState value) { return value != null; }
            @Override public Class<WallChunkState> getType() {
                return WallChunkState.class;
            }
            @Override public String valueToString(WallChunkState value) {
                return "wall chunk mesh";
            }
        };

    public final EnumFacing facing;
    public final int depth, meta;
    public final long revision;
    /** Prepared mesh, kept typed as Object. */
    public final Object mesh;
    /** Optional translucent mesh; null when built with the four-argument constructor. */
    public final Object translucent;
    /** Creation time of this state, used by {@link #recent()}. */
    public final long preparedNanos = System.nanoTime();
    /**
     * True within one second of creation. A lit view has its own preparedNanos, since the field
     * initializer runs in every constructor.
     */
    public boolean recent() {
        return System.nanoTime() - preparedNanos < 1_000_000_000L;
    }
    /** Opaque source object carried along with the mesh. */
    public final Object source;
    /** Light value of this view; -1 for a state that was not made by {@link #lit(int)}. */
    public final int light;

    public WallChunkState(IBlockState state, long revision, Object mesh,
            Object source) {
        this(state, revision, mesh, null, source);
    }

    public WallChunkState(IBlockState state, long revision, Object mesh,
            Object pass, Object source) {
        // The state must carry FACING and DEPTH; reading a missing property throws.
        facing = state.func_177229_b(BlockProgrammableWall.FACING);
        depth = state.func_177229_b(BlockProgrammableWall.DEPTH);
        meta = state.func_177230_c().func_176201_c(state);
        this.revision = revision; this.mesh = mesh; this.translucent = pass;
        this.source = source;
        light = -1;
        prepared = this;
    }

    // The state this one was prepared from; itself unless made by lit().
    // Light views forward emitted() to it, while uploaded stays per instance.
    private final WallChunkState prepared;
    /**
     * Volatile so an emission marked on one thread is seen by another thread reading settled().
     */
    private volatile boolean emitted;
    private boolean uploaded;

    /**
     * Copies every field of the prepared state; only light differs.
     */
    private WallChunkState(WallChunkState prepared, int light) {
        facing = prepared.facing; depth = prepared.depth; meta = prepared.meta;
        revision = prepared.revision; mesh = prepared.mesh;
        translucent = prepared.translucent; source = prepared.source;
        this.light = light; this.prepared = prepared;
    }

    /** Returns a view of the prepared state carrying the given light value. */
    public WallChunkState lit(int light) { return new WallChunkState(prepared, light); }
    /** Reads the combined light at the given position. */
    public static int buildLight(net.minecraft.world.IBlockAccess view,
            net.minecraft.util.math.BlockPos pos) { return view.func_175626_b(pos, 0); }

    /**
     * Revision, mesh and light are ignored; states match on facing, depth and metadata alone.
     */
    public boolean matches(IBlockState state) {
        return state.func_177229_b(BlockProgrammableWall.FACING) == facing
            && state.func_177229_b(BlockProgrammableWall.DEPTH) == depth
            && state.func_177230_c().func_176201_c(state) == meta;
    }

    public void emitted() {
        // Light views report emission on the state they were prepared from.
        if (prepared != this) { prepared.emitted(); return; }
        emitted = true;
    }
    /**
     * Not forwarded: each view records its own upload.
     */
    public void uploaded() { uploaded = true; }
    /** True once this state has been both uploaded and emitted. */
    public boolean settled() { return uploaded && prepared.emitted; }
}
