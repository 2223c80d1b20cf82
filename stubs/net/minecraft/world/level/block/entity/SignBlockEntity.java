// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    public static final BlockEntityType<SignBlockEntity> TYPE = net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE, "sign", new BlockEntityType<>(SignBlockEntity::new, java.util.Set.of(), null));
    private SignText frontText = new SignText(), backText = new SignText();
    private boolean isWaxed;
    private UUID playerWhoMayEdit;

    public SignBlockEntity(BlockPos pos, BlockState state) { this(TYPE, pos, state); }
    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
    public SignText getText(boolean front) { return front ? frontText : backText; }
    public SignText getFrontText() { return frontText; }
    public SignText getBackText() { return backText; }
    /**
     * This always returns true and marks the entity changed, even when the text is the same
     * object; the game returns false and skips the update in that case.
     */
    public boolean setText(SignText text, boolean front) {
        if (front) frontText = text; else backText = text;
        setChanged();
        return true;
    }
    public boolean updateText(java.util.function.UnaryOperator<SignText> op, boolean front) { return setText(op.apply(getText(front)), front); }
    public boolean isWaxed() { return isWaxed; }
    public boolean setWaxed(boolean v) { if (isWaxed == v) return false; isWaxed = v; setChanged(); return true; }
    public UUID getPlayerWhoMayEdit() { return playerWhoMayEdit; }
    public void setAllowedPlayerEditor(UUID id) { playerWhoMayEdit = id; }
    public boolean playerIsTooFarAwayToEdit(UUID actor) {
        var p = level == null ? null : level.getPlayerByUUID(actor);
        return p == null || !p.canInteractWithBlock(getBlockPos(), 4.0);
    }
    public int getTextLineHeight() { return 10; }
    public int getMaxTextLineWidth() { return 90; }
}
