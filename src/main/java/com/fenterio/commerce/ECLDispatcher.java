/*
 * Wraps an injected Handler so callers can post, delay, cancel, clean up and restart work on it.
 */
package com.fenterio.commerce;

import nornelin.os.Handler;

import javax.inject.Inject;

public class ECLDispatcher {

  private Handler handler;

  @Inject
  public ECLDispatcher(Handler dispatcherHandler){
    this.handler = dispatcherHandler;
  }

  public boolean postRunnable(Runnable runner){
    // If the immediate post is refused, the runnable is posted once more with a 1 ms delay, and
    // the result of that retry is returned.
    if (!handler.post(runner)) {
        return handler.postDelayed(runner, 1);
    }
    return true;
  }

  public boolean postRunnableDelayed(Runnable runner, int millisecondsDelay) {
    return handler.postDelayed(runner, millisecondsDelay);
  }

  public void cancelRunnable(Runnable runner){
    handler.cancel(runner);
  }

  public void cleanup(){
    handler.cleanup();
  }

  public void restart(){
    handler.restart();
  }
}
