// Stand-in for the store's billing service (not here): every purchase answers unpaid, unless a
// test's own call sets it paid.
package billing;

public class StoreBilling {
    private static boolean paid = false;

    /** For tests only: makes the purchases that follow answer paid or unpaid. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public static boolean pay(int billingId) {
        return paid;
    }
}
