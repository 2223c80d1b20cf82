// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: where, in which level, with which permission level, and where its messages go. */
public class CommandSourceStack {
    private final Consumer<Component> output;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    @Nullable private final Entity entity;

    public CommandSourceStack(Consumer<Component> output, Vec3 position, ServerLevel level, int permissionLevel, String textName, @Nullable Entity entity) {
        this.output = output; this.position = position; this.level = level; this.permissionLevel = permissionLevel; this.textName = textName; this.entity = entity;
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    @Nullable public Entity getEntity() { return entity; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return level.getServer(); }
    public Vec3 getPosition() { return position; }
    public String getTextName() { return textName; }
    /**
     * The broadcast flag is ignored and the message always goes to this source; Minecraft's also
     * sends it to operators when asked and the game rules allow.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) { output.accept(message.get()); }
    public void sendFailure(Component message) { output.accept(Component.literal("").append(message).withStyle(net.minecraft.ChatFormatting.RED)); }
    public void sendSystemMessage(Component message) { output.accept(message); }
}
