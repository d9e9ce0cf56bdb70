/*
 * Single-value enum naming the playback mode; PodcastPreferences always returns STREAM.
 */
package com.ixnerio.ikikardesh;

/**
 * How the tracks are played: streamed from their address.
 */
public enum PlayerType {
    STREAM
}
