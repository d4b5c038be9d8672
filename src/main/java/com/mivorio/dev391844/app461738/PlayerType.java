/*
 * Defines the single playback mode the app has; the enum has no fields or methods.
 */
package com.mivorio.dev391844.app461738;

/**
 * How tracks are played. STREAM, the only way there is: AudioService plays each track with
 * MediaPlayer as its data arrives, from an asset, a cached download or the network.
 */
public enum PlayerType {
    STREAM
}
