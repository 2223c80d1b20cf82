// Stand-in for Minecraft 1.21.1 (no registry serves it): the armour stand's item, which the launcher places.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;

/** Stands an armour stand on the clicked spot, turned to the placer in steps of 45 degrees. */
public class ArmorStandItem extends Item {
    public ArmorStandItem(Item.Properties properties) { super(properties); }

    @Override public InteractionResult useOn(UseOnContext context) {
        if (context.getClickedFace() == Direction.DOWN) return InteractionResult.FAIL;
        var at = new BlockPlaceContext(context).getClickedPos();
        ArmorStand stand = EntityType.ARMOR_STAND.create(context.getLevel());
        float yaw = context.getPlayer() == null ? 0 : Math.round((context.getPlayer().getYRot() - 180) / 45) * 45F;
        stand.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0);
        // Only entities are checked; vanilla also fails when blocks obstruct the box, and plays a
        // sound and emits a game event on placing.
        if (!context.getLevel().getEntities(null, stand.getBoundingBox()).isEmpty()) return InteractionResult.FAIL;
        if (!context.getLevel().isClientSide) {
            context.getLevel().addFreshEntity(stand);
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }
}
