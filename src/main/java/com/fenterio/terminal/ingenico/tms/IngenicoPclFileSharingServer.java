/*
 * Serves one classpath file over a plain TCP socket to a single client and reports progress
 * through a listener. shareFile opens the file, starts a ServerSocket, and schedules a timeout
 * check and an accept-and-send task on a two-thread pool. The accept task streams the file and
 * schedules stream closing; that closing task in turn schedules the final download notification.
 * closeServer closes the socket and cancels every scheduled task. The lock guards socket creation
 * and the shared task list, and clientConnected tells the timeout check whether a client arrived.
 */
package com.fenterio.terminal.ingenico.tms;

import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngenicoPclFileSharingServer {

  private static final Logger LOGGER = LoggerFactory.getLogger(IngenicoPclFileSharingServer.class);
  private static final CommerceLogger COMMERCE_LOGGER = CommerceLogger.getLogger(LOGGER);
  private static final int DEFAULT_RETRY_COUNT = 10;

  private ServerSocket serverSocket = null;
  private DataOutputStream outputStream = null;
  private IngenicoPclFileSharingServerListener listener;
  /**
   * Two threads let the timeout check fire while the accept task is still blocked in accept.
   */
  private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
  private ArrayList<ScheduledFuture<?>> scheduledTasks = new ArrayList<>();

  /**
   * Port 0 makes the ServerSocket bind to any free port chosen by the system; getLocalPort then
   * reports the real port.
   */
  private int port = 0;
  /**
   * Milliseconds the timeout check waits for a client before stopping the server; the default of
   * 120000 is two minutes.
   */
  private long clientConnectionTimeout = 120000;

  private final Object lock = new Object();

  private AtomicBoolean clientConnected = new AtomicBoolean(false);

  public IngenicoPclFileSharingServer() {
  }

  public IngenicoPclFileSharingServer(int port) {
    this();
    this.port = port;
  }

  public IngenicoPclFileSharingServer(int port, long clientConnectionTimeout) {
    this(port);
    this.clientConnectionTimeout = clientConnectionTimeout;
  }

  /**
   * Must run after the listener field is set, since it calls onStarted; shareFile assigns the
   * listener before calling this.
   */
  private void startServer() throws IOException {
    synchronized (lock) {
      serverSocket = new ServerSocket(port);
      clientConnected.set(false);
      listener.onStarted();
    }
  }

  public boolean isRunning() {
    // The field is read once into a local because closeServer can set it to null from another
    // thread between the null check and the call.
    ServerSocket socket = serverSocket;
    return socket != null && !socket.isClosed();
  }

  public int getLocalPort() {
    ServerSocket socket = serverSocket;
    return socket == null ? -1 : socket.getLocalPort();
  }

  public void shareFile(String deviceModel,
                        ECLCountryCode terminalCountyCode,
                        String filename,
                        IngenicoPclFileSharingServerListener pclFileSharingServerListener) {
    if (isRunning()) {
      COMMERCE_LOGGER.debug(
          "IngenicoPclFileSharingServer::shareFile - File sharing server is already running, stopping server...");
      closeServer();
    }
    // The listener is kept in a field so that stopServer and closeServer can report to it after
    // shareFile returns.
    this.listener = pclFileSharingServerListener;

    // Example: model "X" with ISO numeric code 840 and file "a.pcl" gives "/X_840/a.pcl", which is
    // looked up from the classpath root.
    final String pathToFile = String.format("/%s_%s/%s", deviceModel,
                                            terminalCountyCode.getIsoNumericCode(), filename);

    COMMERCE_LOGGER.debug("IngenicoPclFileSharingServer::shareFile - Retrieving and reading file {}", pathToFile);
    InputStream fileInputStream = IngenicoRbaWrapper.class.getResourceAsStream(pathToFile);
    if (fileInputStream == null) {
      COMMERCE_LOGGER.error(String.format("IngenicoPclFileSharingServer::shareFile - Could not open up file: %s", filename));
      pclFileSharingServerListener.onError();
      return;
    }

    try {
      startServer();
    } catch (IOException e) {
      COMMERCE_LOGGER.error("IngenicoPclFileSharingServer::shareFile - Could not start server");
      closeQuietly(fileInputStream);
      pclFileSharingServerListener.onError();
      return;
    }

    pclFileSharingServerListener.onReadyToShareFile();

    COMMERCE_LOGGER.debug("IngenicoPclFileSharingServer::shareFile - Waiting for client ({} ms timeout)...", clientConnectionTimeout);

    clientConnected.set(false);

    COMMERCE_LOGGER.debug("IngenicoPclFileSharingServer::shareFile - scheduling check...");

    synchronized(lock) {
      // Runs once after clientConnectionTimeout milliseconds. If the accept task has not set
      // clientConnected by then, the server is closed and the listener gets onError.
      ScheduledFuture<?> checkDownloadStartedTask = scheduler.schedule(() -> {
        if(!clientConnected.get()) {
          COMMERCE_LOGGER.error("IngenicoPclFileSharingServer::shareFile - Client never connected to server. Stopping server...");
          closeServer();
          pclFileSharingServerListener.onError();
        }
      }, clientConnectionTimeout, TimeUnit.MILLISECONDS);
      scheduledTasks.add(checkDownloadStartedTask);
    }

    COMMERCE_LOGGER.debug("IngenicoPclFileSharingServer::shareFile - finished scheduling check.");

    synchronized(lock) {
      ScheduledFuture<?> connectToClientTask = scheduler.schedule(() -> {
        Socket clientConnection;
        try {
          // Blocks one pool thread until a client connects; accept is called once, so only the
          // first client is served.
          clientConnection = serverSocket.accept();
          COMMERCE_LOGGER.debug("IngenicoPclFileSharingServer::shareFile - Client connected to file sharing server");
          clientConnected.set(true);
          pclFileSharingServerListener.onFileDownloadStarted();
        } catch (IOException e) {
          // Reached when no client connects, e.g. once the server socket is closed;
          // the timeout check takes care of stopping the server.
          COMMERCE_LOGGER.error("IngenicoPclFileSharingServer::shareFile - Client is unable to connect to server...");
          closeQuietly(fileInputStream);
          return;
        }

        COMMERCE_LOGGER.debug("IngenicoPclFileSharingServer::shareFile - Initializing data stream...");
        try {
          outputStream = new DataOutputStream(clientConnection.getOutputStream());
          int maxBufferSize = 4096;
          byte[] buffer = new byte[maxBufferSize];
          int bytesRead;

          // Copies the file in chunks of at most 4096 bytes; for example, a 10000-byte file goes
          // out as 4096, 4096 and 1808 bytes.
          while ((bytesRead = fileInputStream.read(buffer, 0, maxBufferSize)) != -1) {
            COMMERCE_LOGGER.debug("IngenicoPclFileSharingServer::shareFile - Writing {} bytes to output stream", bytesRead);
            outputStream.write(buffer, 0, bytesRead);
          }
        } catch (IOException e) {
          COMMERCE_LOGGER.error("IngenicoPclFileSharingServer::shareFile - Could not send file contents to client : {}", e);
          closeQuietly(clientConnection);
          closeServer();
          pclFileSharingServerListener.onError();
          return;
        } finally {
          // The resource stream is closed whether the copy succeeded or failed.
          closeQuietly(fileInputStream);
        }

        COMMERCE_LOGGER.debug("IngenicoPclFileSharingServer::shareFile - Closing sockets and flushing streams...");

        // The flush and socket close run three seconds after the last write, and onFileDownloaded
        // fires ten seconds after that. A successful transfer therefore reports completion at
        // least 13 seconds after the final byte.
        ScheduledFuture<?> closeStreamsTask = scheduler.schedule(() -> {
          try {
            outputStream.flush();
            outputStream.close();
            clientConnection.close();
            COMMERCE_LOGGER.debug("IngenicoPclFileSharingServer::shareFile - sockets and streams closed, waiting to notify listener...");
          } catch (IOException e) {
            COMMERCE_LOGGER.error("IngenicoPclFileSharingServer::shareFile - Cannot close sockets/streams");
            closeServer();
            pclFileSharingServerListener.onError();
            return;
          }

          synchronized (lock) {
            ScheduledFuture<?> onFileDownloadedTask = scheduler.schedule(pclFileSharingServerListener::onFileDownloaded, 10, TimeUnit.SECONDS);
            scheduledTasks.add(onFileDownloadedTask);
          }
        }, 3, TimeUnit.SECONDS);
        // The nested task is added under the lock because closeServer may be iterating over and
        // clearing the list on another thread.
        synchronized (lock) {
          scheduledTasks.add(closeStreamsTask);
        }
      }, 0, TimeUnit.SECONDS);
      scheduledTasks.add(connectToClientTask);
    }
  }

  /**
   * Does nothing when no server is open, so calling it before any shareFile never reaches an unset
   * listener.
   */
  public void stopServer() {
    if(!isRunning()) {
      return;
    }
    closeServer();
    listener.onStopped();
  }

  /**
   * Closes and forgets the socket, then cancels every scheduled task with interruption and empties
   * the list so that a later shareFile starts from an empty task list. If closing the socket
   * throws, the cancel step is skipped and the listener gets onError.
   */
  private void closeServer() {
    synchronized(lock) {
      try {
        ServerSocket socket = serverSocket;
        if (socket != null) {
          socket.close();
          serverSocket = null;
        }

        for (ScheduledFuture<?> scheduledTask : scheduledTasks) {
          scheduledTask.cancel(true);
        }
        scheduledTasks.clear();

      } catch (IOException e) {
        COMMERCE_LOGGER.error("IngenicoPclFileSharingServer::stop - Could not close server");
        listener.onError();
      }
    }
  }

  /**
   * Logs instead of throwing, so cleanup inside error paths does not replace the outcome already
   * being reported to the listener.
   */
  private static void closeQuietly(Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException e) {
      COMMERCE_LOGGER.error("IngenicoPclFileSharingServer::closeQuietly - Could not close resource");
    }
  }
}
