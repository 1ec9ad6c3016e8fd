/*
 * Because the constant names are persisted, renaming one leaves earlier stored values that no
 * longer match any constant.
 */
package com.mivorio.dev341420.app412749;

/**
 * The last outcome of a playlist manager. Its constant names are stored in preferences and sent
 * in the STATUS extra.
 */
public enum ExpandStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
