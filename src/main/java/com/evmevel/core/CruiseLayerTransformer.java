package com.evmevel.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Routes IntCache's static int-array allocator through CruiseScratch; when it
 * returns null the renamed vanilla allocator is used.
 */
public final class CruiseLayerTransformer implements IClassTransformer, Opcodes {
    public static volatile boolean installed;

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        if (bytes == null || !"net.minecraft.world.gen.layer.IntCache".equals(transformedName)) return bytes;
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        for (MethodNode method : node.methods) {
            if ((method.access & ACC_STATIC) == 0 || !"(I)[I".equals(method.desc)) continue;
            LabelNode vanilla = new LabelNode();
            // Access is copied without synchronized, so only the renamed vanilla method keeps any
            // class lock.
            MethodNode bridge = new MethodNode(method.access & ~ACC_SYNCHRONIZED, method.name, method.desc, null, null);
            method.name = "vandor$vanillaIntCache";
            InsnList entry = new InsnList();
            entry.add(new VarInsnNode(ILOAD, 0));
            entry.add(new MethodInsnNode(INVOKESTATIC, "com/evmevel/navigation/CruiseScratch", "allocate", "(I)[I", false));
            // DUP leaves one copy for ARETURN after IFNULL consumes the other.
            entry.add(new InsnNode(DUP));
            entry.add(new JumpInsnNode(IFNULL, vanilla));
            entry.add(new InsnNode(ARETURN));
            entry.add(vanilla);
            // COMPUTE_MAXS builds no stack map frames, so this one is written by hand: the entry
            // locals, with one int array on the stack.
            entry.add(new FrameNode(F_SAME1, 0, null, 1, new Object[] { "[I" }));
            entry.add(new InsnNode(POP));
            // The bridge holds this same list, so the adds below still reach it.
            bridge.instructions = entry;
            entry.add(new VarInsnNode(ILOAD, 0));
            entry.add(new MethodInsnNode(INVOKESTATIC, node.name, method.name, method.desc, false));
            entry.add(new InsnNode(ARETURN));
            // Returning right after this add keeps the iterator from advancing over the changed
            // list, and only the first matching method is patched.
            node.methods.add(bridge);
            ClassWriter output = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(output);
            installed = true;
            return output.toByteArray();
        }
        return bytes;
    }
}
