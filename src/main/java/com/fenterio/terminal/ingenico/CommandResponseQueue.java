/*
 * Runs commands and responses one at a time on a single background worker that the constructor
 * starts. Any thread can call addCommand or addResponse; each appends under the queue's monitor
 * and then wakes the worker, which drains the lists, taking a waiting response before any command,
 * and goes back to waiting once both are empty. The two lists, the worker reference and the
 * stopped flag are shared between callers and the worker, while the worker's pending flag is
 * guarded by the worker's own monitor. stop() drops queued commands, passes at most one
 * outstanding response to the event callback handler, discards the rest and wakes the worker so
 * its loop ends.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandResponseQueue {
	private static final Logger slf4jLogger = LoggerFactory.getLogger(CommandResponseQueue.class);
	private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(slf4jLogger);

	private ProcessorThread processorThread;
	private IngenicoEventCallbackHandler eventCallbackHandler;
	/**
	 * Set by stop() or by an interrupt of the worker; it ends both the worker loop and the
	 * processQueue loop, and onProcessorThreadStopped checks it to decide whether to drop the
	 * worker reference.
	 */
	private boolean stopped;

	private final ResponseHandler responseHandler;
	private final List<Command> commands;
	private final List<Response> responses;

	public CommandResponseQueue(ResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
		commands = new ArrayList<Command>();
		responses = new ArrayList<Response>();

		startProcessorThread();
	}

	private synchronized void startProcessorThread() {
		commerceLogger.debug("start");
		stopped = false;

		if (processorThread == null) {
			processorThread = new ProcessorThread();
			Thread thread = new Thread(processorThread);
			thread.start();
		}
	}

	public synchronized void stop() {
		commerceLogger.debug("stop");
		stopped = true;
		commands.clear();

		// A handler must be set through setEventCallbackHandler before stop() runs with responses
		// queued, since that one response is passed to it.
		if (responses.size() != 0) {
			commerceLogger.debug("upon stop, still have outstanding response");
			Response response = removeNextResponse();

			if (response != null) {
				eventCallbackHandler.handleResponse(response);
			}
		}

		responses.clear();

		notifyProcessor();
	}

	/**
	 * Runs on the worker thread after its loop ends; when stopped, it clears the reference so
	 * notifyProcessor no longer wakes the finished worker and startProcessorThread can create a
	 * new one.
	 */
	private synchronized void onProcessorThreadStopped() {
		commerceLogger.debug("stoppedProcessorThread called");

		if (stopped) {
			processorThread = null;
		}
		else {
			// unexpected stop, needs restart
			startProcessorThread();
		}
	}

	// only 2 types of external events: command & response
	public void addCommand(Command command) {
		synchronized (this) {
			commerceLogger.debug("adding command");
			commands.add(command);
		}

		// Called outside the synchronized block: notifyProcessor locks the queue only to copy the
		// worker reference, so the queue and worker monitors are not held together on this path.
		notifyProcessor();
	}

	public void addResponse(Response response) {
		synchronized (this) {
			commerceLogger.debug("adding response");
			responses.add(response);
			commerceLogger.debug("Add response type is " + response.getClass().getName() + " and responses size is " + responses.size());
		}

		notifyProcessor();
	}

	public void setEventCallbackHandler(IngenicoEventCallbackHandler eventCallbackHandler) {
		this.eventCallbackHandler = eventCallbackHandler;
	}

	private void notifyProcessor() {
		ProcessorThread thread;
		synchronized (this) {
			thread = processorThread;
		}

		if (thread != null) {
			thread.wakeUp();
		}
	}

	private void processQueue() {
		commerceLogger.debug("processAll");

		// can stop from the caller thread or from handle

		while (!stopped) {
			commerceLogger.debug("processAll - inside loop");
			Command command = null;
			Response response = null;

			// Only taking an item holds the lock; handling and execute() run outside it, so adds
			// from other threads don't block during a long handler. Example: responses [R1] and
			// commands [C1, C2] run R1, C1, C2, but an R2 added while C1 runs goes before C2.
			synchronized (this) {
				commerceLogger.debug("retrieving...");
				// give response a priority over commands

				response = removeNextResponse();

				if (response == null) {
					command = removeNextCommand();
				}
			}

		    if (response != null) {
		    	 commerceLogger.debug("handling");
		    	 commerceLogger.debug("handle response type is " + response.getClass().getName());
				 response.handle(responseHandler);
                 commerceLogger.debug("handling done");
		    }
		    else if (command == null) {
				commerceLogger.debug("nothing left to process");
				break;
		    }
		    else {
		    	command.execute();
		    }
		}

		commerceLogger.debug("done processing");
	}

	private Command removeNextCommand() {
		synchronized (this) {
			if (!commands.isEmpty()) {
				commerceLogger.debug("retrieving command");
				return commands.remove(0);
			}
			else {
				return null;
			}
		}
	}

	private Response removeNextResponse() {
		synchronized (this) {
			if (!responses.isEmpty()) {
				commerceLogger.debug("retrieving response");
				return responses.remove(0);
			}
			else {
				return null;
			}
		}
	}

	private class ProcessorThread implements Runnable {
		/**
		 * Starts true so the first pass waits; wakeUp clears it, so a wakeup that arrives while
		 * processQueue is still running makes the next loop skip wait() instead of being lost.
		 */
		private boolean pending = true;

		public void wakeUp() {
			commerceLogger.debug("ready to process");
			synchronized (this) {
				pending = false;
				notify();
			}
			commerceLogger.debug("ready to process OK");
		}

		@Override
		public void run() {
			while (!stopped) {
				try {
					commerceLogger.debug("waiting");

					synchronized (this) {
						if (pending) {
							wait();
						}

						pending = true;
					}

					processQueue();
				}
				catch (InterruptedException e) {
					stopped = true;
				}
				catch (RuntimeException e) {
					slf4jLogger.error("processing failed", e);
					// make another pass so the remaining items are still drained
					wakeUp();
				}
			}

			// queue loop terminated. If not explicitly stopped, recover
			onProcessorThreadStopped();
			commerceLogger.debug("stopped");
		}
	}
}
