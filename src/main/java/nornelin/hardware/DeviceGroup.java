/*
 * Holds one vendor ID and an ordered, growable list of its product IDs, which may contain
 * duplicates, exposed as a list, an int array or a readable string.
 */
package nornelin.hardware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A vendor ID together with the product IDs belonging to it.
 */
public class DeviceGroup {
    private final int vendorId;
    private final List<Integer> productIds;

    public DeviceGroup(int vendorId) {
        this.vendorId = vendorId;
        this.productIds = new ArrayList<>();
    }

    public void addProductId(int productId) {
        productIds.add(productId);
    }

    public int getVendorId() {
        return this.vendorId;
    }

    /**
     * Returns the live list, so changes made through it alter this group.
     */
    public List<Integer> getProductIds() {
        return this.productIds;
    }

    public int[] getProductIdsAsArray() {
        int[] productIdsArray = new int[productIds.size()];
        int index = 0;
        for(Integer productId : productIds) {
            productIdsArray[index++] = productId;
        }
        return productIdsArray;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII; e.g. vendor 1234 with products 1 and 2 prints "VID:
        // 1234 -- PIDs: [1, 2]".
        return String.format(Locale.US, "VID: %d -- PIDs: %s", vendorId, Arrays.toString(getProductIdsAsArray()));
    }
}
