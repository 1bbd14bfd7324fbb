/**
 * Stand-in for the in-app billing service, which is not part of this project. Billing reports
 * itself available so that the purchase screens run, and every payment comes back unpaid: no
 * purchase made through it is ever charged or granted.
 */
public final class BillingManager {
    static boolean isAvailable() {
        return true;
    }

    /**
     * Asks for payment of a store entry; the answer is always unpaid.
     */
    static boolean purchase(int entry) {
        return false;
    }
}
