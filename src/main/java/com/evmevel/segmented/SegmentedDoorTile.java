/*
 * Runs a multi-block sliding door in which every block holds one of these tile entities, and keeps
 * all of a door's blocks in step. The top block of each vertical stack is its root: refreshColumn
 * numbers the stack and copies one donor's state into every block, and columns() links roots of
 * the same height that stand side by side into a single door. Player actions, configuration and
 * redstone each go through columns() and members() and check permissions on every block. They then
 * call moveTogether, which starts one timed motion on every root and mirrors it down each stack.
 * Motion is stored as a start pose, a target, a start tick and a duration, so pose() can be worked
 * out for any tick, and the identity and sequence pair lets clients drop stale updates. Power
 * requests are merged through a revision counter and deferred tasks, and the configuring flag
 * holds them back while a batch of blocks is rewritten.
 */
package com.evmevel.segmented;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.DoorWaterGush;
import com.evmevel.blocks.OpeningFluids;
import com.evmevel.blocks.RenderFluidPresence;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.HousingCategoryPolicy;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class SegmentedDoorTile extends TileEntity implements ITickable, RedstoneChannelMember {
   /**
    * Height limit for a stack: refreshColumn stops without changing anything when a stack is
    * taller than this, and read clamps the saved height to it.
    */
   public static final int MAX_HEIGHT = 32;
   /**
    * Limit on linked columns; columns() throws as soon as its walk would add one more.
    */
   public static final int MAX_COLUMNS = 32;
   public final ContainedFluids fluids = new ContainedFluids(this);
   /**
    * Only tested for being nonzero here, and read keeps only its low four bits.
    */
   public int waterOutlets;
   /**
    * One random id is made per moveTogether call and copied to every root and row it moves, so all
    * blocks of one motion share it.
    */
   public UUID motionIdentity;
   /**
    * Number of rows below the stack's top block; zero marks the root, and root() finds the top by
    * going up this many blocks.
    */
   public int topOffset;
   /**
    * Stack height copied to every member; panel() and members() accept a block as part of the
    * stack only when its height matches the root's.
    */
   public int height = 1;
   /**
    * Ticks one section takes to cover the full range; configuration accepts 5 to 30, and reads
    * clamp to the same range.
    */
   public int ticksPerSection = 10;
   /**
    * Door texture index; -1 is the default and the fallback whenever a saved or item value is
    * missing or fails validTexture.
    */
   public int texture = -1;
   /**
    * Left-to-right index of this block's column, set by refreshSpan.
    */
   public int column;
   public int columns = 1;
   public SegmentedCellArtwork cellArtwork = SegmentedCellArtwork.INHERITED;
   /**
    * Copy of a saved artwork entry that could not be parsed; writeCellArtwork writes it back while
    * no explicit override replaces it, and every successful artwork change clears it.
    */
   private NBTBase opaqueCellArtwork;

   public int effectiveTexture() {
      return this.cellArtwork.effective(this.texture);
   }

   private void readCellArtwork(NBTTagCompound tag) {
      // A present key must be an int entry or requireCellTexture throws, and the value is then
      // checked by explicit using validTexture; a missing key means the block inherits the door
      // texture. If anything throws, cellArtwork is left as it was.
      SegmentedCellArtwork next = tag.func_74764_b("SegmentedCellTexture") ? SegmentedCellArtwork.explicit(requireCellTexture(tag), SegmentedDoorTile::validTexture) : SegmentedCellArtwork.INHERITED;
      this.cellArtwork = next;
      // A successful read drops any unreadable entry kept from an earlier load.
      this.opaqueCellArtwork = null;
   }

   private static int requireCellTexture(NBTTagCompound tag) {
      if (!tag.func_150297_b("SegmentedCellTexture", 3)) {
         throw new IllegalArgumentException("Invalid segment artwork type");
      } else {
         return tag.func_74762_e("SegmentedCellTexture");
      }
   }

   private void readSavedCellArtwork(NBTTagCompound tag) {
      try {
         this.readCellArtwork(tag);
      } catch (IllegalArgumentException unsupported) {
         // Keep unreadable artwork data so it is written back unchanged.
         this.cellArtwork = SegmentedCellArtwork.INHERITED;
         this.opaqueCellArtwork = tag.func_74781_a("SegmentedCellTexture").func_74737_b();
      }

   }

   private void writeCellArtwork(NBTTagCompound tag) {
      // An explicit override always wins over the kept unreadable copy; with neither, the key is
      // removed so the tag carries no artwork entry.
      if (this.opaqueCellArtwork != null && !this.cellArtwork.overridden) {
         tag.func_74782_a("SegmentedCellTexture", this.opaqueCellArtwork.func_74737_b());
      } else if (this.cellArtwork.overridden) {
         tag.func_74768_a("SegmentedCellTexture", this.cellArtwork.choice);
      } else {
         tag.func_82580_o("SegmentedCellTexture");
      }

   }

   /**
    * On save, a value equal to SegmentedDoorSettings.LEGACY leaves the column index and count out
    * of the tag.
    */
   public SegmentedDoorSettings settings = SegmentedDoorSettings.DEFAULT;
   /**
    * Where the current motion is heading; together with from, started and duration it defines
    * pose().
    */
   public boolean targetOpen;
   /**
    * When true, this block's own redstone input counts toward the door signal and also enables
    * channel-driven activation. It defaults to true, including when the key is missing on read.
    */
   public boolean localRedstone = true;
   /**
    * With negative activation, the door opens when the combined signal equals this value, so false
    * makes a powered door close.
    */
   public boolean signalOpens = true;
   /**
    * Set by refreshColumn once the stack has been numbered; columns() refuses to work from an
    * unformed root.
    */
   public boolean formed;
   /**
    * Marks a block whose settings were chosen explicitly; refreshColumn prefers a configured donor
    * and keeps this set on any block that already had it.
    */
   public boolean configured;
   /**
    * Pose at the tick started, from 0 for closed to 1 for open; reads clamp it to that range.
    */
   public double from;
   public long started;
   /**
    * Bumped by each move and each stack rebuild; clients use it together with identity to ignore
    * older packets.
    */
   public long sequence;
   public int duration = 1;
   /**
    * Random per block when constructed, then replaced by the donor's id during refreshColumn, so
    * every block of a stack ends up sharing one.
    */
   public UUID identity = UUID.randomUUID();
   private ChannelList channels;
   /**
    * Last value passed to setChannelSignal; any member holding it makes the whole door count as
    * powered in applyPower.
    */
   private boolean channelSignal;
   /**
    * Keeps scheduleRefresh from queuing a second deferred refresh while one is waiting.
    */
   private boolean pending;
   private boolean powerPending;
   /**
    * Set on every root during a configuration batch so requestPower queues nothing until the batch
    * ends.
    */
   private boolean configuring;
   /**
    * Client-side gate that is set by the first read of saved or synced data.
    */
   private boolean ready;
   /**
    * Bumped on the root for every power request; applyPower copies it into powerHandledRevision on
    * each root, so refreshPower skips work when no root has an unhandled request.
    */
   private long powerRevision;
   private long powerHandledRevision;
   public volatile boolean clientBaked;
   /**
    * When true, the root is not drawn in render pass 0.
    */
   public boolean clientSuppressed;
   public boolean clientAwaitingChunk;

   public SegmentedDoorTile() {
      this.channels = ChannelList.EMPTY;
      // Starting one below the initial revision of 0 makes the first power refresh of a fresh root
      // count as changed.
      this.powerHandledRevision = -1L;
   }

   public boolean ready() {
      // On the server a block is ready while it is valid and in a world; on the client it must
      // also have read data once, so rendering never starts from default fields.
      return !this.func_145837_r() && this.field_145850_b != null && (!this.field_145850_b.field_72995_K || this.ready);
   }

   public boolean isRoot() {
      return this.topOffset == 0;
   }

   public SegmentedDoorTile root() {
      // If the top block is missing or unloaded, at returns null and the block acts as its own
      // root, so callers always receive a tile.
      SegmentedDoorTile tile = this.topOffset == 0 ? this : at(this.field_145850_b, this.field_174879_c.func_177981_b(this.topOffset));
      return tile == null ? this : tile;
   }

   public static SegmentedDoorTile at(World world, BlockPos pos) {
      // Returns null for a null world, an unloaded position or a different tile type, and in the
      // first two cases the tile is not looked up at all.
      if (world != null && world.func_175667_e(pos)) {
         TileEntity tile = world.func_175625_s(pos);
         return tile instanceof SegmentedDoorTile ? (SegmentedDoorTile)tile : null;
      } else {
         return null;
      }
   }

   public EnumFacing facing() {
      IBlockState state = this.field_145850_b == null ? null : this.field_145850_b.func_180495_p(this.field_174879_c);
      // Falls back to NORTH when there is no world or the block at this position is not a
      // SegmentedDoorBlock.
      return state != null && state.func_177230_c() instanceof SegmentedDoorBlock ? (EnumFacing)state.func_177229_b(SegmentedDoorBlock.FACING) : EnumFacing.NORTH;
   }

   private SegmentedDoorTile neighbor(EnumFacing face) {
      SegmentedDoorTile tile = at(this.field_145850_b, this.field_174879_c.func_177972_a(face));
      // Only blocks with the same facing count as neighbours, so doors facing different ways never
      // join.
      return tile != null && tile.facing() == this.facing() ? tile : null;
   }

   public double pose(double partial) {
      // Progress is elapsed ticks plus the partial tick, divided by duration and clamped to 0..1.
      // For example, with from 0.25, opening, duration 30 and 15 ticks elapsed, t is 0.5 and the
      // pose is 0.25 + 0.75 × 0.5 = 0.625.
      double t = Math.max(0.0D, Math.min(1.0D, ((double)(this.field_145850_b.func_82737_E() - this.started) + partial) / (double)Math.max(1, this.duration)));
      return this.from + ((this.targetOpen ? 1 : 0) - this.from) * t;
   }

   public boolean closed() {
      SegmentedDoorTile root = this.root();
      // Reads the root's motion, so any block answers for its whole stack; the result is true only
      // when the target is closed and the pose has reached 0.
      return !root.targetOpen && root.pose(0.0D) <= 0.0D;
   }

   public void scheduleRefresh() {
      // Server only; the pending flag folds repeated calls into one deferred task.
      if (this.field_145850_b != null && !this.field_145850_b.field_72995_K && !this.pending) {
         this.pending = true;
         DeferredTileLoad.schedule(this, () -> {
            this.pending = false;
            // The stack is rebuilt before power is requested, so the power pass sees the current
            // layout.
            this.refreshColumn();
            this.requestPower();
         });
      }
   }

   private void requestPower() {
      SegmentedDoorTile owner = this.root();
      if (this.field_145850_b != null && !this.field_145850_b.field_72995_K) {
         // The revision is bumped even when nothing new is scheduled, so an already queued task or
         // configure's direct refreshPower still sees this request.
         ++owner.powerRevision;
         // While configuring, nothing is queued; configure bumps the revision and calls
         // refreshPower itself after the batch.
         if (!owner.powerPending && !owner.configuring) {
            owner.powerPending = true;
            DeferredTileLoad.schedule(owner, () -> {
               owner.powerPending = false;
               owner.refreshPower();
            });
         }
      }
   }

   public void refreshColumn() {
      if (this.field_145850_b != null && !this.field_145850_b.field_72995_K) {
         SegmentedDoorTile top = this;

         SegmentedDoorTile next;
         int count;
         // Climbs to the top block of the stack, giving up unchanged once more than MAX_HEIGHT
         // blocks are found.
         for(count = 1; (next = top.neighbor(EnumFacing.UP)) != null; top = next) {
            ++count;
            if (count > MAX_HEIGHT) {
               return;
            }
         }

         // The member that carries the most complete state donates it to the whole column.
         List<SegmentedDoorTile> members = new ArrayList();
         SegmentedDoorTile source = top;
         // Walks back down from the top, so a block's index in members equals its expected
         // topOffset.
         for(SegmentedDoorTile member = top; member != null; member = member.neighbor(EnumFacing.DOWN)) {
            if (members.size() >= MAX_HEIGHT) {
               return;
            }

            members.add(member);
            // Scanning from the top, a formed block replaces the donor if the donor is unformed,
            // if it is configured and the donor is not, or if it is taller. For example, with an
            // unformed top, a formed second block of height 2 and a formed, configured third block
            // of height 2, the third block becomes the donor.
            if (member.formed && (!source.formed || member.configured && !source.configured || member.height > source.height)) {
               source = member;
            }
         }

         boolean topology = false;

         for(int i = 0; i < members.size(); ++i) {
            // The stack is consistent only if every block is formed, sits at its index and stores
            // the full height; adding a block under a formed 3-high stack gives height 3 against a
            // size of 4 and forces a rebuild.
            if (!members.get(i).formed || members.get(i).topOffset != i || members.get(i).height != members.size()) {
               topology = true;
            }
         }

         if (!topology) {
            // Even an unchanged stack renumbers its columns, since neighbouring stacks may have
            // changed.
            top.refreshSpan();
            return;
         }

         // Every value is copied out first because the loop overwrites the donor's own fields,
         // which would change its pose() partway through.
         double current = source.pose(0.0D);
         boolean target = source.targetOpen;
         long nextSequence = source.sequence + 1L;
         UUID id = source.identity;
         ChannelList selected = source.channels;
         int speed = source.ticksPerSection;
         boolean local = source.localRedstone;
         boolean invert = source.signalOpens;
         boolean custom = source.configured;

         for(int i = 0; i < members.size(); ++i) {
            SegmentedDoorTile member = members.get(i);
            boolean wasFormed = member.formed;
            boolean wasConfigured = member.configured;
            ChannelList old = member.channels;
            member.topOffset = i;
            member.height = members.size();
            member.formed = true;
            member.from = current;
            member.targetOpen = target;
            // The motion restarts at the current tick from the donor's current pose, so the
            // rebuilt stack continues from where it was.
            member.started = this.field_145850_b.func_82737_E();
            // Duration is recomputed for the new full height: 4 rows at 10 ticks, opening from
            // 0.25, gives ceil(4 × 10 × 0.75) = 30 ticks.
            member.duration = Math.max(1, (int)Math.ceil((double)member.height * (double)speed * Math.abs((double)(target ? 1 : 0) - current)));
            member.sequence = nextSequence;
            member.identity = id;
            member.channels = selected;
            member.ticksPerSection = speed;
            member.localRedstone = local;
            member.signalOpens = invert;
            member.configured = custom || wasConfigured;
            member.texture = source.texture;
            // Blocks that were neither formed nor configured take the donor's settings whole; the
            // others combine theirs with the donor's through shared.
            member.settings = !wasFormed && !wasConfigured ? source.settings : member.settings.shared(source.settings);
            member.func_70296_d();
            member.sync();
            // The old list is passed so the channel registry can move this block off channels it
            // no longer uses.
            RedstoneChannels.channelChanged(member, old);
         }

         top.refreshSpan();
      }
   }

   private void refreshSpan() {
      SegmentedDoorWindows.invalidate(this.field_145850_b);

      List<SegmentedDoorTile> roots;
      try {
         // An incomplete or too-wide door keeps its old column numbers.
         roots = this.columns();
      } catch (IllegalArgumentException incomplete) {
         return;
      }

      // Number the columns from left to right along the door's facing.
      EnumFacing right = this.facing().func_176746_e();
      // Roots are ordered by their position projected onto the door's right axis; with a right
      // axis of +X, roots at x = 10, 11 and 12 get indexes 0, 1 and 2.
      roots.sort(Comparator.comparingInt((t) -> {
         return t.field_174879_c.func_177958_n() * right.func_82601_c() + t.field_174879_c.func_177952_p() * right.func_82599_e();
      }));

      for(int index = 0; index < roots.size(); ++index) {
         SegmentedDoorTile root = roots.get(index);

         for(int row = 0; row < root.height; ++row) {
            SegmentedDoorTile member = at(this.field_145850_b, root.field_174879_c.func_177979_c(row));
            // Only blocks whose numbering actually changed are marked and synced.
            if (member != null && (member.column != index || member.columns != roots.size())) {
               member.column = index;
               member.columns = roots.size();
               member.sync();
            }
         }
      }

   }

   public SegmentedDoorTile panel(int row) {
      SegmentedDoorTile member = at(this.field_145850_b, this.field_174879_c.func_177979_c(row));
      // A row that is missing or belongs to another layout falls back to this block, so callers
      // always get a tile.
      return member != null && member.topOffset == row && member.height == this.height ? member : this;
   }

   public boolean hasGlass() {
      for(int row = 0; row < this.height; ++row) {
         // One row with a window or a frame texture is enough to need the glass pass.
         if (this.panel(row).settings.window || this.panel(row).frameTexture()) {
            return true;
         }
      }

      return false;
   }

   public boolean frameTexture() {
      int selected = this.effectiveTexture();
      // A negative texture has no category, so it never counts as a frame.
      String category = selected < 0 ? "" : ScreenHousingTextures.category(selected);
      return "Frame".equals(category) || "Frames".equals(category);
   }

   private boolean uniformArtwork = true;

   public boolean uniformArtwork() {
      return this.uniformArtwork;
   }

   public boolean canBake() {
      // Baking needs the settings checked here: default tread, position and direction values and
      // no straight mode. Any other combination returns false at once.
      if (this.settings.treadPixels == 16 && this.settings.position == 0 && this.settings.direction == 0 && !this.settings.straight) {
         this.uniformArtwork = true;
         int first = this.effectiveTexture();

         for(int row = 0; row < this.height; ++row) {
            SegmentedDoorTile member = this.panel(row);
            // One row with complex artwork, non-native panel settings, a texture at or above
            // BUILTIN_COUNT or a frame texture stops baking for the whole stack.
            if (SegmentedArtwork.complex(member.effectiveTexture()) || !member.settings.nativePanel() || member.effectiveTexture() >= ScreenHousingTextures.BUILTIN_COUNT || member.frameTexture()) {
               return false;
            }

            // uniformArtwork ends false when any row's texture differs from this block's; an early
            // false return leaves it as far as the scan had reached.
            if (member.effectiveTexture() != first) {
               this.uniformArtwork = false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public List<SegmentedDoorTile> columns() {
      SegmentedDoorTile root = this.root();
      // A root that has not been formed cannot be linked, so callers get the exception.
      if (root.formed) {
         LinkedHashSet<SegmentedDoorTile> result = new LinkedHashSet();
         ArrayDeque<SegmentedDoorTile> queue = new ArrayDeque();
         result.add(root);
         queue.add(root);

         // Breadth-first walk over side-by-side columns of the same height.
         while(!queue.isEmpty()) {
            SegmentedDoorTile current = queue.removeFirst();
            EnumFacing right = current.facing().func_176746_e();
            EnumFacing[] sides = new EnumFacing[]{right, right.func_176734_d()};
            int sideCount = sides.length;

            for(int i = 0; i < sideCount; ++i) {
               EnumFacing side = sides[i];
               // Each side position must be loaded; an unloaded side throws instead of being
               // treated as the door's edge.
               if (!this.field_145850_b.func_175667_e(current.field_174879_c.func_177972_a(side))) {
                  throw new IllegalArgumentException("Load the complete segmented door before changing it");
               }

               SegmentedDoorTile other = current.neighbor(side);
               // Only roots of the same height join. The set's insertion order makes the returned
               // list start with this block's root, which moveTogether uses as its leader.
               if (other != null && other.isRoot() && other.height == root.height && !result.contains(other)) {
                  if (result.size() >= MAX_COLUMNS) {
                     throw new IllegalArgumentException("Segmented door supports at most 32 linked columns");
                  }

                  result.add(other);
                  queue.add(other);
               }
            }
         }

         return new ArrayList(result);
      } else {
         throw new IllegalArgumentException("Complete the segmented column (maximum 32 sections)");
      }
   }

   private List<SegmentedDoorTile> members(List<SegmentedDoorTile> roots) {
      List<SegmentedDoorTile> result = new ArrayList();
      Iterator iterator = roots.iterator();

      while(iterator.hasNext()) {
         SegmentedDoorTile root = (SegmentedDoorTile)iterator.next();

         for(int row = 0; row < root.height; ++row) {
            SegmentedDoorTile member = at(this.field_145850_b, root.field_174879_c.func_177979_c(row));
            // Every row of every column must exist and agree on facing, height and offset;
            // otherwise nothing is changed and the caller gets an exception.
            if (member == null || member.facing() != root.facing() || member.height != root.height || member.topOffset != row) {
               throw new IllegalArgumentException("Load the complete segmented door before changing it");
            }

            result.add(member);
         }
      }

      return result;
   }

   private void permissions(EntityPlayer player, List<SegmentedDoorTile> members) {
      Iterator iterator = members.iterator();

      SegmentedDoorTile tile;
      do {
         if (!iterator.hasNext()) {
            return;
         }

         tile = (SegmentedDoorTile)iterator.next();
      } while(this.field_145850_b.func_175660_a(player, tile.field_174879_c) && player.func_175151_a(tile.field_174879_c, EnumFacing.UP, player.func_184614_ca()));

      throw new IllegalArgumentException("Segmented door is protected");
   }

   public void toggle(EntityPlayer player) {
      // Doors with positive activation can only be moved by redstone.
      if (this.root().settings.activation > 0) {
         throw new IllegalArgumentException("This door is controlled by redstone");
      } else {
         List<SegmentedDoorTile> roots = this.columns();
         this.permissions(player, this.members(roots));
         // The new state is the inverse of the target of this block's root, and it is applied to
         // every linked column.
         boolean open = !this.root().targetOpen;
         moveTogether(roots, open);
      }
   }

   public void operate(EntityPlayer player, boolean open) {
      if (this.root().settings.activation > 0) {
         throw new IllegalArgumentException("This door is controlled by redstone");
      } else {
         List<SegmentedDoorTile> roots = this.columns();
         this.permissions(player, this.members(roots));
         moveTogether(roots, open);
      }
   }

   public void configure(EntityPlayer player, ChannelList next, int ticks, boolean local, boolean opens) {
      // Arguments are checked before any block is touched.
      if (ticks >= 5 && ticks <= 30 && next != null) {
         List<SegmentedDoorTile> roots = this.columns();
         List<SegmentedDoorTile> members = this.members(roots);
         this.permissions(player, members);
         Iterator iterator = roots.iterator();

         while(iterator.hasNext()) {
            SegmentedDoorTile root = (SegmentedDoorTile)iterator.next();
            // Flags every root first so the channel changes below queue no power tasks partway
            // through the batch.
            root.configuring = true;
         }

         try {
            iterator = members.iterator();

            while(iterator.hasNext()) {
               SegmentedDoorTile tile = (SegmentedDoorTile)iterator.next();
               ChannelList old = tile.channels;
               tile.channels = next;
               tile.ticksPerSection = ticks;
               tile.localRedstone = local;
               tile.signalOpens = opens;
               // Negative activation makes power follow the channel and local-input settings set
               // here.
               tile.settings = tile.settings.activation(-1);
               tile.configured = true;
               tile.func_70296_d();
               tile.sync();
               RedstoneChannels.channelChanged(tile, old);
            }
         } finally {
            iterator = roots.iterator();

            while(iterator.hasNext()) {
               SegmentedDoorTile root = (SegmentedDoorTile)iterator.next();
               root.configuring = false;
            }

         }

         // Queued power work was held back during the batch, so the revision is bumped and the
         // door re-evaluated here directly.
         ++this.root().powerRevision;
         this.root().refreshPower();
      } else {
         throw new IllegalArgumentException("Invalid segmented door settings");
      }
   }

   public static boolean validTexture(int choice) {
      // Accepts -1, custom materials, and built-in choices that are valid, visible and either
      // general or in a door, double door or frame category.
      return choice == -1 || CustomBlockMaterials.isCustom(choice) || ScreenHousingTextures.validChoice(choice) && ScreenHousingTextures.visible(choice) && (ScreenHousingTextures.generalTexture(choice) || HousingCategoryPolicy.door(ScreenHousingTextures.category(choice)) || HousingCategoryPolicy.doubleDoor(ScreenHousingTextures.category(choice)) || "Frames".equals(ScreenHousingTextures.category(choice)) || "Frame".equals(ScreenHousingTextures.category(choice)));
   }

   public void configureTexture(EntityPlayer player, int choice) {
      if (!validTexture(choice)) {
         throw new IllegalArgumentException("Invalid Segmented Door texture");
      } else {
         List<SegmentedDoorTile> all = this.members(this.columns());
         this.permissions(player, all);
         Iterator iterator = all.iterator();

         while(iterator.hasNext()) {
            SegmentedDoorTile tile = (SegmentedDoorTile)iterator.next();
            tile.texture = choice;
            // A new door texture resets every block's artwork override to inherit it.
            tile.cellArtwork = SegmentedCellArtwork.INHERITED;
            tile.opaqueCellArtwork = null;
            tile.configured = true;
            tile.func_70296_d();
            tile.sync();
         }

      }
   }

   public void configureCellTexture(EntityPlayer player, int choice, boolean inherit) {
      // explicit checks the choice with validTexture, while inherit ignores the choice entirely.
      SegmentedCellArtwork next = inherit ? SegmentedCellArtwork.INHERITED : SegmentedCellArtwork.explicit(choice, SegmentedDoorTile::validTexture);
      List<SegmentedDoorTile> all = this.members(this.columns());
      this.permissions(player, all);
      // Permission is checked on the whole door, but only this block's artwork changes.
      this.cellArtwork = next;
      this.opaqueCellArtwork = null;
      this.configured = true;
      this.func_70296_d();
      this.sync();
   }

   public NBTTagCompound configuration() {
      NBTTagCompound tag = new NBTTagCompound();
      this.settings.write(tag);
      this.writeCellArtwork(tag);
      tag.func_74768_a("SegmentedTexture", this.texture);
      tag.func_74768_a("SegmentedSpeed", this.ticksPerSection);
      tag.func_74757_a("SegmentedLocalRedstone", this.localRedstone);
      tag.func_74757_a("SegmentedSignalOpens", this.signalOpens);
      // Configured is always written as true, so settings applied from this tag mark blocks as
      // configured.
      tag.func_74757_a("SegmentedConfigured", true);
      return tag;
   }

   public NBTTagCompound itemSettings() {
      NBTTagCompound tag = this.configuration();
      ChannelData.write(tag, this.channels);
      return tag;
   }

   public void applyItemConfiguration(NBTTagCompound tag, ChannelList selected) {
      // Artwork is read first; if it throws, no other field has been changed. Missing booleans
      // read as false here, unlike the load path where they default to true, and a missing speed
      // reads as 0 and clamps to 5.
      this.readCellArtwork(tag);
      this.settings = SegmentedDoorSettings.read(tag);
      int choice = tag.func_74762_e("SegmentedTexture");
      this.texture = tag.func_150297_b("SegmentedTexture", 3) && validTexture(choice) ? choice : -1;
      this.ticksPerSection = Math.max(5, Math.min(30, tag.func_74762_e("SegmentedSpeed")));
      this.localRedstone = tag.func_74767_n("SegmentedLocalRedstone");
      this.signalOpens = tag.func_74767_n("SegmentedSignalOpens");
      this.channels = selected;
      this.configured = true;
   }

   public void configurePart(EntityPlayer player, ChannelList channels, int ticks, boolean local, boolean opens, int texture, SegmentedDoorSettings settings) {
      // Part mode gives the exact settings only to this block and lets the other blocks combine
      // theirs through shared.
      this.configureSettings(player, channels, ticks, local, opens, texture, settings, true);
   }

   public void configureAll(EntityPlayer player, ChannelList channels, int ticks, boolean local, boolean opens, int texture, SegmentedDoorSettings settings) {
      this.configureSettings(player, channels, ticks, local, opens, texture, settings, false);
   }

   public void configurePartArtwork(EntityPlayer player, ChannelList channels, int ticks, boolean local, boolean opens, int texture, SegmentedDoorSettings settings, SegmentedCellArtwork artwork) {
      if (artwork == null) {
         throw new IllegalArgumentException("Missing segment artwork");
      } else {
         this.configureSettings(player, channels, ticks, local, opens, texture, settings, true, artwork);
      }
   }

   private void configureSettings(EntityPlayer player, ChannelList channels, int ticks, boolean local, boolean opens, int texture, SegmentedDoorSettings settings, boolean part) {
      this.configureSettings(player, channels, ticks, local, opens, texture, settings, part, (SegmentedCellArtwork)null);
   }

   private void configureSettings(EntityPlayer player, ChannelList channels, int ticks, boolean local, boolean opens, int texture, SegmentedDoorSettings settings, boolean part, SegmentedCellArtwork artwork) {
      // An explicit artwork is validated before anything else; the window cache is then
      // invalidated even if the later checks throw.
      if (artwork != null && artwork.overridden && !validTexture(artwork.choice)) {
         throw new IllegalArgumentException("Invalid segment artwork");
      } else {
         SegmentedDoorWindows.invalidate(this.field_145850_b);
         if (channels != null && ticks >= 5 && ticks <= 30 && validTexture(texture) && settings != null) {
            List<SegmentedDoorTile> roots = this.columns();
            List<SegmentedDoorTile> all = this.members(roots);
            this.permissions(player, all);
            Iterator iterator = roots.iterator();

            while(iterator.hasNext()) {
               SegmentedDoorTile root = (SegmentedDoorTile)iterator.next();
               root.configuring = true;
            }

            try {
               iterator = all.iterator();

               while(iterator.hasNext()) {
                  SegmentedDoorTile tile = (SegmentedDoorTile)iterator.next();
                  // In part mode only this block receives the given settings unchanged.
                  SegmentedDoorSettings selected = part && tile != this ? tile.settings.shared(settings) : settings;
                  // Skip members that already match the requested configuration.
                  if (tile.configured && tile.channels.equals(channels) && tile.ticksPerSection == ticks && tile.localRedstone == local && tile.signalOpens == opens && tile.texture == texture && tile.settings.equals(selected) && (tile != this || artwork == null || tile.cellArtwork.equals(artwork))) {
                     continue;
                  }

                  ChannelList old = tile.channels;
                  tile.channels = channels;
                  tile.ticksPerSection = ticks;
                  tile.localRedstone = local;
                  tile.signalOpens = opens;
                  tile.texture = texture;
                  // Artwork applies only to the block the call started from.
                  if (tile == this && artwork != null) {
                     tile.cellArtwork = artwork;
                     tile.opaqueCellArtwork = null;
                  }

                  tile.settings = selected;
                  // Changed settings may move the panel, so the stored fluid geometry is thrown
                  // away.
                  tile.fluids.invalidateLocalGeometry();
                  tile.configured = true;
                  tile.func_70296_d();
                  tile.sync();
                  RedstoneChannels.channelChanged(tile, old);
               }
            } finally {
               iterator = roots.iterator();

               while(iterator.hasNext()) {
                  SegmentedDoorTile root = (SegmentedDoorTile)iterator.next();
                  root.configuring = false;
               }

            }

            ++this.root().powerRevision;
            this.root().refreshPower();
         } else {
            throw new IllegalArgumentException("Invalid Segmented Door settings");
         }
      }
   }

   private void refreshPower() {
      // Server only, and skipped while a configuration batch is running on this root.
      if (this.field_145850_b != null && !this.field_145850_b.field_72995_K && !this.configuring) {
         List roots;
         try {
            roots = this.columns();
         } catch (IllegalArgumentException tooWide) {
            return;
         }

         boolean changed = false;

         SegmentedDoorTile root;
         // The door needs work when any root has a request it has not handled.
         for(Iterator iterator = roots.iterator(); iterator.hasNext(); changed |= root.powerHandledRevision != root.powerRevision) {
            root = (SegmentedDoorTile)iterator.next();
         }

         if (!changed) {
            return;
         }

         this.applyPower(roots);
      }
   }

   public List<SegmentedDoorTile> refreshVehiclePower() {
      // Runs for doors inside a vehicle world whose underlying world is not a client, and applies
      // power regardless of revisions. It returns the linked roots, or an empty list when there is
      // nothing to do.
      if (this.field_145850_b instanceof VehicleWorld && !this.physicalClient()) {
         List roots;
         try {
            roots = this.columns();
         } catch (IllegalArgumentException incomplete) {
            return Collections.emptyList();
         }

         this.applyPower(roots);
         return roots;
      } else {
         return Collections.emptyList();
      }
   }

   private void applyPower(List<SegmentedDoorTile> roots) {
      boolean signal = false;
      boolean enabled = false;

      List loaded;
      try {
         loaded = this.members(roots);
      } catch (IllegalArgumentException incomplete) {
         // Returning here skips marking revisions as handled, so the request stays open for a
         // later refresh.
         return;
      }

      SegmentedDoorTile member;
      // The door is powered if any block holds a channel signal or has local redstone enabled
      // while its position is powered; it is enabled if any block uses local redstone or has
      // channels.
      for(Iterator memberIterator = loaded.iterator(); memberIterator.hasNext(); signal |= member.channelSignal || member.localRedstone && this.field_145850_b.func_175640_z(member.field_174879_c)) {
         member = (SegmentedDoorTile)memberIterator.next();
         enabled |= member.localRedstone || !member.channels.isEmpty();
      }

      SegmentedDoorTile root;
      // All roots are marked handled before moving, so the same request is not applied twice.
      for(Iterator rootIterator = roots.iterator(); rootIterator.hasNext(); root.powerHandledRevision = root.powerRevision) {
         root = (SegmentedDoorTile)rootIterator.next();
      }

      // Activation: negative follows the channel settings, 0 ignores redstone, 1 opens on signal, otherwise closes on signal.
      int activation = this.root().settings.activation;
      if (activation != 0) {
         if (enabled || activation > 0) {
            // With activation -1, signalOpens false and a signal present, open is (true == false),
            // so the door closes. With activation 2 and no signal, the door opens.
            boolean open = activation < 0 ? signal == this.root().signalOpens : (activation == 1 ? signal : !signal);
            moveTogether(roots, open);
         }

      }
   }

   private static void moveTogether(List<SegmentedDoorTile> roots, boolean open) {
      boolean changing = false;

      SegmentedDoorTile root;
      // If every root already targets the requested state, nothing happens, so repeated equal
      // signals never restart a motion.
      for(Iterator iterator = roots.iterator(); iterator.hasNext(); changing |= root.targetOpen != open) {
         root = (SegmentedDoorTile)iterator.next();
      }

      if (changing) {
         // The leader's pose and speed drive every column, which keeps them aligned even if their
         // stored motions differed.
         SegmentedDoorTile leader = roots.get(0);
         double current = leader.pose(0.0D);
         long started = leader.field_145850_b.func_82737_E();
         int ticks = leader.ticksPerSection;
         // Sliding directions below 2 travel one row per section, others one column; 3 columns at
         // 10 ticks going from 0 to open gives 30 ticks.
         int rows = leader.settings.direction < 2 ? leader.height : leader.columns;
         int duration = Math.max(1, (int)Math.ceil((double)rows * (double)ticks * Math.abs((double)(open ? 1 : 0) - current)));
         UUID motion = UUID.randomUUID();
         Iterator tiles = roots.iterator();

         while(tiles.hasNext()) {
            SegmentedDoorTile tile = (SegmentedDoorTile)tiles.next();
            tile.move(open, motion, current, started, duration, ticks);
         }

      }
   }

   private void move(boolean open, UUID motion, double current, long start, int length, int ticks) {
      this.motionIdentity = motion;
      this.targetOpen = open;
      this.from = current;
      this.started = start;
      this.duration = length;
      this.ticksPerSection = ticks;
      // The sequence is bumped on the root and mirror copies it to every row, so clients drop
      // packets from the earlier motion.
      ++this.sequence;
      this.mirror();
      this.sync();
   }

   private void mirror() {
      // Row 0 is the root itself, so it gets the same fluid invalidation and water check as the
      // rows below.
      for(int row = 0; row < this.height; ++row) {
         SegmentedDoorTile member = at(this.field_145850_b, this.field_174879_c.func_177979_c(row));
         if (member != null) {
            member.motionIdentity = this.motionIdentity;
            member.ticksPerSection = this.ticksPerSection;
            member.from = this.from;
            member.targetOpen = this.targetOpen;
            member.started = this.started;
            member.duration = this.duration;
            member.sequence = this.sequence;
            member.fluids.invalidateLocalGeometry();
            // Blocks holding fluid or outlets are queued for water handling whenever the door
            // moves.
            if (member.fluids.any() || member.waterOutlets != 0) {
               DoorWaterGush.schedule(this.field_145850_b, member.field_174879_c);
            }

            member.func_70296_d();
         }
      }

   }

   public void func_73660_a() {
      // Only roots on the server tick, and only while from differs from the target's end value,
      // that is while a motion is unfinished.
      if (this.field_145850_b != null && !this.field_145850_b.field_72995_K && this.isRoot() && this.from != (double)(this.targetOpen ? 1 : 0)) {
         if (this.field_145850_b.func_82737_E() - this.started >= (long)this.duration) {
            // Snapping from to the end value ends the ticking until the next move; pose() already
            // returns that value once duration has passed.
            this.from = this.targetOpen ? 1.0D : 0.0D;
            this.mirror();
            this.sync();
         }

      }
   }

   public void onLoad() {
      super.onLoad();
      // Registered for interaction lookup at once, while channel registration waits for the
      // deferred task.
      SegmentedDoorInteractions.INDEX.add(this);
      EvmeVel.proxy.segmentedAppearanceChanged(this);
      this.scheduleRefresh();
      DeferredTileLoad.schedule(this, () -> {
         RedstoneChannels.register(this);
         if (this.fluids.any() || this.waterOutlets != 0) {
            DoorWaterGush.schedule(this.field_145850_b, this.field_174879_c);
         }

      });
   }

   public void func_145836_u() {
      super.func_145836_u();
      if (EvmeVel.proxy != null) {
         EvmeVel.proxy.segmentedAppearanceChanged(this);
      }

   }

   public void func_145843_s() {
      // Each registry this block joined is left before the superclass marks it invalid; chunk
      // unload below follows the same steps.
      SegmentedDoorWindows.invalidate(this.field_145850_b);
      SegmentedDoorInteractions.INDEX.remove(this);
      SegmentedDoorCollisions.remove(this);
      RedstoneChannels.unregister(this);
      super.func_145843_s();
      if (EvmeVel.proxy != null) {
         EvmeVel.proxy.segmentedAppearanceChanged(this);
      }

   }

   public void onChunkUnload() {
      SegmentedDoorWindows.invalidate(this.field_145850_b);
      SegmentedDoorInteractions.INDEX.remove(this);
      SegmentedDoorCollisions.remove(this);
      RedstoneChannels.unregister(this);
      super.onChunkUnload();
      if (EvmeVel.proxy != null) {
         EvmeVel.proxy.segmentedAppearanceChanged(this);
      }

   }

   public TileEntity channelTile() {
      return this;
   }

   public int getRedstoneChannel() {
      // Single-channel callers get the list's first entry.
      return this.channels.first();
   }

   public ChannelList getRedstoneChannels() {
      return this.channels;
   }

   public void setRedstoneChannel(int channel) {
      this.setRedstoneChannels(ChannelList.of(channel));
   }

   public void setRedstoneChannels(ChannelList next) {
      ChannelList old = this.channels;
      this.channels = next;
      RedstoneChannels.channelChanged(this, old);
      this.func_70296_d();
      this.sync();
      this.requestPower();
   }

   public boolean hasLocalRedstoneSignal() {
      // Local input is read by applyPower itself from the world.
      return false;
   }

   public void setChannelSignal(boolean powered) {
      // Only a real change in the signal triggers a power request.
      if (this.channelSignal != powered) {
         this.channelSignal = powered;
         this.requestPower();
      }

   }

   private void sync() {
      if (this.field_145850_b != null && !this.field_145850_b.field_72995_K) {
         // The same state is passed as old and new, so the block's data is pushed to clients
         // without changing the block.
         this.field_145850_b.func_184138_a(this.field_174879_c, this.field_145850_b.func_180495_p(this.field_174879_c), this.field_145850_b.func_180495_p(this.field_174879_c), 3);
      }

   }

   private boolean physicalClient() {
      World physical;
      // Follows vehicle worlds out to the world they sit in, which decides whether this is a
      // client.
      for(physical = this.field_145850_b; physical instanceof VehicleWorld; physical = ((VehicleWorld)physical).parent) {
      }

      return physical != null && physical.field_72995_K;
   }

   private boolean wetColumn() {
      for(int row = 0; row < this.height; ++row) {
         SegmentedDoorTile member = this.panel(row);
         // A stack is wet if any row holds fluid or touches water.
         if (member.fluids.any() || OpeningFluids.adjacentWater(this.field_145850_b, member.field_174879_c)) {
            return true;
         }
      }

      return false;
   }

   public NBTTagCompound func_189515_b(NBTTagCompound tag) {
      super.func_189515_b(tag);
      if (this.fluids.any()) {
         this.fluids.write(tag);
      }

      if (this.waterOutlets != 0) {
         tag.func_74768_a("SegmentedWaterOutlets", this.waterOutlets);
      }

      if (this.motionIdentity != null) {
         tag.func_186854_a("SegmentedMotion", this.motionIdentity);
      }

      this.settings.write(tag);
      // Legacy-setting doors leave out the column fields here; the update tag always adds them.
      if (!this.settings.equals(SegmentedDoorSettings.LEGACY)) {
         tag.func_74768_a("SegmentedColumn", this.column);
         tag.func_74768_a("SegmentedColumns", this.columns);
      }

      this.writeCellArtwork(tag);
      // A negative texture is left out and read back as -1.
      if (this.texture >= 0) {
         tag.func_74768_a("SegmentedTexture", this.texture);
      }

      ChannelData.write(tag, this.channels);
      tag.func_74768_a("SegmentedTopOffset", this.topOffset);
      tag.func_74768_a("SegmentedHeight", this.height);
      tag.func_74768_a("SegmentedSpeed", this.ticksPerSection);
      tag.func_74757_a("SegmentedOpen", this.targetOpen);
      tag.func_74757_a("SegmentedLocalRedstone", this.localRedstone);
      tag.func_74757_a("SegmentedSignalOpens", this.signalOpens);
      tag.func_74757_a("SegmentedFormed", this.formed);
      tag.func_74757_a("SegmentedConfigured", this.configured);
      tag.func_74780_a("SegmentedFrom", this.from);
      tag.func_74772_a("SegmentedStarted", this.started);
      tag.func_74772_a("SegmentedSequence", this.sequence);
      tag.func_74768_a("SegmentedDuration", this.duration);
      tag.func_186854_a("SegmentedIdentity", this.identity);
      return tag;
   }

   public void func_145839_a(NBTTagCompound tag) {
      // The old motion and layout values are captured so a client can tell below whether the
      // visible pose changed.
      boolean oldOpen = this.targetOpen;
      double oldFrom = this.from;
      int oldPosition = this.settings.position;
      int oldDirection = this.settings.direction;
      super.func_145839_a(tag);
      SegmentedDoorWindows.invalidate(this.field_145850_b);
      this.fluids.read(tag);
      this.waterOutlets = tag.func_74762_e("SegmentedWaterOutlets") & 15;
      this.motionIdentity = tag.func_186855_b("SegmentedMotion") ? tag.func_186857_a("SegmentedMotion") : null;
      this.readSavedCellArtwork(tag);
      this.settings = SegmentedDoorSettings.read(tag);
      // Out-of-range saved values are clamped: column 0 to 31, columns 1 to MAX_COLUMNS.
      this.column = Math.max(0, Math.min(31, tag.func_74762_e("SegmentedColumn")));
      this.columns = Math.max(1, Math.min(MAX_COLUMNS, tag.func_74762_e("SegmentedColumns")));
      this.texture = tag.func_150297_b("SegmentedTexture", 3) && validTexture(tag.func_74762_e("SegmentedTexture")) ? tag.func_74762_e("SegmentedTexture") : -1;
      // Marking ready before the remaining fields are read lets handleUpdateTag apply its
      // stale-packet check from the next update on.
      this.ready = true;
      this.channels = ChannelData.read(tag, 0);
      this.topOffset = Math.max(0, Math.min(31, tag.func_74762_e("SegmentedTopOffset")));
      this.height = Math.max(1, Math.min(MAX_HEIGHT, tag.func_74762_e("SegmentedHeight")));
      // A missing speed defaults to 10; any value is then clamped to 5..30.
      this.ticksPerSection = Math.max(5, Math.min(30, tag.func_74764_b("SegmentedSpeed") ? tag.func_74762_e("SegmentedSpeed") : 10));
      this.targetOpen = tag.func_74767_n("SegmentedOpen");
      this.localRedstone = !tag.func_74764_b("SegmentedLocalRedstone") || tag.func_74767_n("SegmentedLocalRedstone");
      this.signalOpens = !tag.func_74764_b("SegmentedSignalOpens") || tag.func_74767_n("SegmentedSignalOpens");
      this.formed = tag.func_74767_n("SegmentedFormed");
      this.configured = tag.func_74767_n("SegmentedConfigured");
      this.from = tag.func_74769_h("SegmentedFrom");
      // A non-finite pose would spread through pose(), so it is reset to closed before clamping.
      if (!Double.isFinite(this.from)) {
         this.from = 0.0D;
      }

      this.from = Math.max(0.0D, Math.min(1.0D, this.from));
      this.started = tag.func_74763_f("SegmentedStarted");
      this.sequence = Math.max(0L, tag.func_74763_f("SegmentedSequence"));
      // Duration is kept at least 1, which pose() also relies on.
      this.duration = Math.max(1, Math.min(960, tag.func_74762_e("SegmentedDuration")));
      if (tag.func_186855_b("SegmentedIdentity")) {
         this.identity = tag.func_186857_a("SegmentedIdentity");
      }

      // On a client root, a change in target, pose, position or direction in a wet stack
      // invalidates the fluid geometry of the whole stack.
      if (this.isRoot() && this.physicalClient() && (oldOpen != this.targetOpen || oldFrom != this.from || oldPosition != this.settings.position || oldDirection != this.settings.direction) && this.wetColumn()) {
         this.fluids.invalidateGeometry();
      }

      EvmeVel.proxy.segmentedAppearanceChanged(this);
      if (this.field_145850_b != null && !this.field_145850_b.field_72995_K) {
         // A server-side reload re-checks the stack layout and power.
         this.scheduleRefresh();
      }

   }

   public NBTTagCompound func_189517_E_() {
      NBTTagCompound tag = this.func_189515_b(new NBTTagCompound());
      // Column fields are always sent to clients, even for legacy settings that leave them out of
      // saves.
      tag.func_74768_a("SegmentedColumn", this.column);
      tag.func_74768_a("SegmentedColumns", this.columns);
      return tag;
   }

   public SPacketUpdateTileEntity func_189518_D_() {
      return new SPacketUpdateTileEntity(this.field_174879_c, 0, this.func_189517_E_());
   }

   public void onDataPacket(NetworkManager manager, SPacketUpdateTileEntity packet) {
      NBTTagCompound tag = packet.func_148857_g();
      // Ignore packets older than the state already held for the same door.
      if (tag.func_186855_b("SegmentedIdentity") && this.identity.equals(tag.func_186857_a("SegmentedIdentity")) && tag.func_74763_f("SegmentedSequence") < this.sequence) {
         return;
      }

      this.handleUpdateTag(tag);
   }

   public void handleUpdateTag(NBTTagCompound tag) {
      // Until the first read, any tag is accepted; afterwards a lower sequence for the same door
      // identity is ignored.
      if (this.ready && tag.func_186855_b("SegmentedIdentity") && this.identity.equals(tag.func_186857_a("SegmentedIdentity")) && tag.func_74763_f("SegmentedSequence") < this.sequence) {
         return;
      }

      this.func_145839_a(tag);
      if (this.field_145850_b != null) {
         // Marks this position for re-rendering so the new state shows.
         this.field_145850_b.func_175704_b(this.field_174879_c, this.field_174879_c);
      }

   }

   public boolean hasFastRenderer() {
      // The fast renderer is used only while the door is dry.
      return !RenderFluidPresence.wet(this);
   }

   public boolean shouldRenderInPass(int pass) {
      if (!this.ready()) {
         return false;
      } else if (pass == 0) {
         // Pass 0 draws the whole stack from its root, unless the root is suppressed.
         return this.isRoot() && !this.clientSuppressed;
      } else if (pass != 1) {
         return false;
      } else if (RenderFluidPresence.wet(this)) {
         return true;
      } else if (!this.isRoot()) {
         return false;
      } else {
         // A negative flag value falls back to hasGlass; otherwise the flag bit decides whether a
         // dry root draws in pass 1.
         int flags = EvmeVel.proxy == null ? -1 : EvmeVel.proxy.segmentedRenderFlags(this);
         return flags < 0 ? this.hasGlass() : (flags & 2) != 0;
      }
   }

   public AxisAlignedBB getRenderBoundingBox() {
      // For the default mode the box reaches from just below the stack to half a block above it
      // and out by the stack height on one side. For example, a 3-high stack facing north at z =
      // 100 covers z 100.2 to 104.01.
      if (this.settings.direction == 0 && !this.settings.straight && this.settings.position == 0) {
         double minX = -0.01D;
         double maxX = 1.01D;
         double minZ = 0.2D;
         double maxZ = (double)this.height + 1.01D;
         switch(this.facing()) {
         case SOUTH:
            minZ = -(double)this.height - 0.01D;
            maxZ = 0.8D;
            break;
         case WEST:
            minX = 0.2D;
            maxX = (double)this.height + 1.01D;
            minZ = -0.01D;
            maxZ = 1.01D;
            break;
         case EAST:
            minX = -(double)this.height - 0.01D;
            maxX = 0.8D;
            minZ = -0.01D;
            maxZ = 1.01D;
         }

         return new AxisAlignedBB((double)this.field_174879_c.func_177958_n() + minX, (double)(this.field_174879_c.func_177956_o() + 1 - this.height) - 0.01D, (double)this.field_174879_c.func_177952_p() + minZ, (double)this.field_174879_c.func_177958_n() + maxX, (double)this.field_174879_c.func_177956_o() + 1.51D, (double)this.field_174879_c.func_177952_p() + maxZ);
      } else {
         // Other modes use a cube reaching the travel span plus about one block in every
         // direction.
         double span = this.settings.direction < 2 ? (double)this.height : (double)this.columns;
         double reach = span + 1.01D;
         return new AxisAlignedBB((double)this.field_174879_c.func_177958_n() - reach, (double)this.field_174879_c.func_177956_o() - (double)this.height - reach, (double)this.field_174879_c.func_177952_p() - reach, (double)this.field_174879_c.func_177958_n() + reach + 1.0D, (double)this.field_174879_c.func_177956_o() + reach + 1.0D, (double)this.field_174879_c.func_177952_p() + reach + 1.0D);
      }
   }

   public double func_145833_n() {
      return 65536.0D;
   }

   public boolean shouldRefresh(World world, BlockPos pos, IBlockState before, IBlockState after) {
      // A new tile is made only when the block itself changes, so changes of block state alone
      // keep this tile and its fields.
      return before.func_177230_c() != after.func_177230_c();
   }
}
