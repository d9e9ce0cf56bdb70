/*
 * Holds a track's artist, album and year tags as plain public strings.
 */
package com.ixnerio.ikikardesh;

/**
 * Tags of a local or remote audio file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
