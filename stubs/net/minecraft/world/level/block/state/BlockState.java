// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /**
     * Takes no codec, unlike Minecraft's BlockState constructor, which has a third codec
     * parameter.
     */
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }
    @Override protected BlockState asState() { return this; }
}
