/*
 * Wraps a SimpleCallable as a SyncTask and passes control through to it. setStateListener gives
 * the callable both this task and the listener, so the callable's stateChange calls report
 * progress tagged with this task. stop and delete go straight to the callable, and until a
 * listener is set, stateChange does nothing.
 */
package com.valteza.comm.sync.imp.synctask;

import com.valteza.comm.sync.Control;
import com.valteza.comm.sync.SyncTask;

import java.util.concurrent.Callable;

public class SimpleSyncTask<T> extends SyncTask<T> {
	
	SimpleCallable<T> callable;
	StateListener stateListener;
	public SimpleSyncTask(SimpleCallable<T> callable) {
		super(callable);
		this.callable = callable;
	}
	
	@Override
	public void setStateListener(StateListener stateListener) {
		callable.setStateListener(this, stateListener);
		this.stateListener = stateListener;
	}
	
	@Override
	public void stop() {
		callable.stop();
	}

	@Override
	public void delete() {
		callable.delete();
	}
	
	@Override
	protected StateListener getStateListener() {
		return stateListener;
	}
	
	public static abstract class SimpleCallable<T> implements Callable<T>, Control {
		protected StateListener stateListener;
		protected SyncTask<?> syncTask;
		/**
		 * Private, so only the enclosing SimpleSyncTask can bind the task and the listener.
		 */
		private void setStateListener(SyncTask<?> syncTask, StateListener stateListener) {
			this.syncTask = syncTask;
			this.stateListener = stateListener;
		}
		
		public void stateChange(State state, int progress, String msg) {
			if(stateListener != null) {
				stateListener.stateChange(syncTask, state, progress, msg);
			}
		}

		public void stateChange(State state, int progress) {
			if(stateListener != null) {
				stateListener.stateChange(syncTask, state, progress);
			}
		}
	}

}
