/*
 * Holds PBT connection settings built through a fluent Builder and renders them as text, one "key:
 * value" line per setting in a fixed order. Each Builder setter returns the builder. build copies
 * the current values into a new instance, so later setter calls do not change configurations
 * already built.
 */
package com.fenterio.terminal.ingenico.tms;

public class PBTConfiguration {

  private static final String LINE_SEPARATOR = System.getProperty("line.separator");

  /**
   * The toString of each constant gives the lowercase value that appears in the mode line.
   */
  public enum Mode {
    SERVER("server"),
    CLIENT("client");

    private String value;

    Mode(String name) {
      this.value = name;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  private String fileName;
  private Mode mode;
  private String ip;
  private int port;
  private int delayMs;
  private int retry;
  private int timeoutMs;

  @Override
  public String toString() {
    // String values are quoted and numbers are not, each line ends with the platform line
    // separator, and the file name is upper-cased, so "pcl.dat" renders as file_name: "PCL.DAT". A
    // null file name makes this throw NullPointerException.
    return String.format("file_name: \"%s\"" + LINE_SEPARATOR, fileName.toUpperCase()) +
           String.format("mode: \"%s\"" + LINE_SEPARATOR, mode) +
           String.format("ip: \"%s\"" + LINE_SEPARATOR, ip) +
           String.format("port: %d" + LINE_SEPARATOR, port) +
           String.format("delay_ms: %d" + LINE_SEPARATOR, delayMs) +
           String.format("retry: %d" + LINE_SEPARATOR, retry) +
           String.format("timeout_ms: %s" + LINE_SEPARATOR, timeoutMs);
  }

  public static class Builder {
    private String fileName = "";
    private Mode mode = Mode.CLIENT;
    private String ip = "0.0.0.0";
    private int port = 0;
    private int delayMs = 30000;
    private int retry = 3;
    private int timeoutMs = 3000;


    public Builder fileName(String fileName) {
      this.fileName = fileName;
      return this;
    }

    public Builder mode(Mode mode) {
      this.mode = mode;
      return this;
    }

    public Builder ip(String ip) {
      this.ip = ip;
      return this;
    }

    public Builder port(int port) {
      this.port = port;
      return this;
    }

    public Builder delayMs(int delayMs) {
      this.delayMs = delayMs;
      return this;
    }

    public Builder retry(int retry) {
      this.retry = retry;
      return this;
    }

    public Builder timeoutMs(int timeoutMs) {
      this.timeoutMs = timeoutMs;
      return this;
    }

    public PBTConfiguration build() {
      PBTConfiguration pbtConfiguration = new PBTConfiguration();
      pbtConfiguration.fileName = fileName;
      pbtConfiguration.mode = mode;
      pbtConfiguration.ip = ip;
      pbtConfiguration.port  = port;
      pbtConfiguration.delayMs  = delayMs;
      pbtConfiguration.retry  = retry;
      pbtConfiguration.timeoutMs  = timeoutMs;

      return pbtConfiguration;
    }
  }
}
