/*
 * A single-value enum of playback modes, so the PLAYER_TYPE extra is always 0.
 */
package com.mivorio.dev794332.app1065329;

/** How the player plays a track; the ordinal is the int extra PLAYER_TYPE, 0 for STREAM. */
enum PlayerType {
	STREAM
}
