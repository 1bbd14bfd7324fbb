/**
 * Stand-in for the store's catalogue of premium-currency packs, which is not part of this
 * project. The catalogue is open and lists its entries by name; payment goes through
 * BillingManager.
 */
public final class Store {
    private static final String[] ENTRY_NAMES = {null, "Pack S", "Pack M", "Pack L"};

    static boolean isOpen() {
        return true;
    }

    /**
     * Name of catalogue entry 1 to 3, or null for any other entry.
     */
    static String entryName(int entry) {
        return entry >= 0 && entry < ENTRY_NAMES.length ? ENTRY_NAMES[entry] : null;
    }
}
