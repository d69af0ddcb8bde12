// Stand-in for the StarIO printer library's status record (no StarIO artifact is served by a Maven
// registry). Only the flags the SDK reads.
package com.starmicronics.stario;

public class StarPrinterStatus {

    public boolean offline;
    public boolean coverOpen;
    public boolean receiptPaperEmpty;
}
