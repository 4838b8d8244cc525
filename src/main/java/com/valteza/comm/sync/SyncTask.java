package com.valteza.comm.sync;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * 异步任务接口
 * 1.提供开始 暂停 中止等方法
 * 2.提供stateListener
 */
public abstract class SyncTask<T> extends FutureTask<T> implements Control {


  /**
   * As a FutureTask, running it on an executor ends in set or setException, and both also notify
   * the listener.
   */
  public SyncTask(Callable<T> callable) {
    super(callable);
  }

  public SyncTask(Runnable runnable, T result) {
    super(runnable, result);
  }

  /**
   * 同步线程 设置抛出的异常信息
   * @param throwable
   */
  @Override
  protected void setException(Throwable throwable) {
    // super runs first, so the exception is stored before the listener is told. A get() called
    // inside the listener then throws without blocking.
    super.setException(throwable);
    StateListener listener = this.getStateListener();
    if (listener != null)
      listener.handleException(this, throwable);
  }



  /**
   * 同步任务 设置返回结果并通知监听器
   * @param result
   */
  @Override
  protected void set(T result) {
    // super runs first, so get() inside complete returns the result without blocking.
    super.set(result);
    StateListener listener = this.getStateListener();
    if (listener != null)
      listener.complete(this);
  }

  /**
   * 任务开始/暂停/中止 设置回调接口
   * @param listener
   */
  public abstract void setStateListener(StateListener listener);

  abstract protected StateListener getStateListener();

  public static interface StateListener {
    /**
     * 更新任务进度
     * @param task
     * @param state
     * @param progress
     */
    void stateChange(SyncTask<?> task, State state, int progress);

    /**
     * 更新任务进度
     *
     * @param task
     * @param state 任务状态
     * @param progress  任务进度
     * @param msg   错误提示
     */
    void stateChange(SyncTask<?> task, State state, int progress, String msg);

    /**
     * 处理通过set方法设置的正常返回时的事件
     * @param task
     */
    void complete(SyncTask<?> task);

    /**
     * 处理任务中发生异常时的事件
     * 同步任务抛出异常时的回调
     * @param task
     * @param ex
     */
    void handleException(SyncTask<?> task, Throwable ex);
  }

  /**
   * These values are stored in SyncTaskInfo.state. 0, the default there, is not any State.
   */
  public static enum State {
    INVALID(-1),//删除
    START(1),//开始
    PAUSE(2),//暂停
    STOP(3),//停止
    ERROR(4);//错误

    private final int value;

    State(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }
}
