/*
 * Redirects selected entity position reads, plus two other spots, in seven server and client
 * classes to static hooks of CruiseTracking, and records which classes took the rewrite. Each
 * class is read into a tree, target() picks its methods, and each method is scanned either for
 * GETFIELD reads of posX or posZ that pass that class's context filter, or for its one call or
 * insertion point. The rewrite is kept only when the patch count equals expected(). The class name
 * then joins VERIFIED; otherwise the original bytes are returned and the name is removed.
 * serverReady and clientReady report whether every class each side needs was patched.
 */
package com.evmevel.core;

import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.DDIV;
import static org.objectweb.asm.Opcodes.GETFIELD;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.INVOKEVIRTUAL;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Redirects entity position reads in chunk and tracking code through CruiseTracking.
 * A class whose patch count differs from the expected one is left untouched.
 */
public final class CruiseTrackingTransformer implements IClassTransformer {
    private static final String HOOK = "com/evmevel/vehicle/CruiseTracking";
    private static final String MAP = "net.minecraft.server.management.PlayerChunkMap";
    private static final String TRACKER = "net.minecraft.entity.EntityTrackerEntry";
    private static final String WORLD = "net.minecraft.world.World";
    private static final String CHUNK = "net.minecraft.world.chunk.Chunk";
    private static final String CLIENT = "net.minecraft.client.entity.EntityPlayerSP";
    private static final String NETWORK = "net.minecraft.network.NetHandlerPlayServer";
    private static final String PLAYER = "net.minecraft.entity.player.EntityPlayerMP";
    /**
     * Concurrent set of class names whose patch count matched; transform fills it and the two
     * ready checks read it.
     */
    private static final Set<String> VERIFIED = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * True only when all six server-side classes were patched; EntityPlayerSP is not required
     * here.
     */
    public static boolean serverReady() {
        return VERIFIED.contains(MAP) && VERIFIED.contains(TRACKER) && VERIFIED.contains(WORLD) && VERIFIED.contains(CHUNK)
                && VERIFIED.contains(NETWORK) && VERIFIED.contains(PLAYER);
    }

    public static boolean clientReady() { return VERIFIED.contains(WORLD) && VERIFIED.contains(CHUNK) && VERIFIED.contains(CLIENT); }

    /**
     * Patch counts per class: PlayerChunkMap 12, World 6, EntityPlayerMP 1, and 2 for every other
     * class. For example, EntityTrackerEntry's isVisibleTo gets one X and one Z read, and
     * NetHandlerPlayServer gets one call in each of its two target methods.
     */
    private static int expected(String name) { return MAP.equals(name) ? 12 : WORLD.equals(name) ? 6 : PLAYER.equals(name) ? 1 : 2; }

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        if (bytes == null || (!MAP.equals(transformedName) && !TRACKER.equals(transformedName)
                && !WORLD.equals(transformedName) && !CHUNK.equals(transformedName)
                && !CLIENT.equals(transformedName) && !NETWORK.equals(transformedName) && !PLAYER.equals(transformedName))) return bytes;
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        int count = 0;
        for (MethodNode method : node.methods) {
            if (!target(transformedName, method.name)) continue;
            if (PLAYER.equals(transformedName)) {
                // At the very start of writeEntityToNBT, this and the first argument are passed to
                // writeAnchor; no read scanning follows for this class.
                InsnList load = new InsnList(); load.add(new VarInsnNode(ALOAD, 0)); load.add(new VarInsnNode(ALOAD, 1));
                load.add(new MethodInsnNode(INVOKESTATIC, HOOK, "writeAnchor", "(Lnet/minecraft/entity/player/EntityPlayerMP;Lnet/minecraft/nbt/NBTTagCompound;)V", false));
                method.instructions.insert(load); count++; continue;
            }
            // toArray takes a snapshot, so the set and insertBefore calls below don't disturb the
            // iteration.
            for (AbstractInsnNode first : method.instructions.toArray()) {
                if (NETWORK.equals(transformedName)) {
                    if (first instanceof MethodInsnNode && mountedRotation((MethodInsnNode) first)) {
                        // The hook's descriptor prepends EntityPlayerMP to (DDDFF), so the
                        // receiver already on the stack becomes its first argument and the stack
                        // shape is unchanged.
                        method.instructions.set(first, new MethodInsnNode(INVOKESTATIC, HOOK, "mountedRotation",
                                "(Lnet/minecraft/entity/player/EntityPlayerMP;DDDFF)V", false));
                        // Only the first matching call in each method is replaced.
                        count++; break;
                    }
                    // Field reads are never redirected in NetHandlerPlayServer.
                    continue;
                }
                if (!(first instanceof FieldInsnNode) || first.getOpcode() != GETFIELD) continue;
                FieldInsnNode read = (FieldInsnNode) first;
                String axis = name(read.name, "posX", "field_70165_t") ? "X" : name(read.name, "posZ", "field_70161_v") ? "Z" : null;
                if (axis == null || !"D".equals(read.desc)) continue;
                // In World, only reads that feed a division by 16.0 or a MathHelper.floor call are
                // redirected; in Chunk, only the division case.
                if (WORLD.equals(transformedName) && !chunkRead(read) && !floor(read.getNext())) continue;
                if (CHUNK.equals(transformedName) && !chunkRead(read)) continue;
                // With the read's entity still on the stack, the tracked entity and the encoded X
                // or Z long are pushed, and the read becomes viewerX or viewerZ(Entity, Entity,
                // long).
                if (TRACKER.equals(transformedName)) {
                    String viewer = fieldName(node, "trackedEntity", "field_73132_a", "Lnet/minecraft/entity/Entity;");
                    String encoded = axis.equals("X") ? fieldName(node, "encodedPosX", "field_73128_d", "J")
                            : fieldName(node, "encodedPosZ", "field_73126_f", "J");
                    // If either field is missing, the read is skipped uncounted, so the class
                    // fails the count check and stays unpatched.
                    if (viewer == null || encoded == null) continue;
                    InsnList load = new InsnList(); load.add(new VarInsnNode(ALOAD, 0)); load.add(new FieldInsnNode(GETFIELD, node.name, viewer, "Lnet/minecraft/entity/Entity;"));
                    load.add(new VarInsnNode(ALOAD, 0)); load.add(new FieldInsnNode(GETFIELD, node.name, encoded, "J"));
                    // ClassWriter(0) computes nothing, so the stack limit is raised by hand to
                    // cover the receiver, an entity and a two-slot long held at once.
                    method.instructions.insertBefore(read, load); method.maxStack = Math.max(method.maxStack, 8);
                    method.instructions.set(read, new MethodInsnNode(INVOKESTATIC, HOOK, "viewer" + axis,
                            "(Lnet/minecraft/entity/Entity;Lnet/minecraft/entity/Entity;J)D", false));
                } else method.instructions.set(read, new MethodInsnNode(INVOKESTATIC, HOOK, "tracking" + axis, "(Lnet/minecraft/entity/Entity;)D", false));
                count++;
            }
        }
        // A mismatch also withdraws any earlier success for the same name, so VERIFIED follows the
        // latest transform of each class.
        if (count != expected(transformedName)) {
            VERIFIED.remove(transformedName);
            System.err.println("[evmevel] Geographic cruise unavailable: unexpected layout for " + transformedName);
            return bytes;
        }
        // The writer recomputes nothing; the name joins VERIFIED only once the bytes are produced.
        ClassWriter output = new ClassWriter(0); node.accept(output); byte[] result = output.toByteArray(); VERIFIED.add(transformedName); return result;
    }

    /**
     * Returns the class's own spelling of the field that has this descriptor, or null when no
     * field matches.
     */
    private static String fieldName(ClassNode owner, String mapped, String srg, String desc) {
        for (FieldNode field : owner.fields) if (desc.equals(field.desc) && name(field.name, mapped, srg)) return field.name;
        return null;
    }

    /**
     * Any class not listed here falls through to onUpdate; since transform only admits seven
     * classes, that can only be EntityPlayerSP.
     */
    private static boolean target(String owner, String method) {
        if (MAP.equals(owner)) return name(method, "addPlayer", "func_72683_a")
                    || name(method, "updateMovingPlayer", "func_72685_d") || name(method, "setPlayerViewRadius", "func_152622_a");
        if (TRACKER.equals(owner)) return name(method, "isVisibleTo", "func_180233_c");
        if (WORLD.equals(owner)) return name(method, "updateEntityWithOptionalForce", "func_72866_a") || name(method, "spawnEntity", "func_72838_d");
        if (CHUNK.equals(owner)) return name(method, "addEntity", "func_76612_a");
        if (NETWORK.equals(owner)) return name(method, "processPlayer", "func_147347_a") || name(method, "update", "func_73660_a");
        if (PLAYER.equals(owner)) return name(method, "writeEntityToNBT", "func_70014_b");
        return name(method, "onUpdate", "func_70071_h_");
    }

    /**
     * Example: posX / 16.0 compiles to GETFIELD, LDC 16.0 as a Double, then DDIV, which matches;
     * LDC 16.0 followed by DMUL does not.
     */
    private static boolean chunkRead(FieldInsnNode field) {
        AbstractInsnNode division = field.getNext();
        // The read must be followed by a division by 16.0.
        return division instanceof LdcInsnNode && Double.valueOf(16).equals(((LdcInsnNode) division).cst)
                && division.getNext().getOpcode() == DDIV;
    }

    /**
     * Matches only a virtual call whose owner is EntityPlayerMP itself, under either spelling of
     * the name.
     */
    private static boolean mountedRotation(MethodInsnNode method) {
        return method.getOpcode() == INVOKEVIRTUAL && "(DDDFF)V".equals(method.desc)
                && method.owner.equals("net/minecraft/entity/player/EntityPlayerMP")
                && name(method.name, "setPositionAndRotation", "func_70080_a");
    }

    /**
     * Only the instruction right after the read is checked, so floor(posX + 1) compiles to
     * GETFIELD, DCONST_1, DADD before the call and does not match.
     */
    private static boolean floor(AbstractInsnNode instruction) {
        if (!(instruction instanceof MethodInsnNode)) return false;
        MethodInsnNode call = (MethodInsnNode) instruction;
        return call.owner.equals("net/minecraft/util/math/MathHelper") && "(D)I".equals(call.desc) && name(call.name, "floor", "func_76128_c");
    }

    /**
     * Each member is accepted under either its mapped or its srg spelling, so the patch works
     * whichever names the running classes use.
     */
    private static boolean name(String actual, String mapped, String srg) { return mapped.equals(actual) || srg.equals(actual); }
}
