package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.util.List;

/**
 * Receives the terminal IDs found for a merchant ID; tids is null and error set on failure.
 */
public interface ECLTidQueryListener {
    void completed(boolean success, String mid, List<String> tids, ECCError error);
}
