/*
 * Holds the numbers and title of a SHOUTcast status line; parse builds a new instance per line,
 * and empty() hands out one shared instance whose numbers are zero and whose title is empty.
 */
package com.ixnerio.ikikardesh;

/**
 * The SHOUTcast status of a stream, from its status line
 * "current,status,peak,max,unique,bitrate,title".
 */
public class AudioData {

    private static final AudioData EMPTY = new AudioData();

    /**
     * Non-zero when the stream is up.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    /**
     * The shared empty status; callers compare it by reference.
     */
    public static AudioData empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Parses a status line; the title may hold commas.
     *
     * @throws NumberFormatException when a number is malformed
     * @throws IllegalArgumentException when fields are missing
     */
    static AudioData parse(String line) {
        // The limit of 7 keeps any further commas inside the title. Example:
        // "3,1,10,100,8,128,Band - Song, Live" gives the title "Band - Song, Live".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("status line has " + fields.length + " fields");
        }
        AudioData data = new AudioData();
        // NumberFormatException is a subclass of IllegalArgumentException, so a caller catching
        // the latter covers both failures of this method.
        data.currentListeners = Integer.parseInt(fields[0].trim());
        // The second field, the status, is what fills online.
        data.online = Integer.parseInt(fields[1].trim());
        data.peakListeners = Integer.parseInt(fields[2].trim());
        data.maxListeners = Integer.parseInt(fields[3].trim());
        data.uniqueListeners = Integer.parseInt(fields[4].trim());
        data.bitrate = Integer.parseInt(fields[5].trim());
        data.streamTitle = fields[6].trim();
        return data;
    }
}
