// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block.state;

import com.google.common.collect.ImmutableMap;
import java.util.Collection;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.block.Block;
import net.minecraft.block.material.EnumPushReaction;
import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Each query is a default method that hands this state to its block, or for two of them combines
 * material and full-cube checks inline, where Minecraft's state class implements these methods
 * itself. An implementation therefore needs to supply only the property accessors and the block.
 */
public interface IBlockState extends IBlockProperties, IBlockBehaviors {
    Collection<IProperty<?>> func_177227_a();
    <T extends Comparable<T>> T func_177229_b(IProperty<T> property);
    <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value);
    <T extends Comparable<T>> IBlockState func_177231_a(IProperty<T> property);
    ImmutableMap<IProperty<?>, Comparable<?>> func_177228_b();
    Block func_177230_c();

    default Block getBlock() { return func_177230_c(); }
    default <T extends Comparable<T>> T getValue(IProperty<T> property) { return func_177229_b(property); }
    default <T extends Comparable<T>, V extends T> IBlockState withProperty(IProperty<T> property, V value) { return func_177226_a(property, value); }

    default Material func_185904_a() { return func_177230_c().func_149688_a(this); }
    default boolean func_185913_b() { return func_177230_c().func_149730_j(this); }
    default int func_185891_c() { return func_177230_c().func_149717_k(this); }
    default int func_185906_d() { return func_177230_c().func_149750_m(this); }
    default boolean func_185895_e() { return func_177230_c().func_149710_n(this); }
    default boolean func_185916_f() { return func_177230_c().func_185481_k(this); }
    default MapColor func_185909_g(IBlockAccess world, BlockPos pos) { return func_177230_c().func_180659_g(this, world, pos); }
    default IBlockState func_185907_a(Rotation rot) { return func_177230_c().func_185499_a(this, rot); }
    default IBlockState func_185902_a(Mirror mirror) { return func_177230_c().func_185471_a(this, mirror); }
    default boolean func_185917_h() { return func_177230_c().func_149686_d(this); }
    default EnumBlockRenderType func_185901_i() { return func_177230_c().func_149645_b(this); }
    default int func_185889_a(IBlockAccess world, BlockPos pos) { return func_177230_c().func_185484_c(this, world, pos); }
    default boolean func_185898_k() { return func_185904_a().func_76230_c() && func_185917_h(); }
    default boolean func_185915_l() { return func_177230_c().func_149721_r(this); }
    default boolean func_185897_m() { return func_177230_c().func_149744_f(this); }
    default int func_185911_a(IBlockAccess world, BlockPos pos, EnumFacing side) { return func_177230_c().func_180656_a(this, world, pos, side); }
    default int func_185893_b(IBlockAccess world, BlockPos pos, EnumFacing side) { return func_177230_c().func_176211_b(this, world, pos, side); }
    default boolean func_185912_n() { return func_177230_c().func_149740_a(this); }
    default int func_185888_a(World world, BlockPos pos) { return func_177230_c().func_180641_l(this, world, pos); }
    default float func_185887_b(World world, BlockPos pos) { return func_177230_c().func_176195_g(this, world, pos); }
    default float func_185903_a(EntityPlayer player, World world, BlockPos pos) { return func_177230_c().func_180647_a(this, player, world, pos); }
    default EnumPushReaction func_185905_o() { return func_177230_c().func_149656_h(this); }
    default IBlockState func_185899_b(IBlockAccess world, BlockPos pos) { return func_177230_c().func_176221_a(this, world, pos); }
    default AxisAlignedBB func_185918_c(World world, BlockPos pos) { return func_177230_c().func_180640_a(this, world, pos); }
    default boolean func_185894_c(IBlockAccess world, BlockPos pos, EnumFacing side) { return func_177230_c().func_176225_a(this, world, pos, side); }
    default boolean func_185914_p() { return func_177230_c().func_149662_c(this); }
    @Nullable default AxisAlignedBB func_185890_d(IBlockAccess world, BlockPos pos) { return func_177230_c().func_180646_a(this, world, pos); }
    default void func_185908_a(World world, BlockPos pos, AxisAlignedBB mask, List<AxisAlignedBB> out, @Nullable Entity entity, boolean actual) {
        func_177230_c().func_185477_a(this, world, pos, mask, out, entity, actual);
    }
    default AxisAlignedBB func_185900_c(IBlockAccess world, BlockPos pos) { return func_177230_c().func_185496_a(this, world, pos); }
    default RayTraceResult func_185910_a(World world, BlockPos pos, Vec3d start, Vec3d end) { return func_177230_c().func_180636_a(this, world, pos, start, end); }
    default boolean func_185896_q() { return func_185904_a().func_76218_k() && func_185917_h(); }
    default BlockFaceShape func_193401_d(IBlockAccess world, BlockPos pos, EnumFacing face) { return func_177230_c().func_193383_a(world, this, pos, face); }
    default boolean func_189547_a(World world, BlockPos pos, int id, int param) { return func_177230_c().func_189539_a(this, world, pos, id, param); }
    default void func_189546_a(World world, BlockPos pos, Block block, BlockPos from) { func_177230_c().func_189540_a(this, world, pos, block, from); }

    default int getLightOpacity(IBlockAccess world, BlockPos pos) { return func_177230_c().getLightOpacity(this, world, pos); }
    default int getLightValue(IBlockAccess world, BlockPos pos) { return func_177230_c().getLightValue(this, world, pos); }
    default boolean isSideSolid(IBlockAccess world, BlockPos pos, EnumFacing side) { return func_177230_c().isSideSolid(this, world, pos, side); }
    default boolean doesSideBlockRendering(IBlockAccess world, BlockPos pos, EnumFacing side) { return func_177230_c().doesSideBlockRendering(this, world, pos, side); }
}
