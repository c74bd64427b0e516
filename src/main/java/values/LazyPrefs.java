/*
 * Memoizes a supplier's result, guarded by this object's lock.
 */
package values;

import app.functional.Supplier;

/**
 * Asks the supplier once, on the first getValue, and keeps what it gave.
 */
public final class LazyPrefs {
    public Supplier supplier;
    public Object value;

    public LazyPrefs(Supplier supplier) {
        this.supplier = supplier;
    }

    public final synchronized Object getValue() {
        // The supplier is dropped after its one use, so even a null result is not recomputed.
        // synchronized keeps two first calls from both asking it.
        if (this.supplier != null) {
            this.value = this.supplier.get();
            this.supplier = null;
        }
        return this.value;
    }
}
