package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

/** Emits packed vertices (eight floats each: position, uv, normal) with one packed color per vertex
 * (red in the low byte, alpha in the high byte), transformed by the given pose. */
public final class NativePreparedVertices{private NativePreparedVertices(){}
 /**
  * Reused vectors avoid two allocations per vertex. The thread-local keeps concurrent callers from
  * sharing them.
  */
 private static final class Scratch{final Vector3f point=new Vector3f();final Vector3f normal=new Vector3f();}
 private static final ThreadLocal<Scratch> SCRATCH=ThreadLocal.withInitial(Scratch::new);
 /**
  * Vertex i starts at i*8: position at +0..2, uv at +3..4, normal at +5..7. Vertex 2 starts at 16.
  * data needs count*8 floats and colors needs count entries. The unsigned shift keeps alpha within
  * 0..255.
  */
 public static void emit(float[]data,int[]colors,int count,PoseStack.Pose pose,VertexConsumer target,int light,int overlay){Scratch s=SCRATCH.get();for(int i=0;i<count;i++){int at=i*8,color=colors[i];pose.pose().transformPosition(data[at],data[at+1],data[at+2],s.point);pose.transformNormal(data[at+5],data[at+6],data[at+7],s.normal);target.addVertex(s.point.x,s.point.y,s.point.z).setColor(color&255,color>>>8&255,color>>>16&255,color>>>24).setUv(data[at+3],data[at+4]).setOverlay(overlay).setLight(light).setNormal(s.normal.x,s.normal.y,s.normal.z);}}
}
