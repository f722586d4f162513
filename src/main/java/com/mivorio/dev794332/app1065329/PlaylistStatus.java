/*
 * Each job has a starting state (LOADING, EXPANDING or SAVING) followed by outcome states; UNKNOWN
 * belongs to no job.
 */
package com.mivorio.dev794332.app1065329;

/**
 * The state of a PlaylistManager's last job, stored and broadcast by name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
