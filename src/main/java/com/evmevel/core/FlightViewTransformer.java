/*
 * Rewrites calls and field reads in ten named Minecraft command and renderer classes and
 * JourneyMap UI classes while streaming them through ASM visitors, without building a tree. The
 * class name sets one of seven flags. Each rule in visitMethodInsn and visitFieldInsn checks its
 * flag, usually the enclosing method's name, and the instruction's owner, name and descriptor. A
 * rule either swaps a virtual call for a static hook with the same stack effect, or keeps the
 * original instruction and adds hook calls around it. Most often it passes a returned value or a
 * double just read through a CruiseMapView method that returns its replacement.
 */
package com.evmevel.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Redirects teleport dismounts, JourneyMap waypoint coordinates and rider poses through the cruise hooks. */
public final class FlightViewTransformer implements IClassTransformer, Opcodes {
    private static final String GEO = "com/evmevel/client/CruiseMapView";
    private static final String TELEPORT = "com/evmevel/vehicle/VehicleTeleport";

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        if (bytes == null || transformedName == null) return bytes;
        boolean teleport = transformedName.equals("net.minecraft.command.CommandTP")
                || transformedName.equals("net.minecraft.command.server.CommandTeleport")
                || transformedName.equals("journeymap.common.feature.JourneyMapTeleport");
        boolean view = transformedName.equals("journeymap.client.ui.minimap.MiniMap")
                || transformedName.equals("journeymap.client.ui.fullscreen.Fullscreen");
        boolean model = transformedName.equals("journeymap.client.ui.waypoint.WaypointEditor");
        boolean create = transformedName.equals("journeymap.client.model.Waypoint");
        boolean distance = transformedName.equals("journeymap.client.ui.waypoint.WaypointManagerItem");
        boolean beacon = transformedName.equals("journeymap.client.render.ingame.RenderWaypointBeacon");
        boolean riderLift = transformedName.equals("net.minecraft.client.renderer.entity.RenderLivingBase");
        // Any other class is returned without being read.
        if (!teleport && !view && !beacon && !model && !create && !distance && !riderLift) return bytes;
        ClassReader reader = new ClassReader(bytes);
        // COMPUTE_MAXS recomputes the stack limit, which covers the extra values pushed by DUP and
        // ALOAD below; no branches are added, so the frames read in are kept.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM5, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String method, String descriptor, String signature, String[] exceptions) {
                // The wrapper forwards every instruction to base. A rule either emits a
                // replacement and returns, or emits extra instructions around the original.
                MethodVisitor base = super.visitMethod(access, method, descriptor, signature, exceptions);
                return new MethodVisitor(Opcodes.ASM5, base) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String methodName, String descriptor, boolean isInterface) {
                        // Teleports detach through VehicleTeleport instead of dismounting directly.
                        if (teleport && opcode == INVOKEVIRTUAL && descriptor.equals("()V")
                                && owner.startsWith("net/minecraft/entity/")
                                && (methodName.equals("func_184210_p") || methodName.equals("dismountRidingEntity"))) {
                            // The static detach(Entity) takes the receiver already on the stack,
                            // so the stack shape matches the dropped virtual call.
                            super.visitMethodInsn(INVOKESTATIC, TELEPORT, "detach",
                                    "(Lnet/minecraft/entity/Entity;)V", false); return;
                        }
                        // Every Math.abs(double) call in doRender becomes beaconAngleDifference
                        // with the same descriptor; JourneyMap methods are matched by plain name
                        // only.
                        if (beacon && method.equals("doRender") && opcode == INVOKESTATIC
                                && owner.equals("java/lang/Math") && methodName.equals("abs")
                                && descriptor.equals("(D)D")) {
                            super.visitMethodInsn(INVOKESTATIC,
                                    "com/evmevel/client/CruiseMapView",
                                    "beaconAngleDifference", descriptor, false); return;
                        }
                        // Boolean.getBoolean reads the system property when the class is
                        // transformed, so the check hooks exist only if the property was true at
                        // load time.
                        if (beacon && method.equals("doRender")
                                && Boolean.getBoolean("evmevel.cruisePhysicalChecks")
                                && owner.equals("journeymap/client/render/draw/DrawUtil")
                                && methodName.equals("drawLabel")) {
                            // Runs just before drawLabel, leaving the label call's arguments on
                            // the stack untouched.
                            super.visitMethodInsn(INVOKESTATIC,
                                    "com/evmevel/client/CruiseWaypointChecks",
                                    "inspectLabelPlane", "()V", false);
                        }
                        // Calls not replaced above are emitted unchanged; the rules below append
                        // instructions after them.
                        super.visitMethodInsn(opcode, owner, methodName, descriptor, isInterface);
                        // faceCamera is called right after each GlStateManager scale call in
                        // doRender.
                        if (beacon && method.equals("doRender") && opcode == INVOKESTATIC
                                && owner.equals("net/minecraft/client/renderer/GlStateManager")
                                && (methodName.equals("func_179139_a") || methodName.equals("scale"))
                                && descriptor.equals("(DDD)V")) {
                            super.visitMethodInsn(INVOKESTATIC,
                                    "com/evmevel/client/CruiseMapView",
                                    "faceCamera", "()V", false);
                        }
                        // With physical checks enabled, the formatted label is also handed to CruiseWaypointChecks.
                        if (beacon && method.equals("doRender")
                                && Boolean.getBoolean("evmevel.cruisePhysicalChecks")
                                && owner.equals("java/lang/String") && methodName.equals("format")
                                && descriptor.equals("(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/String;")) {
                            // DUP copies the formatted string; formatted consumes the copy, and
                            // the original stays for its caller.
                            super.visitInsn(DUP);
                            super.visitMethodInsn(INVOKESTATIC,
                                    "com/evmevel/client/CruiseWaypointChecks", "formatted",
                                    "(Ljava/lang/String;)V", false);
                        }
                        // The yaw already returned by getRotationYawHead passes through beaconYaw,
                        // whose float result is used instead.
                        if (beacon && method.equals("doRender")
                                && owner.equals("net/minecraft/entity/Entity")
                                && (methodName.equals("func_70079_am") || methodName.equals("getRotationYawHead"))
                                && descriptor.equals("()F")) {
                            super.visitMethodInsn(INVOKESTATIC,
                                    "com/evmevel/client/CruiseMapView",
                                    "beaconYaw", "(F)F", false); return;
                        }
                        // && binds tighter than ||, so this means beacon in doRender on Entity, or
                        // distance in getDistanceTo on EntityPlayer, either with
                        // getPositionVector. The returned Vec3d then goes to beaconOrigin in the
                        // beacon class and to viewPosition in WaypointManagerItem.
                        if ((beacon && method.equals("doRender") && owner.equals("net/minecraft/entity/Entity")
                                || distance && method.equals("getDistanceTo")
                                        && owner.equals("net/minecraft/entity/player/EntityPlayer"))
                                && (methodName.equals("func_174791_d") || methodName.equals("getPositionVector"))) {
                            super.visitMethodInsn(INVOKESTATIC, "com/evmevel/client/CruiseMapView",
                                    beacon ? "beaconOrigin" : "viewPosition",
                                    "(Lnet/minecraft/util/math/Vec3d;)Lnet/minecraft/util/math/Vec3d;", false);
                        }
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String owner, String fieldName, String fieldDesc) {
                        // VehicleClient decides the riding flag written to ModelBase in RenderLivingBase.doRender.
                        if (riderLift && (method.equals("doRender") || method.equals("func_76986_a"))
                                && descriptor.startsWith("(Lnet/minecraft/entity/EntityLivingBase;")
                                && opcode == PUTFIELD && fieldDesc.equals("Z")
                                && owner.equals("net/minecraft/client/model/ModelBase")
                                && (fieldName.equals("field_78093_q") || fieldName.equals("isRiding"))) {
                            // With the model and the original boolean on the stack, local 1 (the
                            // entity parameter) is pushed, and riderSits returns the boolean that
                            // the PUTFIELD stores.
                            super.visitVarInsn(ALOAD, 1);
                            super.visitMethodInsn(INVOKESTATIC, "com/evmevel/client/VehicleClient",
                                    "riderSits", "(ZLnet/minecraft/entity/EntityLivingBase;)Z", false);
                        }
                        // Field writes and non-double reads end here; double reads may still be
                        // filtered below.
                        super.visitFieldInsn(opcode, owner, fieldName, fieldDesc);
                        if (opcode != GETFIELD || !fieldDesc.equals("D")) return;
                        String axis = null;
                        // Player position reads in MiniMap, Fullscreen and WaypointEditor are
                        // matched in any method.
                        if ((view || model) && owner.equals("net/minecraft/client/entity/EntityPlayerSP")) {
                            if (fieldName.equals("field_70165_t") || fieldName.equals("posX")) axis = "x";
                            if (fieldName.equals("field_70163_u") || fieldName.equals("posY")) axis = "y";
                            if (fieldName.equals("field_70161_v") || fieldName.equals("posZ")) axis = "z";
                        } else if (create && method.equals("of")
                                && owner.equals("net/minecraft/entity/player/EntityPlayer")) {
                            // In Waypoint.of, the reads are on EntityPlayer rather than
                            // EntityPlayerSP.
                            if (fieldName.equals("field_70165_t") || fieldName.equals("posX")) axis = "x";
                            if (fieldName.equals("field_70163_u") || fieldName.equals("posY")) axis = "y";
                            if (fieldName.equals("field_70161_v") || fieldName.equals("posZ")) axis = "z";
                        } else if ((model || view && method.equals("getLocation"))
                                && owner.equals("net/minecraft/util/math/AxisAlignedBB")
                                && (fieldName.equals("field_72338_b") || fieldName.equals("minY"))) {
                            // This matches WaypointEditor in any method, or MiniMap and Fullscreen
                            // only in getLocation, reading a bounding box's minY.
                            axis = "y";
                        } else if (beacon && method.equals("doRender")
                                && owner.equals("net/minecraft/client/renderer/entity/RenderManager")) {
                            // Beacon rendering reads the RenderManager viewer position.
                            if (fieldName.equals("field_78730_l") || fieldName.equals("viewerPosX")) axis = "x";
                            if (fieldName.equals("field_78731_m") || fieldName.equals("viewerPosY")) axis = "y";
                            if (fieldName.equals("field_78728_n") || fieldName.equals("viewerPosZ")) axis = "z";
                        }
                        // The axis string names the CruiseMapView hook, so x, y and z each have a
                        // method that takes the double just read and returns the one used in its
                        // place.
                        if (axis != null) {
                            // Waypoint.of also passes local 0 after the double, which the hook's
                            // descriptor types as an EntityPlayer.
                            if (create) { super.visitVarInsn(ALOAD, 0); super.visitMethodInsn(INVOKESTATIC, GEO, axis,
                                    "(DLnet/minecraft/entity/player/EntityPlayer;)D", false); } // +1 max stack
                            else super.visitMethodInsn(INVOKESTATIC, GEO, axis, "(D)D", false);
                        }
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }
}
