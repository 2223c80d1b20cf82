/*
 * Backs the settings screen of a machine carried in a swing arm's payload rather than placed in
 * the world. resolve maps a GUI id and an arm position to one payload cell, checks that the cell's
 * machine is available and, on the server, that the player is aiming at that cell; func_75145_c
 * repeats the checks while the screen is open. configureMachine applies edits to the machine only
 * long enough to serialize them, copies the configuration keys into the cell data and installs a
 * new payload.
 */
package com.evmevel.gear;

import com.evmevel.container.ContainerTokenSlot;
import com.evmevel.drives.DriveSettings;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityConstructor;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public final class ContainerCarriedCore extends ContainerTokenSlot {
    private final GearTileEntity arm;
    /**
     * The payload the screen works against; func_75145_c ends the session when the arm holds a
     * different object.
     */
    private ArmPayload expected;
    private final BlockPos owner;
    private final UUID actorId;

    private ContainerCarriedCore(EntityPlayer player, GearTileEntity arm,
            TileEntityConstructor machine) {
        super(player.field_71071_by, machine);
        this.actorId = player.func_110124_au();
        this.arm = arm;
        this.expected = arm.payload();
        // Immutable copy of the carried machine's position, used to find it in the payload again.
        this.owner = machine.func_174877_v().func_185334_h();
    }

    public static ContainerCarriedCore resolve(EntityPlayer player, World world, int id,
            int x, int y, int z) {
        if (!ArmCoreUse.gui(id) || player.field_70170_p != world
                || !world.func_175667_e(new BlockPos(x, y, z))) return null;
        TileEntity raw = world.func_175625_s(new BlockPos(x, y, z));
        if (!(raw instanceof GearTileEntity)) return null;
        GearTileEntity arm = (GearTileEntity) raw;
        ArmPayload payload = arm.payload();
        // The cell index is the id minus 65536; for example, id 65538 selects cell 2.
        int index = id - 65536;
        if (payload == null || index >= payload.blocks.cells.size()) return null;
        ArmCorePayload.validate(payload.blocks);
        BlockPos owner = payload.blocks.cells.get(index).pos;
        TileEntityConstructor machine = ArmCoreUse.owner(payload, arm, owner);
        // The machine found for the cell must sit at exactly that position and be available to
        // this player.
        if (machine == null || !machine.func_174877_v().equals(owner)
                || !ArmCoreUse.available(player, arm, payload, machine)) return null;
        // Only the server checks aim: a ray from the eyes, reach distance plus half a block long,
        // must hit this arm's payload at a cell that resolves to the same machine object.
        if (player instanceof EntityPlayerMP) {
            EntityPlayerMP actor = (EntityPlayerMP) player;
            Vec3d eye = player.func_174824_e(1.0F);
            RayTraceResult cursor = GearInteractions.trace(world, eye,
                    eye.func_178787_e(player.func_70676_i(1.0F).func_186678_a(
                            player.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e()
                                    + 0.5D)));
            if (cursor == null || !(cursor.hitInfo instanceof ArmPayloadHarvest.Target)
                    || !((ArmPayloadHarvest.Target) cursor.hitInfo).root.equals(arm.func_174877_v())
                    || ArmCoreUse.owner(payload, arm, ((ArmPayloadHarvest.Target)
                    cursor.hitInfo).cell) != machine) return null;
            ArmCoreUse.permission(actor, arm, owner);
        }
        return new ContainerCarriedCore(player, arm, machine);
    }

    @Override
    public boolean carriedMachine() { return true; }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        // The payload is compared by reference, so any replaced payload on the arm ends the
        // session.
        if (player == null || !actorId.equals(player.func_110124_au())
                || arm.payload() != expected) return false;
        try {
            TileEntityConstructor machine = ArmCoreUse.owner(expected, arm, owner);
            if (machine == null || !ArmCoreUse.available(player, arm, expected, machine))
                return false;
            if (player instanceof EntityPlayerMP)
                ArmCoreUse.permission((EntityPlayerMP) player, arm, owner);
            return true;
        } catch (IllegalArgumentException stale) {
            return false;
        }
    }

    @Override
    public void configureMachine(EntityPlayerMP actor, NavigationScreenSettings navigation,
            int[] surfaces, int clientState, int reserved, ChannelList channels,
            DriveSettings drive) {
        // Ignores requests unless this is the actor's open container, clientState is 127 and
        // reserved is 0.
        if (actor.field_71070_bA != this || !func_75145_c(actor)
                || clientState != 127 || reserved != 0) return;
        TileEntityConstructor machine = ArmCoreUse.owner(expected, arm, owner);
        if (surfaces == null || surfaces.length != machine.surfaceCount()) return;
        for (int surface : surfaces)
            if (!TileEntityConstructor.validSurface(surface)) return;
        if (drive != null && !machine.isDrive()) return;
        // Saves the machine's full NBT so that finally puts it back even if configuring throws;
        // the edit reaches the arm only through the payload data.
        NBTTagCompound restore = machine.func_189515_b(new NBTTagCompound());
        NBTTagCompound data;
        try {
            if (drive != null) machine.configureDrive(drive);
            machine.configureMachine(navigation, surfaces, false, clientState,
                    reserved, channels);
            NBTTagCompound edited = machine.func_189515_b(new NBTTagCompound());
            data = expected.blocks.at(owner).tileData();
            // Copies each configuration key present after the edit and removes the keys the edit
            // left out, so cleared settings are cleared in the cell as well.
            for (String key : ArmCoreUse.CONFIG) {
                if (edited.func_74764_b(key))
                    data.func_74782_a(key, edited.func_74781_a(key).func_74737_b());
                else data.func_82580_o(key);
            }
        } finally {
            machine.func_145839_a(restore);
        }
        // Builds the replacement payload from the edited cell data and keeps it as expected,
        // because func_75145_c checks the arm's payload against expected.
        ArmPayload next = expected.withCoreData(owner, data, false);
        arm.installCoreSettings(expected, next);
        expected = next;
    }
}
