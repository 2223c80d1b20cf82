/*
 * Tracks one player's open configuration screen for a single gear member block, identified by its
 * position and identity, and keeps a reference to that member's controller entity. Each
 * constructor resolves the member at once and throws if the member or its controller is missing,
 * or if a different member now occupies the position. Later calls re-check the member at the
 * stored position against the stored identity before trusting or replacing the controller
 * reference. Settings changes pass through apply.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.neoforge.NativeConfigurationAccess;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class NativeGearMenu extends AbstractContainerMenu {
    /**
     * Controller entity the menu acts on. resolve and rebind replace it each time they succeed.
     */
    public NativeGearEntity tile;
    private final BlockPos selected;
    private final UUID identity;
    public NativeGearMenu(MenuType<?> type, int id, NativeGearEntity member) {
        super(type, id);
        // immutable() is taken so the stored selection cannot change if the caller reuses a
        // mutable position.
        selected=member.getBlockPos().immutable();
        identity=member.identity();
        tile=Objects.requireNonNull(member.controllerEntity());
    }
    public NativeGearMenu(MenuType<?> type, int id, Inventory inventory, BlockPos pos) {
        this(type,id,require(inventory.player,pos));
    }
    public NativeGearMenu(MenuType<?> type, int id, Inventory inventory, BlockPos pos, UUID identity) {
        this(type,id,inventory,pos);
        if(!this.identity.equals(identity)) throw new IllegalArgumentException("Arm session member replaced");
    }
    private static NativeGearEntity require(Player player, BlockPos pos){
        NativeGearEntity member=NativeGearFormation.at(player.level(),pos);
        if(member==null||member.controllerEntity()==null) throw new IllegalArgumentException("Missing arm member");
        return member;
    }
    public BlockPos selectedPosition() { return selected; }
    public UUID selectedIdentity() { return identity; }
    public boolean resolve(Player player){ return resolve(player,false); }
    /**
     * keepSession selects the access check: true uses the session check that stillValid needs, and
     * false uses the stricter menu check used by apply. In both cases the member must still carry
     * the stored identity, must not be inert, and the player must be allowed to interact with the
     * position and use the main-hand item there.
     */
    private boolean resolve(Player player, boolean keepSession){
        NativeGearEntity member=NativeGearFormation.at(player.level(),selected);
        if(member==null||!identity.equals(member.identity())||member.inert()||
                !player.level().mayInteract(player,selected)||
                !player.mayUseItemAt(selected,Direction.UP,player.getMainHandItem()))
            return false;
        NativeGearEntity root=member.controllerEntity();
        if(root==null||!(keepSession?NativeGearAccess.session(player,root):
                NativeGearAccess.menu(player,root))) return false;
        tile=root;
        return true;
    }
    public boolean rebind(Player player, BlockPos controller, UUID controllerIdentity){
        NativeGearEntity root=NativeGearFormation.at(player.level(),controller);
        if(root==null||!root.identity().equals(controllerIdentity)||!root.controller())
            return false;
        NativeGearEntity member=NativeGearFormation.at(player.level(),selected);
        // Compared by reference: the member's controller must be the exact entity found at the
        // given controller position.
        if(member==null||!identity.equals(member.identity())||member.controllerEntity()!=root)
            return false;
        tile=root;
        return true;
    }
    @Override
    public boolean stillValid(Player player) { return resolve(player,true); }
    /**
     * The menu has no slots, so shift-clicking moves nothing.
     */
    public ItemStack quickMoveStack(Player player, int index){ return ItemStack.EMPTY; }
    public boolean apply(ServerPlayer actor, int window, BlockPos pos, NativeGearSettings settings, boolean target){
        // Rejects calls made off the server thread, calls from a player whose open menu is another
        // one, stale window ids, and positions other than the selected one. It then re-resolves
        // the member before changing anything.
        if(!actor.getServer().isSameThread()||actor.containerMenu!=this||containerId!=window||
                !selected.equals(pos)||!NativeConfigurationAccess.canConfigure(actor)||!resolve(actor))
            return false;
        tile.authorize(actor);
        return tile.configure(settings,target);
    }
}
