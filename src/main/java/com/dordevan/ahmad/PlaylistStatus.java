/*
 * Values are grouped by phase (loading, then expanding, then saving), each with an in-progress
 * value followed by its outcomes.
 */
package com.dordevan.ahmad;

/**
 * What the playlist service is doing, or how its last load, expansion or save ended.
 */
public enum PlaylistStatus {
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
