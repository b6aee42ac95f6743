/*
 * Reports storage state to native code and copies bundled assets into a folder on background
 * threads. CheckSDCard checks external storage by creating a test directory, picks a storage path,
 * and passes it to nativeCheckSDCard. The app's files path, the process ID and the free space in
 * KB go along with it. copyAssetTask splits a '|'-separated list of asset paths, measures each
 * asset, and starts an AssetsTask thread that copies them in order while updating byte counters.
 * Callers poll progress by task ID until isFinishCopyTask returns true, by which point the task
 * has left the map.
 */
package org.cocos2dx.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MFAssetsHelp{
	
	private static boolean isSDMounted=false;
	public static void CheckSDCard() { 
		isSDMounted = false;
	
		String sDStateString = Environment.getExternalStorageState();
	
		if (Environment.MEDIA_MOUNTED.equals(sDStateString)) {
			isSDMounted = true;
		}
	
		if (isSDMounted) {
			// A mounted card counts only if a directory can be created under EXTERNAL_STORAGE; the
			// directory is deleted before and after this test.
			String sdcardRoot = System.getenv("EXTERNAL_STORAGE");
			sdcardRoot = sdcardRoot + "/kingiisk";
			File KGDir = new File(sdcardRoot);
			if (KGDir.exists()) {
				KGDir.delete();
			}
	
			isSDMounted = KGDir.mkdirs();
			if (KGDir.exists()) {
				KGDir.delete();
			}
		}

		if (isSDMounted) {
			String sdcardRoot = getSDCardName();
			// Free space is measured on the path chosen by getSDCardName and divided by 1024 to
			// give KB.
			CheckSDCard(isSDMounted, getRootPath(), sdcardRoot, getProcessId(),
					(int) (getDirFreeMemory(sdcardRoot) / 1024));


		} else {
			// Without a usable card, no SD path is passed and free space is measured on the app's
			// files directory.
			CheckSDCard(isSDMounted, getRootPath(), null, getProcessId(), (int) (getDirFreeMemory(getRootPath()) / 1024));			
		}	
	
	}
	
	public static String getExternalStorageDir() {
		String result = null;
		Dev_MountInfo mountInfo = Dev_MountInfo.getInstance();
		if(mountInfo != null){
			Dev_MountInfo.DevInfo externalInfo= mountInfo.getExternalInfo();
			if(externalInfo != null){
				result=externalInfo.getPath();
			}
		}
		return result;
	}
	
	public static String getSDCardName() {
		String sdcard_default = System.getenv("EXTERNAL_STORAGE");
		String sdcard_secondary = System.getenv("SECONDARY_STORAGE");

		String sdcard_currentdir = getExternalStorageDir();
		String sdcard_secondary_test = sdcard_secondary;
		// When SECONDARY_STORAGE is set, the fixed path below is measured in its place; the
		// variable's own value is used only for this null check.
		if(sdcard_secondary!=null)
			sdcard_secondary_test = "/storage/extSdCard";
		
		long sdcard_default_totalmem = getDirTotalMemory(sdcard_default);
		long sdcard_secondary_totalmem = getDirTotalMemory(sdcard_secondary_test);
		long sdcard_currentdir_totalmem = getDirTotalMemory(sdcard_currentdir);
		// Returns the path with the largest total size, with ties going first to the default path
		// and then to the secondary one. For example, totals of 32 GB default, 0 secondary and 64
		// GB current pick the current directory, while 32, 32 and 32 pick the default.
		if (sdcard_secondary_totalmem > sdcard_default_totalmem) {
			if (sdcard_currentdir_totalmem > sdcard_secondary_totalmem)
				return sdcard_currentdir;
			return sdcard_secondary_test;
		} else {
			if (sdcard_currentdir_totalmem > sdcard_default_totalmem)
				return sdcard_currentdir;
			return sdcard_default;
		}
	}
	
	/**
	 * Relies on the flag left by the last CheckSDCard call, so it measures the files directory
	 * until CheckSDCard has found a card.
	 */
	public static int getCurrentDirFreeMemKB(){
		if (isSDMounted) {
			String strSDCPath = getSDCardName();
			return (int) (getDirFreeMemory(strSDCPath) / 1024);
		} else {			
			return (int) (getDirFreeMemory(getRootPath()) / 1024);
		}
	}

	/**
	 * 获取指定路径的可用空间
	 */
	public static long getDirFreeMemory(String strPath) {

		long freeMemory = 0;

		try {
			StatFs stats = new StatFs(strPath);
			// Block size times available blocks, widened to long before multiplying so large
			// volumes don't overflow int; any exception gives 0.
			int blockSize = stats.getBlockSize();
			int availableBlocks = stats.getAvailableBlocks();
			freeMemory = (long) blockSize * availableBlocks;
		} catch (Exception ex) {
			freeMemory = 0;
		}

		return freeMemory;
	}
	
	/**
	 * 获取指定路径总容量
	 */
	public static long getDirTotalMemory(String strPath) {

		long totalMemory = 0;

		try {
			if (strPath != null) {
				StatFs stats = new StatFs(strPath);
				int blockSize = stats.getBlockSize();
				// Uses the total block count rather than the available blocks; a null path or any
				// exception gives 0.
				int availableBlocks = stats.getBlockCount();
				totalMemory = (long) blockSize * availableBlocks;
			}
		} catch (Exception ex) {
			totalMemory = 0;
		}

		return totalMemory;
	}
	
	
	public static String getRootPath(){
		String rootPath = Cocos2dxActivity.getInstance().getFilesDir().getPath();		
		return rootPath;
	};
	
	public static int getProcessId() {
		ActivityManager actMgr = (ActivityManager) Cocos2dxActivity.getInstance()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Finds this app's entry by matching the process name to the package name, and returns 0
		// when none matches.
		List<ActivityManager.RunningAppProcessInfo> procInfos = actMgr.getRunningAppProcesses();
		for (int i = 0; i < procInfos.size(); i++) {
			if (procInfos.get(i).processName.equals(Cocos2dxActivity.getInstance()
					.getPackageName())) {
				return procInfos.get(i).pid;
			}
		}
		return 0;
	}

	private static native void nativeCheckSDCard(boolean isSDMounted,String bundlePath,String sdcardPath,int processID,int nMemKB);
	/**
	 * Null paths become empty strings before the native call.
	 */
	public static void CheckSDCard(boolean isSDMounted,String bundlePath,String sdcardPath,int processID,int nMemKB){				
		if(bundlePath==null)
			bundlePath="";
		if(sdcardPath==null)
			sdcardPath="";
		nativeCheckSDCard(isSDMounted, bundlePath, sdcardPath, processID, nMemKB);
	}
	
	/**
	 * Holds each task from its creation until its thread finishes and close removes it.
	 */
	private static ConcurrentHashMap<Integer,AssetsTask> taskMap = new ConcurrentHashMap<Integer, AssetsTask>();
	private static AtomicInteger idIndexer = new AtomicInteger();
	
    public static int copyAssetTask(String assets_src,String dst_file_dir){
    	int ret =-1;
    	// If the AssetsTask constructor throws, -1 is returned and no thread starts. Otherwise the
    	// task is in the map before its thread starts, so a poll right after the return finds it.
    	synchronized (taskMap) {
    		ret=-1;
    		try {
    			AssetsTask task = new AssetsTask(assets_src, dst_file_dir);
    			try {
	    			taskMap.put(task.taskID, task);
	    			ret = task.taskID;
    			}finally{
    				task.start();
    			}
			} catch (Exception e) {
			}
		}
    	return ret;
    }
    
    public static long getTaskTotalSize(int taskID){
    	final AssetsTask task=taskMap.get(taskID);
    	return task.getTotalSize();
    }
    public static long getTaskCurrentSize(int taskID){
    	final AssetsTask task=taskMap.get(taskID);
    	return task.getCurrentSize();
    }
    public static float getTaskPercent(int taskID){
    	final AssetsTask task=taskMap.get(taskID);
    	return task.getPercent();
    }
    /**
     * An unknown ID counts as finished, which is also how a completed task appears once close has
     * removed it.
     */
    public static boolean isFinishCopyTask(int taskID){
    	final AssetsTask task=taskMap.get(taskID);
    	if(task==null){
    		return true;
    	}
    	return task.isFinish;
    }
	
	private static class AssetsTask extends Thread{
		public final int taskID;
		
		final File dst_file_dir;
		final LinkedBlockingQueue<AssetFile> fileQueue = new LinkedBlockingQueue<AssetFile>();
		final long totalSize;
		final AtomicLong curFileSize = new AtomicLong();
		final AtomicLong curReadedSize = new AtomicLong();
		
		boolean isFinish;

		public AssetsTask(String assets_src,String dst_file_dir)throws IOException {
			this.taskID = idIndexer.incrementAndGet();
			this.dst_file_dir = new File(dst_file_dir);
			this.dst_file_dir.mkdirs();
			
			long _totalSize=0;
			// Names are split on '|'. An asset that fails to open is printed and left out of both
			// the queue and totalSize.
			for(String assetFileName : assets_src.split("\\|")){
				try {
					AssetFile af = new AssetFile(assetFileName,dst_file_dir);
					_totalSize+=af.totalSize;
					fileQueue.put(af);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			totalSize=_totalSize;
			isFinish=false;
		}
		
		public synchronized float getPercent(){
			// Bytes copied over the assets' total bytes, from 0 to 1. With no files the total is 0
			// and the result is NaN or infinity.
			return (float)((double)getCurrentSize()/totalSize);
		}
		
		public synchronized long getTotalSize(){
			return totalSize;
		}

		/**
		 * Bytes of finished files plus bytes read so far of the file in progress; for example,
		 * with two 100-byte files, the first done and 40 bytes into the second, the result is 140.
		 */
		public synchronized long getCurrentSize(){
			return curReadedSize.get()+curFileSize.get();
		}

		public void close() {
			isFinish=true;
			taskMap.remove(taskID);
		}
		
		/**
		 * Files are copied in queue order on this thread, and close runs in the finally block, so
		 * the task is marked finished and leaves the map even when copying throws.
		 */
		public void run() {
			try{			
				while (!fileQueue.isEmpty()) {
					final AssetFile af = fileQueue.poll();
					af.run(this.curFileSize);
					// The current file's count is added to the finished total and reset to 0 for
					// the next file.
					curReadedSize.addAndGet(this.curFileSize.getAndSet(0));
				}
			}finally{
				close();
			}
		}
	}
	
	/**
	 * 1 MiB copy buffer, allocated anew for each file.
	 */
	private static final int bufferSize = 1024*1024*1;
	private static class AssetFile{
		final File dst_file;
		final String assets_src;
		final String assets_name;
		final long totalSize;
		
		private InputStream afd_is;		
		private FileOutputStream file_os;
		
		public AssetFile(String assets_src,String dst_file_dir) throws IOException{
			this.assets_src=assets_src.replace('\\', '/').trim();
			assets_name=this.assets_src.substring(this.assets_src.lastIndexOf('/')+1);
			dst_file = new File(dst_file_dir,assets_name);
			// An asset that can't be opened fails here, so its task skips it.
			InputStream is = Cocos2dxActivity.getInstance().getAssets().open(this.assets_src);
			// available() is taken as the asset's size for the progress total.
			totalSize=is.available();
			is.close();
		}
		
		public void run(final AtomicLong curSize){
			try {
				afd_is = Cocos2dxActivity.getInstance().getAssets().open(assets_src);
				file_os = new FileOutputStream(dst_file);
				// Restarts the per-file count that the task later adds to its finished total.
				curSize.set(0);
				byte buffer[] = new byte[bufferSize];
				while (afd_is.available()>=0) {
					int readed = afd_is.read(buffer);
					// A return of -1 from read marks end of stream and ends the copy.
					if(readed<0){
						break;
					}
					curSize.addAndGet(readed);
					file_os.write(buffer, 0, readed);
					file_os.flush();
					Thread.yield();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				// A failed copy leaves no partial file, so it reads as missing, like an asset that
				// can't be opened.
				dst_file.delete();
			}finally{
				try {
					file_os.close();
				} catch (Exception e) {
				}
				try {
					afd_is.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
