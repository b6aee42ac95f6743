/*
 * Runs native tasks, each identified by a long handle, one at a time on a single minimum-priority
 * background thread. executeTask wraps a handle in a GLRunnable with a fresh ID, files it in the
 * shared TaskQueue and starts the worker on first use. The worker repeatedly peeks the next task
 * (preferring the high-priority queue), runs it, then removes it. Each task reaches nativeRun at
 * most once: from the worker with isCancel false, or from cancelTask with isCancel true, guarded
 * by the task's own lock. init must run before executeTask, because it creates the worker thread.
 */
package org.cocos2dx.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class Cocos2dxThreadJNI {
    private static Context context;

    private static GLLoadingThread glLoadingThread;
    /**
     * Shared by executeTask, cancelTask and the worker thread; its methods synchronize on the
     * queue object.
     */
    private static TaskQueue taskQueue = new TaskQueue();
    /**
     * incrementAndGet makes the first ID 1 and keeps IDs unique across calling threads.
     */
    private static AtomicInteger taskIndex = new AtomicInteger(0);

    public static void init(Context context){
    	Cocos2dxThreadJNI.context=context;

    	glLoadingThread = new GLLoadingThread();
    }
    
    public static native void nativeRun(final long lptask,final String arg,final boolean autorelease,final boolean isCancel);
	public static int executeTask(final long lptask,final String arg,final boolean autorelease,final int priority){
		System.out.println("executeTask("+lptask+")");
		final GLRunnable task = new GLRunnable(lptask,arg,autorelease,priority);
		taskQueue.pushTask(task);
		glLoadingThread.tryStart();
		// cancelTask takes this ID, and it finds the task only until the worker pops it.
		return task.taskID;
	}
	
	public static boolean cancelTask(final int taskID){
		// An ID never issued or already popped gives null and so false. A task that has already
		// run has its canceled flag set, so cancel also returns false.
		final GLRunnable task = taskQueue.getTask(taskID);
		if(task!=null){
			return task.cancel();
		}
		
		return false;
	}
    
    private static class TaskQueue{
    	HashMap<Integer,GLRunnable> taskMap = new HashMap<Integer,GLRunnable>();
    	LinkedBlockingQueue<GLRunnable> taskQueueH = new LinkedBlockingQueue<GLRunnable>();
    	LinkedBlockingQueue<GLRunnable> taskQueueL = new LinkedBlockingQueue<GLRunnable>();

    	public TaskQueue(){}

    	public synchronized void pushTask(final GLRunnable task){
    		taskMap.put(task.taskID, task);
    		// A priority above 0 goes to the high queue, while 0 and below go to the low queue,
    		// which is served only when the high queue is empty.
    		if(task.priority>0){
    			taskQueueH.offer(task);
    		}else{
    			taskQueueL.offer(task);
    		}
		}

    	/**
    	 * The task is returned without being removed, so cancelTask can still find it while it
    	 * runs; when both queues are empty the result is null.
    	 */
    	public synchronized GLRunnable peekTask() {
			GLRunnable task =null;
	    	if(!taskQueueH.isEmpty()){
	    		task = taskQueueH.peek();
	    	}else{
	    		task = taskQueueL.peek();
	    	}
	    	return task;
		}

    	/**
    	 * Removes the task that ran, even when a high-priority one came in while it ran.
    	 */
    	public synchronized void popTask(final GLRunnable task) {
			if (!taskQueueH.remove(task)) {
				taskQueueL.remove(task);
			}
			taskMap.remove(task.taskID);
		}
    	
    	public synchronized GLRunnable getTask(final int taskID){
    		final GLRunnable task = taskMap.get(taskID);
    		return task;
    	}
	}
	
	private static class GLLoadingThread extends Thread {
		boolean running = false;
		
		public GLLoadingThread() {
			super("GLLoadingThread");
			setPriority(Thread.MIN_PRIORITY);
		}

		/**
		 * The running flag keeps a second executeTask from calling start on a thread that is
		 * already started.
		 */
		private synchronized void tryStart() {
			if(!running){
				running = true;
				this.start();
			}
		}
		
		private synchronized void tryStop() {
			running=false;
		}
		
	    @Override
		public void run() {
	    	// The loop continues until tryStop clears running, and a Throwable from a task is
	    	// printed without ending the loop.
	    	while( running ) {
	    		try {
	    			
	    			GLRunnable task = taskQueue.peekTask();
	    			if(task!=null){
	    				task.run();
	    				taskQueue.popTask(task);
	    				
				    	// Low-priority tasks are followed by a 100 ms pause and high-priority ones
				    	// are not, so queued high tasks run back to back. An empty queue is
				    	// likewise polled every 100 ms.
				    	if(task.priority<=0){
				    		Thread.sleep(100);
				    	}
	    			}else{
				    	Thread.sleep(100);
	    			}
			    	
			    	Thread.yield();
				} catch (Throwable e) {
					e.printStackTrace();
				}
	    	}
		}
	}
	
	private static class GLRunnable implements Runnable {

		private final int taskID;
		private final long lptask;
		private final String arg;
		private final boolean autorelease;
		private final int priority;
		private boolean canceled = false;
		
		public GLRunnable(final long lptask,final String arg,final boolean autorelease,final int priority) {
			this.taskID = taskIndex.incrementAndGet();
			this.lptask = lptask;			
			this.arg = arg;
			this.autorelease = autorelease;
			this.priority=priority;
		}

		@Override
		public void run() {
			// Setting canceled under the lock before the native call makes run and cancel
			// exclusive: whichever takes the lock first calls nativeRun, and the other sees the
			// flag and does nothing.
			synchronized(this) {
				if(!canceled){
			    	canceled=true;
					nativeRun(lptask, arg, autorelease, false);
				}
			}
		}

		public boolean cancel() {
			synchronized(this) {
				if(!canceled){
			    	canceled=true;
					// The native side is still called, with isCancel true, for a task that will
					// now not run.
					nativeRun(lptask, arg, autorelease, true);
					return true;
				}
				return false;
			}
		}
	};
	

}
