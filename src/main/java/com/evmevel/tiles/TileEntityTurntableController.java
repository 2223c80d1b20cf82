/*
 * Runs a turntable. It scans a square of surface blocks in front of itself and claims each cell's
 * surface tile by position and key. It hands the captured contents to an EntityTurntable whose
 * UUID it keeps in captureId, and later restores them. Scans, rescans and restores are submitted
 * through TurntableTransactions; a restore or rescan asked for while one is busy is parked in the
 * queue fields and replayed by finishRequest. The tick method turns redstone edges into those
 * requests, rechecks surface ownership every 20 ticks and copies its running state into
 * clientRunning. Settings and edge flags persist through func_189515_b and func_145839_a, which
 * also carry the update packet.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.surface.SquareLayout;
import com.evmevel.surface.SurfaceController;
import com.evmevel.turntable.EntityTurntable;
import com.evmevel.turntable.TurntableEvents;
import com.evmevel.turntable.TurntableGeometry;
import com.evmevel.turntable.TurntableSettings;
import com.evmevel.turntable.TurntableSnapshot;
import com.evmevel.turntable.TurntableSurfaceLayout;
import com.evmevel.turntable.TurntableTextures;
import com.evmevel.turntable.TurntableTransactions;
import com.evmevel.turntable.TurntableTransfer;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleTransfer;
import com.evmevel.vehicle.VehicleWorld;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/**
 * Implements SurfaceController so each surface cell can ask whether this controller owns it, which
 * layout it belongs to, and whether it is active or locked.
 */
public final class TileEntityTurntableController extends TileEntity implements ITickable,SurfaceController{
    /**
     * Saved and written into each claimed surface tile as ownerKey; release, surfaceChanged and
     * the tick check both owner position and key, so a new controller at the same position does
     * not match old claims.
     */
    public UUID key=UUID.randomUUID();
    /**
     * Non-null while contents sit in an EntityTurntable: it locks the surface, makes
     * prepareCapture refuse, locks the scan height and keeps surface claims through
     * surfaceChanged.
     */
    public UUID captureId;
    /**
     * Set by prepareCapture; the tick starts redstone-driven requests only when it is non-null.
     */
    public UUID actor;
    public TurntableSurfaceLayout layout;
    /**
     * axis is reset to 0 by prepareCapture and settings, yet saved and clamped to 0..3 on load;
     * running() treats a rotationMode of 0 as 1.
     */
    public int height=4,scanMode,rotationMode=1,axis;
    public double rpm=1D,autoSnapTolerance;
    public String surfaceOn=TurntableTextures.IDS[1],surfaceOff=TurntableTextures.IDS[0];
    /**
     * On the side where field_72995_K is set, running() returns clientRunning, which is read from
     * the saved "Running" flag.
     */
    private boolean clientRunning,legacySurfaceAppearance;

    @Override
    public UUID surfaceKey(){
        return key;
    }

    @Override
    public boolean ownsSurface(BlockPos cell){
        // A null layout owns no cell, so every SurfaceController query answers false or null for
        // it.
        return layout!=null&&layout.cells.contains(cell);
    }

    @Override
    public SquareLayout surfaceLayout(BlockPos cell){
        return ownsSurface(cell)?layout:null;
    }

    @Override
    public boolean surfaceActive(BlockPos cell){
        return ownsSurface(cell)&&running();
    }

    @Override
    public boolean surfaceLocked(){
        // The square stays locked both while contents are captured and while any transaction for
        // this controller is pending.
        return captureId!=null||TurntableTransactions.busy(this);
    }

    public boolean hasLegacySurfaceAppearance(){
        return legacySurfaceAppearance;
    }

    /**
     * Copies surfaceOn and surfaceOff into every surface tile once, then clears the legacy flag
     * and syncs. It does nothing on the field_72995_K side, without a layout or while any cell is
     * unloaded; the tick reschedules it every 20 ticks until it completes.
     */
    private void migrateSurfaceAppearance(){
        if(!legacySurfaceAppearance||field_145850_b==null||field_145850_b.field_72995_K||layout==null||!layout.loaded(field_145850_b))return;
        for(BlockPos cell:layout.cells){
            TileEntity raw=field_145850_b.func_175625_s(cell);
            if(!(raw instanceof TileEntityTurntableSurface))return;// Keep the legacy flag until every part exists.
            ((TileEntityTurntableSurface)raw).migrateLegacy(surfaceOn,surfaceOff);
        }
        // Reached only after the loop finishes with no early return, so cells migrated in an
        // earlier partial pass are migrated again on the retry.
        legacySurfaceAppearance=false;
        changed();
    }

    @Override
    public void onChunkUnload(){
        WorldActionAuthorization.unloaded(this);
        super.onChunkUnload();
    }

    @Override
    public void onLoad(){
        WorldActionAuthorization.resumed(this);
        super.onLoad();
        // The appearance migration is deferred through DeferredTileLoad instead of running inside
        // onLoad.
        DeferredTileLoad.schedule(this,this::migrateSurfaceAppearance);
    }
    /**
     * clockwise flips on direction pulses; reverse makes prepareCapture refuse and is cleared by
     * settings; enabled is cleared by surfaceChanged and set again by prepareCapture.
     */
    public boolean clockwise=true,reverse,enabled=true;
    /**
     * An empty scan or rotation list falls back to func_175640_z at this position; an empty
     * direction or restore list makes that input always read unpowered.
     */
    public ChannelList scanChannels=ChannelList.EMPTY,rotationChannels=ChannelList.EMPTY,directionChannels=ChannelList.EMPTY,restoreChannels=ChannelList.EMPTY;
    public String lastError="",message="Place a square of Surface blocks in front, then Scan";
    /**
     * Each High or trigger flag keeps the previous tick's level so only edges act. A Known flag
     * set to false makes the next tick record the level without firing, which settings uses when a
     * channel list changes.
     */
    private boolean trigger,rotationTrigger,directionHigh,directionKnown,restoreHigh,restoreKnown;
    private int ticks;
    private double angle,previous;
    /**
     * 0 means nothing queued, 1 a restore, 2 a rescan; one slot only, so a newer request replaces
     * an older one.
     */
    private int queuedIntent;
    private EntityPlayerMP queuedActor;

    /**
     * Walks field_72996_f for a live EntityTurntable whose UUID equals captureId, returning null
     * when nothing is captured or no such entity is found. It is called several times per tick, so
     * its cost grows with the entity count.
     */
    public EntityTurntable display(){
        if(field_145850_b==null||captureId==null)return null;
        for(Entity entity:field_145850_b.field_72996_f){
            if(entity instanceof EntityTurntable&&captureId.equals(entity.func_110124_au())&&!entity.field_70128_L)return(EntityTurntable)entity;
        }
        return null;
    }

    @Override
    public void func_145843_s(){
        // Off the field_72995_K side, outside a VehicleWorld and outside a VehicleTransfer
        // mutation, the loaded display is handed to TurntableEvents.restoreAfterTick before the
        // base method runs.
        WorldActionAuthorization.revoke(this);
        if(field_145850_b!=null&&!field_145850_b.field_72995_K&&!(field_145850_b instanceof VehicleWorld)&&!VehicleTransfer.isMutating(field_145850_b)){
            EntityTurntable entity=display();
            if(entity!=null)TurntableEvents.restoreAfterTick(entity);
        }
        super.func_145843_s();
    }

    private boolean signal(ChannelList channels){
        return channels.isEmpty()?field_145850_b.func_175640_z(field_174879_c):RedstoneChannels.allPowered(field_145850_b,field_174879_c,channels);
    }
    private boolean matches(int mode,ChannelList channels){
        // Mode 0 disables the input whatever the signal; any other mode is judged by
        // TurntableSettings.active.
        return mode!=0&&TurntableSettings.active(mode,signal(channels));
    }
    public boolean legacyCapture(){
        // True when the root cell is loaded and holds a BlockTurntableSurface whose FACING differs
        // from the layout's saved normal; running() stays false while it holds.
        return layout!=null&&field_145850_b!=null&&field_145850_b.func_175667_e(layout.root)&&field_145850_b.func_180495_p(layout.root).func_177230_c()instanceof BlockTurntableSurface&&field_145850_b.func_180495_p(layout.root).func_177229_b(BlockTurntableSurface.FACING)!=layout.normal;
    }
    public boolean running(){
        // Off the field_72995_K side it needs enabled, no legacy capture, a fully loaded layout
        // and an active rotation input.
        return field_145850_b!=null&&field_145850_b.field_72995_K?clientRunning:enabled&&!legacyCapture()&&layout!=null&&layout.loaded(field_145850_b)&&matches(Math.max(1,rotationMode),rotationChannels);
    }
    public double angle(float partial){
        EntityTurntable entity=display();
        if(entity!=null)return entity.angle(partial);
        // Interpolates the short way across the wrap. With previous 350, angle 10 and partial 0.5:
        // (10-350+540)%360-180 is 20, half of it is 10, and 350+10 goes through wrap. A loaded
        // display entity takes precedence.
        return TurntableGeometry.wrap(previous+((angle-previous+540D)%360D-180D)*partial);
    }

    public void status(String text){if(!text.equals(message)){message=text;changed();}}
    /**
     * A null text becomes a default message; unlike status, this always syncs.
     */
    public void failure(String text){lastError=text==null?"Operation failed; contents retained":text;changed();}
    public void clearError(){if(!lastError.isEmpty()){lastError="";changed();}}

    /** Validates the surface square in front, links it to this controller and returns the captured snapshot. */
    public TurntableSnapshot prepareCapture(EntityPlayerMP player)throws Exception{
        clearError();
        if(captureId!=null)throw new IllegalArgumentException("Restore the captured contents before scanning again");
        if(!(field_145850_b instanceof WorldServer))throw new IllegalArgumentException("Capture requires a server world");
        // The square is scanned from the block next to this controller on the side its FACING
        // names.
        TurntableSurfaceLayout found=TurntableSurfaceLayout.scan(field_145850_b,field_174879_c.func_177972_a(field_145850_b.func_180495_p(field_174879_c).func_177229_b(BlockVandorDirectional.FACING)));
        axis=0;
        // Checked after the scan, so a bad square reports its scan error first.
        if(reverse)throw new IllegalArgumentException("Restore the old opposite-face capture first; new scans use the textured Surface face");
        // Every cell is checked (surface tile, claimable by this position and key, player
        // permission) before the snapshot or any field changes.
        for(BlockPos cell:found.cells){
            TileEntity raw=field_145850_b.func_175625_s(cell);
            if(!(raw instanceof TileEntityTurntableSurface))throw new IllegalArgumentException("Missing surface data");
            TileEntityTurntableSurface surface=(TileEntityTurntableSurface)raw;
            if(!surface.canClaim(field_174879_c,key))throw new IllegalArgumentException("Surface is claimed by another controller; remove that controller first");
            VehicleService.permission(player,cell);
        }
        // The snapshot is taken before release(), so a failure here leaves the old layout and its
        // claims in place.
        TurntableSnapshot snapshot=TurntableSnapshot.capture((WorldServer)field_145850_b,found,height,player);
        actor=player.func_110124_au();
        WorldActionAuthorization.authorize(this,player);
        // The previous layout's claims are dropped before the new layout is bound; angles restart
        // at 0.
        release();
        layout=found;
        enabled=true;previous=0D;angle=0D;
        for(BlockPos cell:layout.cells){
            // The casts rely on the first loop having found a TileEntityTurntableSurface at each
            // cell in this same call.
            TileEntityTurntableSurface surface=(TileEntityTurntableSurface)field_145850_b.func_175625_s(cell);
            surface.bind(this);
            surface.setGroup(layout);
        }
        migrateSurfaceAppearance();
        return snapshot;
    }

    /** Captures directly instead of submitting a transaction. */
    public void scan(EntityPlayerMP player)throws Exception{
        TurntableSnapshot snapshot=prepareCapture(player);
        try{
            TurntableTransfer.capture((WorldServer)field_145850_b,this,snapshot,player);
            status("Captured; use Restore to return contents");
        }catch(Exception failure){
            // A capture that failed before captureId was set gives the new claims back; once set,
            // they stay for the restore.
            if(captureId==null)release();
            throw failure;
        }
        changed();
    }

    private String queuedFailurePrefix="";
    public void requestScan(EntityPlayerMP player)throws Exception{requestScan(player,0D);}
    /**
     * Throws when busy, unlike restore and rescan, which queue. On success with a nonzero heading,
     * the new display's snapshot is rotated by 360-heading and its angle set to heading; with
     * heading 90 the contents turn by 270 and the angle becomes 90.
     */
    private void requestScan(EntityPlayerMP player,double heading)throws Exception{
        if(TurntableTransactions.busy(this))throw new IllegalArgumentException("A turntable transfer is already in progress");
        clearError();
        TurntableTransactions.submit(this,null,player,true,()->{
            EntityTurntable fresh=display();
            if(fresh!=null&&heading!=0D){
                // Rotation is skipped for an empty snapshot, but the angle is still set.
                if(!fresh.snapshot.blocks.cells.isEmpty()||!fresh.snapshot.entities.isEmpty())fresh.install(fresh.snapshot.rotated(360D-heading,fresh.view));
                fresh.setAngle(heading);previous=heading;angle=heading;changed();
            }
            status("Captured; use Restore to return contents");
            finishRequest();
        },this::transferFailed);
    }
    public void requestRestore(EntityPlayerMP player)throws Exception{requestRestore(player,"");}
    private void requestRestore(EntityPlayerMP player,String failurePrefix)throws Exception{
        // A busy transaction makes this park the restore with its prefix; finishRequest replays it
        // only if captureId is still set.
        if(TurntableTransactions.busy(this)){queuedIntent=1;queuedActor=player;queuedFailurePrefix=failurePrefix;return;}
        EntityTurntable entity=display();
        if(entity==null)throw new IllegalArgumentException("Captured contents are not loaded; load the entire turntable first");
        clearError();
        TurntableTransactions.submit(this,entity,player,false,this::finishRequest,
            error->transferFailed(new IOException(failurePrefix+(error.getMessage()==null?"contents retained":error.getMessage()),error)));
    }
    /**
     * Restores the current capture, then scans again at its heading. With no loaded display it
     * refuses if captureId is set, otherwise it just scans at heading 0.
     */
    private void requestRescan(EntityPlayerMP player)throws Exception{
        if(TurntableTransactions.busy(this)){queuedIntent=2;queuedActor=player;return;}
        EntityTurntable old=display();double heading=old==null?0D:old.angle();
        if(old==null){if(captureId!=null)throw new IllegalArgumentException("Cannot rescan: captured contents are not loaded");requestScan(player,heading);return;}
        // The heading must lie within 0.001 degrees of a multiple of 90. For 135: round(1.5)*90 is
        // 180, and (135-180+540)%360-180 is -45, so it fails with a message and nothing is
        // submitted.
        double snapped=TurntableGeometry.wrap(Math.round(heading/90D)*90L);
        if(Math.abs((heading-snapped+540D)%360D-180D)>0.001D){failure("Rescan needs a 90-degree heading; continuing with the existing capture");return;}
        // The restore runs first; its success callback starts the scan at the same heading.
        TurntableTransactions.submit(this,old,player,false,()->{try{requestScan(player,heading);}catch(Exception error){transferFailed(error);}}
            ,this::transferFailed);
    }
    private void finishRequest(){
        // The queue is copied and cleared before replaying, so a replayed request that queues
        // again is not wiped afterwards.
        int intent=queuedIntent;EntityPlayerMP player=queuedActor;String prefix=queuedFailurePrefix;queuedIntent=0;queuedActor=null;queuedFailurePrefix="";
        try{
            if(intent==1&&captureId!=null)requestRestore(player,prefix);
            else if(intent==2)requestRescan(player);
        }catch(Exception error){transferFailed(error);}
    }
    private void transferFailed(Exception error){
        // Drops the queue and, when nothing is captured, gives the surface claims back before
        // recording the message.
        queuedIntent=0;queuedActor=null;queuedFailurePrefix="";if(captureId==null)release();
        failure(error.getMessage());
    }

    /** Restores directly from the loaded display entity. */
    public void restore(EntityPlayerMP player)throws Exception{
        EntityTurntable entity=display();
        if(entity==null)throw new IllegalArgumentException("Captured contents are not loaded; load the entire turntable first");
        TurntableTransfer.restore((WorldServer)field_145850_b,entity,player);
    }

    public void turnTo(double heading){
        EntityTurntable entity=display();
        if(entity==null)throw new IllegalArgumentException("Scan the turntable before setting its angle");
        // angle and previous are set together so the next frames show no sweep from the old angle.
        entity.turnTo(heading);angle=previous=entity.angle();
        status("Paused; use Angle or Restore");changed();
    }

    public void restored(double heading){angle=previous=TurntableGeometry.wrap(heading);changed();}

    @Override
    public void surfaceChanged(){
        // Stops rotation and splits each loaded cell still claimed by this controller into its own
        // single-cell group facing its block's FACING. Those cells are released only when nothing
        // is captured; layout itself is kept.
        enabled=false;
        if(layout!=null&&field_145850_b!=null)for(BlockPos cell:layout.cells)if(field_145850_b.func_175667_e(cell)){
            TileEntity raw=field_145850_b.func_175625_s(cell);
            if(!(raw instanceof TileEntityTurntableSurface)||!field_174879_c.equals(((TileEntityTurntableSurface)raw).owner)||!key.equals(((TileEntityTurntableSurface)raw).ownerKey))continue;
            IBlockState state=field_145850_b.func_180495_p(cell);
            if(!(state.func_177230_c()instanceof BlockTurntableSurface))continue;
            TileEntityTurntableSurface surface=(TileEntityTurntableSurface)raw;
            surface.setGroup(SquareLayout.single(cell,state.func_177229_b(BlockTurntableSurface.FACING)));
            if(captureId==null)surface.release();
        }
        status("Surface changed; rotation stopped. Restore contents before rebuilding");
        changed();
    }

    public void release(){
        // Only loaded cells whose owner and ownerKey match are released; unloaded cells keep their
        // claim, while layout is cleared in any case.
        if(layout!=null&&field_145850_b!=null)for(BlockPos cell:layout.cells)if(field_145850_b.func_175667_e(cell)){
            TileEntity tile=field_145850_b.func_175625_s(cell);
            if(tile instanceof TileEntityTurntableSurface&&field_174879_c.equals(((TileEntityTurntableSurface)tile).owner)&&key.equals(((TileEntityTurntableSurface)tile).ownerKey))((TileEntityTurntableSurface)tile).release();
        }
        layout=null;changed();
    }

    public void settings(NBTTagCompound tag){
        int heightValue=tag.func_74762_e("Height"),scanModeValue=tag.func_74762_e("ScanMode"),rotationModeValue=tag.func_74762_e("RotationMode"),axisIndex=tag.func_74762_e("Axis");
        double speed=tag.func_74769_h("RPM");
        // A missing DirectionChannels parses as "0"; a missing RestoreChannels or
        // AutoSnapTolerance keeps the current value.
        ChannelList scan=ChannelList.parse(tag.func_74779_i("ScanChannels")),rotate=ChannelList.parse(tag.func_74779_i("RotationChannels")),direction=ChannelList.parse(tag.func_74764_b("DirectionChannels")?tag.func_74779_i("DirectionChannels"):"0"),restore=tag.func_74764_b("RestoreChannels")?ChannelList.parse(tag.func_74779_i("RestoreChannels")):restoreChannels;
        double tolerance=tag.func_74764_b("AutoSnapTolerance")?tag.func_74769_h("AutoSnapTolerance"):autoSnapTolerance;
        TurntableSettings choices=new TurntableSettings(heightValue,scanModeValue,rotationModeValue,speed,tolerance,tag.func_74767_n("Clockwise"),scan,rotate,direction,restore);// Validate before any edit.
        // Checked before any field changes, like the TurntableSettings validation.
        if(axisIndex<0||axisIndex>3)throw new IllegalArgumentException("Invalid turntable settings");
        if(captureId!=null||TurntableTransactions.busy(this)){// The scan height is locked while a capture or transfer is pending.
            if(choices.height!=height)throw new IllegalArgumentException("Finish the transfer and restore before changing the scan height");
        }
        // A changed list clears its Known flag so the next tick records the level without firing
        // an edge.
        if(!directionChannels.equals(choices.directionChannels)){directionKnown=false;directionChannels=choices.directionChannels;}
        if(!restoreChannels.equals(choices.restoreChannels)){restoreKnown=false;restoreChannels=choices.restoreChannels;}
        // axis and reverse are always forced back to 0 and false here.
        height=choices.height;scanMode=choices.scanMode;rotationMode=choices.rotationMode;axis=0;rpm=choices.rpm;autoSnapTolerance=choices.snapTolerance;scanChannels=choices.scanChannels;rotationChannels=choices.rotationChannels;clockwise=choices.clockwise;reverse=false;
        changed();
    }

    @Override
    public void func_73660_a(){
        // Runs on both sides before any early return, so angle(partial) always interpolates across
        // exactly one tick.
        previous=angle;
        if(field_145850_b.field_72995_K)return;
        boolean pulse=!directionChannels.isEmpty()&&RedstoneChannels.allPowered(field_145850_b,field_174879_c,directionChannels);
        if(directionKnown&&pulse&&!directionHigh){clockwise=!clockwise;changed();}
        directionHigh=pulse;directionKnown=true;
        boolean restorePower=!restoreChannels.isEmpty()&&RedstoneChannels.allPowered(field_145850_b,field_174879_c,restoreChannels),restorePulse=restoreKnown&&restorePower&&!restoreHigh;
        // func_70296_d is called only when the restore level changes or is not yet known, not
        // every tick.
        if(!restoreKnown||restoreHigh!=restorePower)func_70296_d();
        restoreHigh=restorePower;restoreKnown=true;
        ticks++;
        boolean next=matches(scanMode,scanChannels),scanStarted=false;
        // A rising scan edge starts a scan only when nothing is captured and an actor exists;
        // thrown errors become lastError.
        if(next&&!trigger&&captureId==null&&actor!=null){try{requestScan(WorldActionAuthorization.permissionActor(this));scanStarted=true;}catch(Exception failure){failure(failure.getMessage()==null?"Scan failed":failure.getMessage());}}trigger=next;
        boolean rotation=matches(Math.max(1,rotationMode),rotationChannels);
        // A rising rotation edge asks for a rescan, which restores and recaptures at the current
        // 90-degree heading.
        if(rotation&&!rotationTrigger&&!scanStarted&&actor!=null&&enabled){try{requestRescan(WorldActionAuthorization.permissionActor(this));}catch(Exception failure){failure(failure.getMessage()==null?"Scan failed":failure.getMessage());}}
        // On a falling rotation edge, a missing display during a busy transaction queues a
        // restore. A display within autoSnapTolerance of a snap angle is restored at once. In any
        // other case the contents stay captured where they stopped.
        if(!rotation&&rotationTrigger&&actor!=null&&enabled){
            EntityTurntable stopped=display();
            // If no permitted actor can be resolved, the restore is recorded as failed and the
            // queue is cleared again.
            if(stopped==null&&TurntableTransactions.busy(this)){queuedIntent=1;queuedFailurePrefix="Automatic restore failed: ";try{queuedActor=WorldActionAuthorization.permissionActor(this);}catch(IllegalArgumentException denied){failure(denied.getMessage());queuedIntent=0;}}
            if(stopped!=null&&TurntableGeometry.canAutoSnap(stopped.angle(),autoSnapTolerance))try{
                clearError();requestRestore(WorldActionAuthorization.permissionActor(this),"Automatic restore failed: ");
            }catch(Exception failure){
                failure("Automatic restore failed: "+(failure.getMessage()==null?"contents retained":failure.getMessage()));
            }
        }
        // A restore pulse acts only when something is captured or a transfer is pending.
        if(restorePulse&&actor!=null&&(captureId!=null||TurntableTransactions.busy(this)))try{
            clearError();requestRestore(WorldActionAuthorization.permissionActor(this),"Restore pulse failed: ");
        }catch(Exception failure){
            failure("Restore pulse failed: "+(failure.getMessage()==null?"contents retained":failure.getMessage()));
        }
        rotationTrigger=rotation;
        if(ticks%20==0&&legacySurfaceAppearance)DeferredTileLoad.schedule(this,this::migrateSurfaceAppearance);
        // Every 20 ticks, while enabled and loaded, a cell with no surface tile or claimed by
        // another controller stops rotation via surfaceChanged. An unclaimed tile is bound again.
        if(ticks%20==0&&enabled&&layout!=null&&layout.loaded(field_145850_b))for(BlockPos cell:layout.cells){
            TileEntity tile=field_145850_b.func_175625_s(cell);
            if(!(tile instanceof TileEntityTurntableSurface)){surfaceChanged();break;}
            TileEntityTurntableSurface surface=(TileEntityTurntableSurface)tile;
            if(surface.owner==null)surface.bind(this);
            else if(!field_174879_c.equals(surface.owner)||!key.equals(surface.ownerKey)){surfaceChanged();break;}
        }
        EntityTurntable entity=display();if(entity!=null)angle=entity.angle();
        boolean active=running();
        // Syncs at once when the running state flips, otherwise every 10 ticks while a layout
        // exists.
        if(active!=clientRunning){clientRunning=active;changed();}
        else if(ticks%10==0&&layout!=null)changed();
    }

    public void changed(){
        // Pushes func_184138_a with the same state as old and new, plus func_175704_b for this one
        // position; the world calls are skipped when field_145850_b is null.
        func_70296_d();if(field_145850_b!=null){IBlockState state=field_145850_b.func_180495_p(field_174879_c);field_145850_b.func_184138_a(field_174879_c,state,state,3);field_145850_b.func_175704_b(field_174879_c,field_174879_c);}
    }
    /**
     * The tile survives state changes of the same block, such as a new FACING, and is replaced
     * only when the block changes.
     */
    @Override public boolean shouldRefresh(World world,BlockPos pos,IBlockState before,IBlockState after){return before.func_177230_c()!=after.func_177230_c();}

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag){
        super.func_189515_b(tag);
        tag.func_74778_a("SurfaceOn",surfaceOn);tag.func_74778_a("SurfaceOff",surfaceOff);tag.func_74757_a("SurfaceAppearanceMigrated",!legacySurfaceAppearance);
        tag.func_186854_a("Key",key);if(captureId!=null)tag.func_186854_a("Capture",captureId);if(actor!=null)tag.func_186854_a("Actor",actor);
        if(layout!=null)tag.func_74782_a("Surface",layout.write());
        // "Running" is written from running(), and the reader loads it into clientRunning.
        tag.func_74768_a("Height",height);tag.func_74768_a("ScanMode",scanMode);tag.func_74768_a("RotationMode",rotationMode);tag.func_74768_a("Axis",axis);tag.func_74780_a("RPM",rpm);tag.func_74780_a("AutoSnapTolerance",autoSnapTolerance);tag.func_74757_a("Running",field_145850_b!=null&&running());
        tag.func_74757_a("Clockwise",clockwise);tag.func_74757_a("Reverse",reverse);
        tag.func_74757_a("Enabled",enabled);tag.func_74778_a("ScanChannels",scanChannels.toString());tag.func_74778_a("RotationChannels",rotationChannels.toString());
        tag.func_74778_a("DirectionChannels",directionChannels.toString());tag.func_74778_a("RestoreChannels",restoreChannels.toString());tag.func_74757_a("RestoreHigh",restoreHigh);tag.func_74757_a("RestoreKnown",restoreKnown);tag.func_74757_a("DirectionHigh",directionHigh);tag.func_74757_a("DirectionKnown",directionKnown);
        tag.func_74778_a("Status",message);tag.func_74778_a("Error",lastError);tag.func_74780_a("Angle",angle);tag.func_74757_a("Trigger",trigger);tag.func_74757_a("RotationTrigger",rotationTrigger);
        return tag;
    }
    @Override public void func_145839_a(NBTTagCompound tag){
        WorldActionAuthorization.reading(this);
        super.func_145839_a(tag);
        // True only for data that has an appearance key but no migrated marker; data with neither
        // is treated as migrated.
        legacySurfaceAppearance=!tag.func_74767_n("SurfaceAppearanceMigrated")&&(tag.func_74764_b("SurfaceOn")||tag.func_74764_b("SurfaceOff"));
        surfaceOn=TurntableTextures.normalize(tag.func_74779_i("SurfaceOn"),true);
        surfaceOff=TurntableTextures.normalize(tag.func_74779_i("SurfaceOff"),false);
        // A missing Key gets a fresh random one, which surfaces claimed under an older key will
        // not match.
        key=tag.func_186855_b("Key")?tag.func_186857_a("Key"):UUID.randomUUID();captureId=tag.func_186855_b("Capture")?tag.func_186857_a("Capture"):null;actor=tag.func_186855_b("Actor")?tag.func_186857_a("Actor"):null;
        layout=tag.func_150297_b("Surface",10)?TurntableSurfaceLayout.read(tag.func_74775_l("Surface")):null;
        // Clamps height to 1..16, scanMode to 0..2, rotationMode to 1..2 (so 0 reads as 1) and
        // axis to 0..3.
        height=Math.max(1,Math.min(16,tag.func_74762_e("Height")));scanMode=Math.max(0,Math.min(2,tag.func_74762_e("ScanMode")));rotationMode=Math.max(1,Math.min(2,tag.func_74762_e("RotationMode")));axis=Math.max(0,Math.min(3,tag.func_74762_e("Axis")));clientRunning=tag.func_74767_n("Running");
        double tolerance=tag.func_74769_h("AutoSnapTolerance");autoSnapTolerance=Double.isFinite(tolerance)?Math.max(0,Math.min(5D,tolerance)):0D;
        // RPM is rounded to half steps within 0.5..10: 3.3 gives round(6.6)/2 = 3.5, and a
        // non-finite value gives 1. A missing Enabled reads as false.
        double saved=tag.func_74769_h("RPM");rpm=Double.isFinite(saved)?Math.max(0.5D,Math.min(10D,Math.round(saved*2D)/2D)):1D;clockwise=tag.func_74767_n("Clockwise");reverse=tag.func_74767_n("Reverse");enabled=tag.func_74767_n("Enabled");
        ChannelList scanList=ChannelList.parse(tag.func_74779_i("ScanChannels")),rotationList=ChannelList.parse(tag.func_74779_i("RotationChannels"));scanChannels=scanList==null?ChannelList.EMPTY:scanList;rotationChannels=rotationList==null?ChannelList.EMPTY:rotationList;
        ChannelList directionList=ChannelList.parse(tag.func_74779_i("DirectionChannels"));directionChannels=directionList==null?ChannelList.EMPTY:directionList;directionHigh=tag.func_74767_n("DirectionHigh");directionKnown=tag.func_74767_n("DirectionKnown");
        ChannelList restore=ChannelList.parse(tag.func_74779_i("RestoreChannels"));restoreChannels=restore==null?ChannelList.EMPTY:restore;restoreHigh=tag.func_74767_n("RestoreHigh");restoreKnown=tag.func_74767_n("RestoreKnown");message=tag.func_74779_i("Status");lastError=tag.func_74779_i("Error");double savedAngle=tag.func_74769_h("Angle");angle=previous=Double.isFinite(savedAngle)?TurntableGeometry.wrap(savedAngle):0D;trigger=tag.func_74767_n("Trigger");rotationTrigger=tag.func_74767_n("RotationTrigger");
    }
    @Override public NBTTagCompound func_189517_E_(){return func_189515_b(new NBTTagCompound());}
    @Override public SPacketUpdateTileEntity func_189518_D_(){return new SPacketUpdateTileEntity(field_174879_c,1,func_189517_E_());}
    /**
     * The packet carries the full save tag, so the receiver reloads every field, including key,
     * layout and edge flags.
     */
    @Override public void onDataPacket(NetworkManager net,SPacketUpdateTileEntity packet){func_145839_a(packet.func_148857_g());}
}
