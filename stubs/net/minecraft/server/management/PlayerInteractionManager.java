// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.server.management;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.Event;

/** A server player's block interactions: using (right click) and breaking blocks, with their Forge events. */
public class PlayerInteractionManager {
    public World field_73092_a;
    public EntityPlayerMP field_73090_b;
    private GameType gameType = GameType.NOT_SET;

    public PlayerInteractionManager(World world) { this.field_73092_a = world; }
    public void func_73076_a(GameType type) { gameType = type; }
    public GameType func_73081_b() { return gameType; }
    public boolean func_180239_c() { return gameType.func_77144_e(); }
    public boolean func_73083_d() { return gameType.func_77145_d(); }
    public void func_73080_a(World world) { field_73092_a = world; }

    /** Breaks the block at pos as the player: BreakEvent, removedByPlayer, then harvestBlock when the player may harvest it. */
    public boolean func_180237_b(BlockPos pos) {
        IBlockState state = field_73092_a.func_180495_p(pos);
        Block block = state.func_177230_c();
        if (block.isAir(state, field_73092_a, pos)) return false;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(field_73092_a, pos, state, field_73090_b);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        TileEntity te = field_73092_a.func_175625_s(pos);
        // Adventure and spectator players can never break here, whereas Minecraft lets an
        // adventure player break a block when allowed to edit or when the held item may destroy
        // it.
        if (gameType == GameType.ADVENTURE || gameType == GameType.SPECTATOR) return false;
        ItemStack held = field_73090_b == null ? ItemStack.field_190927_a : field_73090_b.func_184614_ca();
        ItemStack heldCopy = held.func_190926_b() ? ItemStack.field_190927_a : held.func_77946_l();
        boolean removed = block.removedByPlayer(state, field_73092_a, pos, field_73090_b, !func_73083_d());
        if (removed) block.func_176206_d(field_73092_a, pos, state);
        if (func_73083_d()) return removed;
        // Unlike Minecraft, there is no canHarvestBlock check and no damage to the held item, so
        // every removed block is harvested with the held copy.
        if (removed) block.func_180657_a(field_73092_a, field_73090_b, pos, state, te, heldCopy);
        return removed;
    }

    /** onBlockClicked: a left click on the block: LeftClickBlock event, then the block's onBlockClicked; a creative player breaks it at once. */
    public void func_180784_a(BlockPos pos, EnumFacing side) {
        net.minecraft.util.math.RayTraceResult look = field_73090_b.func_174822_a(6.0D, 1.0F);
        PlayerInteractEvent.LeftClickBlock event = new PlayerInteractEvent.LeftClickBlock(field_73090_b, pos, side, look == null ? null : look.field_72307_f);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        if (func_73083_d()) { func_180237_b(pos); return; }
        IBlockState state = field_73092_a.func_180495_p(pos);
        // A survival click here starts no mining progress, unlike Minecraft, which then tracks the
        // digging.
        if (event.getUseBlock() != Event.Result.DENY && !state.func_177230_c().isAir(state, field_73092_a, pos)) state.func_177230_c().func_180649_a(field_73092_a, pos, field_73090_b);
    }

    /** Uses the held item on the block: RightClickBlock event, onItemUseFirst, onBlockActivated, then the item's onItemUse. */
    public EnumActionResult func_187251_a(EntityPlayer player, World world, ItemStack stack, EnumHand hand, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ) {
        // Spectators always get PASS here, whereas Minecraft lets them open a clicked container.
        if (gameType == GameType.SPECTATOR) return EnumActionResult.PASS;
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, facing,
                new Vec3d(pos.func_177958_n() + hitX, pos.func_177956_o() + hitY, pos.func_177952_p() + hitZ));
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return event.getCancellationResult();
        if (!stack.func_190926_b()) {
            EnumActionResult first = stack.func_77973_b().onItemUseFirst(player, world, pos, facing, hitX, hitY, hitZ, hand);
            if (first != EnumActionResult.PASS) return first;
        }
        // Only empty hands let a sneaking player use the block here, whereas Forge also allows
        // held items whose doesSneakBypassUse is true.
        boolean bypass = player.func_184614_ca().func_190926_b() && player.func_184592_cb().func_190926_b() || !player.func_70093_af();
        if (event.getUseBlock() != Event.Result.DENY && bypass || event.getUseBlock() == Event.Result.ALLOW) {
            IBlockState state = world.func_180495_p(pos);
            if (state.func_177230_c().func_180639_a(world, pos, state, player, hand, facing, hitX, hitY, hitZ)) return EnumActionResult.SUCCESS;
        }
        if (stack.func_190926_b() || event.getUseItem() == Event.Result.DENY) return EnumActionResult.PASS;
        if (func_73083_d()) {
            int meta = stack.func_77960_j(), count = stack.func_190916_E();
            EnumActionResult r = stack.func_179546_a(player, world, pos, hand, facing, hitX, hitY, hitZ);
            stack.func_77964_b(meta);
            stack.func_190920_e(count);
            return r;
        }
        return stack.func_179546_a(player, world, pos, hand, facing, hitX, hitY, hitZ);
    }
}
