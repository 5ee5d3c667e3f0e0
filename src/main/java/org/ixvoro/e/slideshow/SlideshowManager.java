/*
 * Keeps the ordered list of InputRes clips for a slideshow, their bitmaps through the shared
 * ResourceLoader, and the head/tail effect values of the current theme. Edits such as
 * insertResAsync, moveRes and removeResAsync are only queued by post; they change resList when
 * runPendingTasks or restart drains the queue, and restart then recomputes the stored duration.
 * The queue and the loader are shared state: clear() empties the queue without running it and
 * releases the loader. Timing helpers turn clip lengths into a total, into start and end times,
 * and into the clip shown at a given time.
 */
package org.ixvoro.e.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.ixvoro.image.ImageRequest;
import org.ixvoro.engine.loader.ResourceLoader;
import org.ixvoro.common.theme.ThemeLoader;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.theme.json.VIThemeEffectItem;
import org.ixvoro.videoeditor.theme.json.VIThemeEffectTexture;

public class SlideshowManager {

	/**
	 * Taken from ResourceLoader.getInstance(); methods check it for null and most also check
	 * ResourceLoader.released before use; clear() sets it to null and runPendingTasks or
	 * reloadLoader fetch it again.
	 */
	public ResourceLoader loader = null;
	
	/**
	 * Held by reference, so every edit below changes the caller's list in place.
	 */
	List<InputRes> resList = null;
	/**
	 * Written only by updateDuration; calcDuration returns its sum without storing it here.
	 */
	public int duration = 0;
	
	/**
	 * Guarded by its own monitor; filled by post, drained in order by runPendingTasks, dropped by
	 * clear.
	 */
	final LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();
	
	public ThemeLoader theme = null;
	
	/**
	 * Copied from the theme in setTheme and reset to false/0 whenever the theme is null or lacks
	 * that effect.
	 */
	public boolean hasHeadEffect = false;
	public boolean hasTailEffect = false;
	public int headEffectStart = 0;
	public int headEffectEnd = 0;
	public int tailEffectStart = 0;
	public int tailEffectEnd = 0;
	
	
	public SlideshowManager() {
		loader = ResourceLoader.getInstance();
	}
	
	/**
	 * The loader is fetched only for a non-null list, and calcDuration's result is not kept, so
	 * duration stays 0 until updateDuration runs.
	 */
	public SlideshowManager(List<InputRes> resList) {
		this.resList = resList;
		if (this.resList != null) {
			if (loader == null || ResourceLoader.released) {
				loader = ResourceLoader.getInstance();
			}
		}
		calcDuration();
	}

	public void setLoaderSize(int size) {
		if (loader != null) {
			loader.setSize(size);
		}
	}
	public void setLoaderEnabled(final boolean enabled) {
		if (loader != null) {
			loader.setEnabled(enabled);
		}
	}
	/**
	 * Without a loader the callback is still called at once, with a null bitmap and the path, so
	 * the caller hears back either way.
	 */
	public Bitmap loadBitmap(Context contex,String path,boolean static_,ImageRequest.Callback2 callback,boolean animation){
		Bitmap bitmap = null;
		if (loader != null) {
			bitmap = loader.loadImage(contex, path, static_, callback, animation);
		}else if (callback != null) {
			callback.onImageLoaded(null, null, path);
		}
		return bitmap;
	}
	/**
	 * Same as loadBitmap, but the callback gets the InputRes in its second argument instead of a
	 * path.
	 */
	public Bitmap loadResBitmap(Context contex,InputRes res,ImageRequest.Callback2 callback,boolean animation){
		Bitmap bitmap = null;
		if (loader != null) {
			bitmap = loader.loadResImage(contex, res, callback, animation);
		}else if (callback != null) {
			callback.onImageLoaded(null, res, null);
		}
		return bitmap;
	}
	
	public void reloadLoader(){
		loader = ResourceLoader.getInstance();
	}
	
	
	public void setOutputSize(int width,int height){
		if (loader != null) {
			loader.setTargetSize(width, height);
		}
	}
	
	/**
	 * 把任务放入延迟任务列表，由runPendingTasks执行。
	 * @param run 要执行的任务
	 */
	public void post(Runnable run) {
		// Null tasks are ignored; the add is synchronized so any thread may post while another
		// drains.
		if (run == null) {
			return;
		}
		synchronized (pendingTasks) {
			pendingTasks.add(run);
		}
	}
	/**
	 * Starts over: the queued edits run now and the length is taken again.
	 */
	public void restart() {
		// Tasks run first so the recomputed length already counts the queued edits.
		runPendingTasks();
		updateDuration();
	}
	/**
	 * 不断的从队列中取出Runnable，然后执行。
	 */
	public void runPendingTasks() {
		// With no list the queue is left as it is, not dropped. Tasks run while the lock is held,
		// so a post from another thread waits until the queue is empty, while a task that posts on
		// this thread is appended and run in the same loop.
		if (resList == null) {
			return;
		}
		if (loader == null) {
			loader = ResourceLoader.getInstance();
		}
		synchronized (pendingTasks) {
			while (!pendingTasks.isEmpty()) {
				pendingTasks.removeFirst().run();
			}
		}
	}
	
	/**
	 * 从resList中移除InputRes，并释放它的bitmap和文件
	 */
	public void removeRes(InputRes res) {
		// Runs at once, not through the queue; resList must not be null. The same four paths are
		// released from the cache and then deleted as files.
		if (resList.contains(res)) {
			resList.remove(res);
			
			if (loader != null && !ResourceLoader.released) {
				loader.releaseBitmap(res.primaryPath);
				loader.releaseBitmap(res.secondaryPath);
				loader.releaseBitmap(res.tertiaryPath);
				loader.releaseBitmap(res.getIconPath());
			}
			deleteFile(res.primaryPath);
			deleteFile(res.secondaryPath);
			deleteFile(res.tertiaryPath);
			deleteFile(res.getIconPath());
		}
	}
	/**
	 * Same steps as removeRes, deferred to runPendingTasks; the callback fires even when res was
	 * not in the list.
	 */
	public void removeResAsync(final InputRes res,final Callback2 callback) {
		post(new Runnable() {
			
			@Override
			public void run() {
				if (resList.contains(res)) {
					resList.remove(res);
					
					if (loader != null && !ResourceLoader.released) {
						loader.releaseBitmap(res.primaryPath);
						loader.releaseBitmap(res.secondaryPath);
						loader.releaseBitmap(res.tertiaryPath);
						loader.releaseBitmap(res.getIconPath());
					}
					deleteFile(res.primaryPath);
					deleteFile(res.secondaryPath);
					deleteFile(res.tertiaryPath);
					deleteFile(res.getIconPath());
				}
				if(callback != null)
					callback.onFinish();
			}
		});
	}
	/**
	 * Null or empty paths are skipped; the result of delete() is ignored and exceptions are only
	 * printed.
	 */
	public void deleteFile(String path) {
		if (!TextUtils.isEmpty(path)) {
			try {
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 从加载器的缓存中获取InputRes的bitmap，加载器不可用时返回null
	 */
	public Bitmap getResBitmap(InputRes res) {
		// Only a cache lookup keyed by getDataPath(); nothing is loaded on a miss.
		if (res != null) {
			if (loader != null && !ResourceLoader.released) {
				return loader.getCachedBitmap(res.getDataPath());
			}
		}
		return null;
	}
	
	/**
	 * Loads on the calling thread; unlike the cache lookups it does not check
	 * ResourceLoader.released.
	 */
	public Bitmap getResImageSync(Context ctx, InputRes res) {
		if (this.loader != null) {
			return this.loader.loadResImageSync(ctx, res);
		} else {
			Log.i("SlideShow", "-------getResImageSync-------mResLoader is null!");
		}
		return null;
	}

	public Bitmap getBitmap(String path){
		Bitmap bitmap = null;
		if (loader != null && !ResourceLoader.released) {
			bitmap = loader.getCachedBitmap(path);
		}
		return bitmap;
	}
	public void cacheBitmap(String path,Bitmap bitmap){
		// Null paths and null or recycled bitmaps are not cached.
		if (loader != null && path != null && bitmap != null && !bitmap.isRecycled()) {
			loader.putBitmap(path, bitmap);
		}
	}
	/**
	 * 释放所有InputRes的缓存bitmap和临时文件
	 */
	public void releaseAllResources() {
		// The primary bitmap is released only for type 2 and the primary file is never deleted;
		// secondary and tertiary files are deleted even when the loader is released, and their
		// paths are nulled. The clips stay in resList.
		if (loader != null && resList != null) {
			for (InputRes res : resList) {
				if (loader != null && !ResourceLoader.released) {
					if (res.type == 2) {
						loader.releaseBitmap(res.primaryPath);
					}
					loader.releaseBitmap(res.secondaryPath);
					loader.releaseBitmap(res.tertiaryPath);
				}
				deleteFile(res.secondaryPath);
				deleteFile(res.tertiaryPath);
				res.secondaryPath = null;
				res.tertiaryPath = null;
			}
		}
	}
	/**
	 * Same steps as releaseAllResources for one clip; nothing happens while resList is null.
	 */
	public void releaseResources(InputRes res) {
		if (loader != null && resList != null && res != null) {
			if (loader != null && !ResourceLoader.released) {
				if (res.type == 2) {
					loader.releaseBitmap(res.primaryPath);
				}
				loader.releaseBitmap(res.secondaryPath);
				loader.releaseBitmap(res.tertiaryPath);
			}
			deleteFile(res.secondaryPath);
			deleteFile(res.tertiaryPath);
			res.secondaryPath = null;
			res.tertiaryPath = null;
		}
	}
	/**
	 * Touches only the tertiary path: releases its bitmap, deletes its file and nulls it.
	 */
	public void releaseThumbnail(InputRes res){
		if (loader != null && res != null) {
			if (loader != null && !ResourceLoader.released) {
				loader.releaseBitmap(res.tertiaryPath);
			}
			deleteFile(res.tertiaryPath);
			res.tertiaryPath = null;
		}
	}
	
	/**
	 * Replaces the reference only; the duration field is not updated here.
	 */
	public void setResList(List<InputRes> resList) {
		this.resList = resList;
		calcDuration();
	}
	

	/**
	 * 当前theme被修改，直接替换，theme可能正在被调用，所以直接synchronized
	 */
	public void setTheme(ThemeLoader theme){
		// temp keeps the old theme so its texture bitmaps can be released after the swap below.
		ThemeLoader temp = this.theme;
		if (temp != null) {
			synchronized (temp) {
				this.theme = theme;
			}
		}else {
			this.theme = theme;
		}
		hasHeadEffect = false;
		hasTailEffect = false;
		headEffectStart = 0;
		headEffectEnd = 0;
		tailEffectStart = 0;
		tailEffectEnd = 0;
		
		if (this.theme != null) {
			if (this.theme.hasHeadEffect) {
				hasHeadEffect = true;
				headEffectStart = this.theme.headStartEndType;
				headEffectEnd = this.theme.headDuration;
			}else {
				hasHeadEffect = false;
				headEffectStart = 0;
				headEffectEnd = 0;
			}
			if (this.theme.hasTailEffect) {
				hasTailEffect = true;
				tailEffectStart = this.theme.tailStartEndType;
				tailEffectEnd = this.theme.tailDuration;
			}else {
				tailEffectStart = 0;
				tailEffectEnd = 0;
				hasTailEffect = false;
			}
		}else {
			hasHeadEffect = false;
			hasTailEffect = false;
		}
		
		// Releases each texture of the old theme by file name; this also runs when the new theme
		// is the same object as the old one.
		if (loader != null && !ResourceLoader.released && temp != null && temp.themeJson != null && temp.themeJson.effectList != null) {	
        	for (VIThemeEffectItem item : temp.themeJson.effectList) {
        		if ((item.effectRes != null) && (item.effectRes.textures != null)) {
        			for (VIThemeEffectTexture texture : item.effectRes.textures) {
    					loader.releaseBitmap(texture.fileName);
    				}	
        		}
        	}
        }
	}
	
	/**
	 * Queued; a null list or any index outside 0..size-1 leaves the list unchanged but still fires
	 * the callback. Example on [A,B,C,D]: from 3 to 1 gives [A,D,B,C]; from 0 to 3 removes A,
	 * leaving size 3 so to is not below size, and A is appended: [B,C,D,A].
	 */
	public void moveRes(final int from,final int to,final Callback2 callback) {
		post(new Runnable() {
			
			@Override
			public void run() {
				if (resList == null) {
					if (callback != null) {
						callback.onFinish();
					}
					return;
				}
				int size = resList.size();
				if (from < 0 || from >= size || to < 0 || to >= size) {
					if (callback != null) {
						callback.onFinish();
					}
					return;
				}
				// Neighbours: moving the clip at to over to from gives the same order as a general
				// move, e.g. from 1 to 2 on [A,B,C,D] gives [A,C,B,D].
				if (to-from==1) {
					if ((to<resList.size())&&(from>=0)) {
						InputRes res = resList.remove(to);
						resList.add(from,res);
					}
				}
				else if (from-to==1) {
					if ((from<resList.size())&&(to>=0)) {
						InputRes res = resList.remove(from);
						resList.add(to,res);
					}
				}else if (from > to) {
					InputRes res = null;
					if (from >= 0 && from < resList.size()) {
						res = resList.remove(from);
					}
					if (res != null) {
						if (to >= 0 && to < resList.size()) {
							resList.add(to, res);
						}else {
							if (to >= 0) {
								resList.add(res);
							}else {
								resList.add(0, res);
							}
						}
					}
				}else {
					InputRes res = null;
					if (from >= 0 && from < resList.size()) {
						res = resList.remove(from);
					}
					if (res != null) {
						if (to >= 0 && to < resList.size()) {
							resList.add(to, res);
						}else {
							if (to >= 0) {
								resList.add(res);
							}else {
								resList.add(0, res);
							}
						}
					}
				}
				if (callback != null) {
					callback.onFinish();
				}
			}
		});
		
	}
	
	/** 遍历resList，把有效的InputRes的时长加在一起，
	 * 并且结尾需要减去最后一段的转场时长
	 * @return 时长（单位：ms）
	 */
	public int calcDuration() {
		int duration = 0;
		if (resList != null) {
			synchronized (resList) {
				for (int i = 0; i < resList.size(); i++) {
					InputRes res = resList.get(i);
					if (res != null) {
						duration += res.refreshLength();
						if (i == (resList.size() - 1)) {
							duration -= res.getTransitionDuration();
						}
					}
				}
			}
		}
		return duration;
	}
	
	/** 遍历resList，把有效的InputRes的时长加在一起，
	 * 并且结尾需要减去最后一段的转场时长
	 * @return 时长（单位：ms）
	 */
	public int updateDuration() {
		int duration = 0;
		try {
			if (resList != null && resList.size() > 0) {
				for (int i = 0; i < resList.size(); i++) {
					InputRes res = null;
					try {
						res = resList.get(i);
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}
					if (res != null) {
						duration += res.refreshLength();
						if (i == (resList.size() - 1)) {
							duration -= res.getTransitionDuration();
						}
					}
				}
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		
		this.duration = duration;
		return duration;
	}
	
	
	/**
	 * 把InputRes追加到resList的最后，如果已经包含了该InputRes，就不加进去
	 */
	public final void addRes(InputRes res) {
		// Index -1 means append, and the append is queued, so it shows up only after
		// runPendingTasks.
		insertRes(res, -1);
	}
	public interface Callback2 {
		public void onFinish();
	}
	/**
	 * Runs at once and inserts after index: on [A,B,C] with index 1 the clip lands at position 2;
	 * an out-of-range index appends. Duplicates are skipped.
	 */
	public void insertResAfter(InputRes res,int index) {
		if (!resList.contains(res)) {
			if ((index >= 0)&&(index < resList.size())) {
				resList.add(index+1, res);
			}else {
				resList.add(res);
			}
		}
	}
	/**
	 * 把InputRes追加到resList的相应位置，如果已经包含了该InputRes，就不加进去
	 */
	public final void insertRes(InputRes res,int index) {
		insertResAsync(res,index,null);
	}

	/**
	 * Duplicates are skipped and any index outside 0..size-1, including -1, appends; the callback
	 * fires in every case.
	 */
	public final void insertResAsync(final InputRes res,final int index,final Callback2 callback) {
		post(new Runnable() {
			
			@Override
			public void run() {
				if (!resList.contains(res)) {
					if ((index >= 0)&&(index < resList.size())) {
						resList.add(index, res);
					}else {
						resList.add(res);
					}
				}
				if (callback != null) {
					callback.onFinish();
				}
			}
		});
	}
	
	/**
	 * Empties the caller's list, drops queued tasks without running them, and releases the loader.
	 */
	public void clear() {
		if (resList != null) {
			resList.clear();
		}
		synchronized (pendingTasks) {
			pendingTasks.clear();
		}
		if (loader != null) {
			loader.release();
			loader = null;
		}
	}

	public boolean contains(InputRes res) {
		if (resList != null) {
			return resList.contains(res);
		}
		return false;
	}
	

	/**
	 * 获取InputRes之前的所有InputRes的总时长，包括其自身的时长
	 */
	public int getEndTimeOf(InputRes res) {
		int duration = 0;
		if (res != null&&resList!=null) {
			//确认inputres在resList中
			if (resList.contains(res)) {
				int pos = resList.indexOf(res);
				if (pos>=0&&pos<resList.size()) {
					for (int i = 0; i <= pos; i++) {
						InputRes temp = resList.get(i);
						if (temp != null) {
							duration += temp.cachedLength;
							if (i == pos) {
								//最后一段减去转场时长
								// For example, lengths 2000 and 3000 with a 500 transition at the
								// target give 4500. Without a transition, or with TR_NONE,
								// getTransitionDuration is 0 and nothing is taken off: 5000.
								duration -= temp.getTransitionDuration();
							}
						}
					}
				}
			}
		}
		return duration;
	}
	
	/**
	 * 获取InputRes之前的所有InputRes的总时长，不包括其自身的时长
	 */
	public int getStartTimeOf(InputRes res) {
		int duration = 0;
		if (res != null&&resList!=null) {
			//确认inputres在resList中
			if (resList.contains(res)) {
				
				int pos = resList.indexOf(res);
				if (pos >= 0&&pos<resList.size()) {
					for (int i = 0; i < pos; i++) {
						InputRes temp = resList.get(i);
						if (temp != null) {
							duration += temp.refreshLength();
						}
					}
					duration += 10;
				}
			}
		}
		return duration;
	}
	
	/**
	 * 获取index之前的所有InputRes的总时长，不包括index处的时长
	 */
	public int getStartTime(int index) {
		int duration = 0;
		if (resList!=null) {
			for (int i = 0; i < index&&i < resList.size(); i++) {
				InputRes temp = resList.get(i);
				if (temp != null) {
					duration += temp.refreshLength();
				}
			}
			duration += 10;
		}
		return duration;
	}
	
	public int getResCount() {
		if (resList != null) {
			return resList.size();
		} else {
			return 0;
		}
	}

	/**
	 * Both a negative index and one past the end fall back to the first clip, e.g. idx 5 on three
	 * clips returns clip 0; an empty or null list gives null.
	 */
	public InputRes getResAt(int idx) {
		if (resList != null && resList.size() > 0) {
			if (idx < 0) {
				idx = 0;
			}
			if (idx >= resList.size()) {
				idx = 0;
			}
			if (idx <= resList.size()) {
				return resList.get(idx);
			}
		}
		return null;
	}
	
	/**
	 * Strict variant: any index outside the list gives null.
	 */
	public InputRes getResAtIndex(int idx) {
		if (resList != null&&idx>=0&&idx<resList.size()) {
			return resList.get(idx);
		}else {
			return null;
		}
	}

	
	
	/**
	 * Walks cumulative cachedLength and returns the first clip whose end is past time, ignoring
	 * transitions: with lengths 2000 and 3000, time 1999 gives the first, 2000 the second, and
	 * 5000 gives null.
	 */
	public InputRes getResAtTime(int time) {
		if (time >= 0 && resList != null) {
			int duration = 0;
			
			for (int i = 0; i < resList.size(); i++) {
				InputRes res;
				try {
					res = resList.get(i);
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
					res = null;
				}
				if (res != null) {
					duration += res.cachedLength;
					if (duration > time) {
						return res;
					}
				}
			}
		}
		return null;
	}
	
	public int indexOf(InputRes res) {
		if (res != null&&resList!=null&&resList.contains(res)) {
			return resList.indexOf(res);
		}
		return -1;
	}

	/**
	 * The live list, not a copy.
	 */
	public List<InputRes> getResList() {
		return resList;
	}

}
