package com.sylator.santa;

/**
 * Enumerator for known po actions.
 */
public enum POActionMapEnum {
    /**
     * Reordering constants changes ordinal(); renaming changes name() and valueOf() lookups.
     */
    CreatePO, EditPOIncrease, EditPODecrease, ClosePO
}
