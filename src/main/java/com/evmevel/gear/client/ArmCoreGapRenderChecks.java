/*
 * Renders a captured bare-arm payload's single formed Constructor Core and the arm itself into two
 * separate quad buffers, then returns their vertex positions for a check to compare. emit first
 * validates the payload and finds its one TileEntityConstructor. It pulls the private FastTESR
 * from a fresh TEConstructor by reflection and renders the Core at its own block position. It then
 * renders the arm at the origin and keeps only the socket-mesh vertices at the end of each
 * column's slice. points turns each finished buffer into flat X,Y,Z triplets, and Sample carries
 * both arrays with the rendered progress.
 */
package com.evmevel.gear.client;

import com.evmevel.client.constructors.TEConstructor;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.tiles.TileEntityConstructor;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.client.model.animation.FastTESR;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Captures the emitted Constructor Core and arm socket vertices of a captured bare-arm payload. */
@SideOnly(Side.CLIENT)
public final class ArmCoreGapRenderChecks {
    /**
     * Immutable holder whose constructor stores the given arrays as they are, so the caller shares
     * them with the returned sample.
     */
    public static final class Sample {
        /** World-space emitted Constructor Core vertices (X,Y,Z triplets). */
        public final double[] core;

        /** Emitted socket vertices, the last records of each column (X,Y,Z triplets). */
        public final double[] sockets;

        /** The gear progress sampled while the Core was emitted. */
        public final double phase;

        Sample(double[] core, double[] sockets, double phase) {
            this.core = core;
            this.sockets = sockets;
            this.phase = phase;
        }
    }

    /**
     * Reads each vertex's first three floats, its position, stepping an absolute byte offset by
     * the format's per-vertex byte size; for example, with a 28-byte stride vertex 2's Z is the
     * float at byte 2*28+8 = 64. The buffer must already be finished and use this same format.
     */
    private static double[] points(BufferBuilder buffer) {
        int vertices = buffer.func_178989_h();
        int stride = DefaultVertexFormats.field_176600_a.func_177338_f();
        double[] points = new double[vertices * 3];
        ByteBuffer raw = buffer.func_178966_f();
        for (int vertex = 0; vertex < vertices; vertex++)
            for (int axis = 0; axis < 3; axis++) points[vertex * 3 + axis] =
                    raw.getFloat(vertex * stride + axis * 4);
        return points;
    }

    /** Emits the saved Core through Constructor's renderer and returns it together with the
     * arm's emitted socket vertices. */
    public static Sample emit(GearTileEntity arm) throws Exception {
        // Rejects a missing payload, a materialized one or a landing assembly before anything is
        // rendered.
        if (arm.payload() == null || arm.payload().materialized() || arm.isLandingAssembly())
            throw new IllegalStateException("Complete captured bare-arm payload required");
        TileEntityConstructor machine = null;
        // Scans every saved tile of the payload view; a second constructor throws, so exactly one
        // owner is accepted.
        for (TileEntity tile : arm.payload().view(arm).tiles.values())
            if (tile instanceof TileEntityConstructor) {
                if (machine != null) throw new IllegalStateException("One saved Core owner required");
                machine = (TileEntityConstructor) tile;
            }
        if (machine == null || !machine.formed()) throw new IllegalStateException("Saved formed Core required");
        // The Core renderer comes from TEConstructor's private body field on a new instance, so
        // renaming or retyping that field fails here at run time.
        Field field = TEConstructor.class.getDeclaredField("body");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        FastTESR<TileEntityConstructor> body = (FastTESR<TileEntityConstructor>) field.get(new TEConstructor());
        // Mode 7 is GL quads; the Core is drawn at the machine's own block coordinates with
        // partial tick 1 and destroy stage -1.
        BufferBuilder core = new BufferBuilder(65536);
        core.func_181668_a(7, DefaultVertexFormats.field_176600_a);
        body.renderTileEntityFast(machine, machine.func_174877_v().func_177958_n(),
                machine.func_174877_v().func_177956_o(), machine.func_174877_v().func_177952_p(), 1.0F, -1, 1.0F, core);
        // The buffer must be finished before points reads its vertex count and bytes.
        core.func_178977_d();
        double[] coreRecords = points(core);

        BufferBuilder actual = new BufferBuilder(65536);
        actual.func_181668_a(7, DefaultVertexFormats.field_176600_a);
        // The arm is drawn at the origin with partial tick 1, the same tick later passed to
        // renderedProgress for the sample's phase.
        new GearRenderer().renderUncached(arm, 0.0, 0.0, 0.0, 1.0F, actual);
        actual.func_178977_d();
        double[] emitted = points(actual);

        // The socket vertex count comes from the private MESHES map's socket entry, at four
        // vertices per quad.
        Field registry = GearModels.class.getDeclaredField("MESHES");
        registry.setAccessible(true);
        Object socket = ((Map<?, ?>) registry.get(null)).get("socket");
        Field quadList = socket.getClass().getDeclaredField("quads");
        quadList.setAccessible(true);
        int socketVertices = ((List<?>) quadList.get(socket)).size() * 4;
        int lanes = arm.columns().size();
        // The arm's vertices are split evenly into one slice per column; with zero columns this
        // division throws ArithmeticException before the check below.
        int recordsPerLane = actual.func_178989_h() / lanes;
        // Requires at least 36 doubles (12 vertices) of Core, an exact split into lanes, and room
        // in each lane for a full socket mesh.
        if (coreRecords.length < 9 * 4 || actual.func_178989_h() % lanes != 0
                || recordsPerLane < socketVertices) throw new IllegalStateException("Actual bounded Core/socket records missing");
        double[] complete = new double[lanes * socketVertices * 3];
        // Takes the last socketVertices records of each lane; for example, 2 lanes of 100 records
        // with 24 socket vertices take vertices 76..99 and 176..199.
        for (int lane = 0; lane < lanes; lane++)
            System.arraycopy(emitted, ((lane + 1) * recordsPerLane - socketVertices) * 3,
                    complete, lane * socketVertices * 3, socketVertices * 3);
        return new Sample(coreRecords, complete, GearRenderer.renderedProgress(arm, 1.0F));
    }
    private ArmCoreGapRenderChecks() {}
}
