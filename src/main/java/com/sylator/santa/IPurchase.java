package com.sylator.santa;

/**
 * For types that keep totals which must be recomputed after their items change.
 */
public interface IPurchase {
    // Recalculate total amounts
    public void recalculateTotal();
}
