// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.client.gui.MapRenderer;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final MapRenderer mapRenderer = new MapRenderer();
    private float darkenWorldAmount;

    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return null;
    }

    public static ShaderInstance getPositionTexShader() {
        return null;
    }

    public static ShaderInstance getParticleShader() {
        return null;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public MapRenderer getMapRenderer() {
        return mapRenderer;
    }

    /** How far the world is darkened (by a boss, 0 to 1); nothing darkens it here unless set. */
    public float getDarkenWorldAmount(float partialTick) {
        return darkenWorldAmount;
    }

    public void setDarkenWorldAmount(float amount) {
        darkenWorldAmount = amount;
    }

    /** This frame's crosshair target: the nearest block or entity the camera entity looks at within the player's reach. */
    public void pick(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        Entity viewer = minecraft.getCameraEntity();
        if (viewer == null || minecraft.level == null || minecraft.player == null) return;
        HitResult hit = pick(viewer, minecraft.player.blockInteractionRange(), minecraft.player.entityInteractionRange(), partialTick);
        minecraft.hitResult = hit;
        minecraft.crosshairPickEntity = hit instanceof EntityHitResult entity ? entity.getEntity() : null;
    }

    /** The block along the view within blockRange, unless a pickable entity within entityRange is nearer. */
    private HitResult pick(Entity viewer, double blockRange, double entityRange, float partialTick) {
        double reach = Math.max(blockRange, entityRange);
        Vec3 eye = viewer.getEyePosition(partialTick), look = viewer.getViewVector(partialTick), end = eye.add(look.scale(reach));
        BlockHitResult block = viewer.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, viewer));
        double blockSq = block.getType() == HitResult.Type.MISS ? reach * reach : block.getLocation().distanceToSqr(eye);
        AABB search = viewer.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0);
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(viewer, eye, end, search, e -> !e.isSpectator() && e.isPickable(), blockSq);
        if (entity != null && entity.getLocation().distanceToSqr(eye) <= entityRange * entityRange) return entity;
        if (block.getType() != HitResult.Type.MISS && blockSq <= blockRange * blockRange) return block;
        return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z).getOpposite(), BlockPos.containing(end));
    }
}
