/*
 * One history data point made of an item name, a timestamp, an untyped value and a quality string,
 * with the three constants giving the quality values.
 */
package com.honeywell.sentience.client.model;

import org.joda.time.DateTime;

public class HistorySample {
    public static final String QUALITY_GOOD = "Good";
    public static final String QUALITY_BAD = "Bad";
    public static final String QUALITY_OFF_SCAN = "OffScan";

    public String ItemName;
    public String Quality;
    public DateTime Time;
    public Object Value;

    public HistorySample() {

    }
    
    public HistorySample(DateTime time, String itemName, String quality, Object value) {
        this.ItemName = itemName;
        this.Quality = quality;
        this.Time = time;
        this.Value = value;
    }

    /**
     * Sets quality to QUALITY_GOOD by delegating to the four-argument constructor.
     */
    public HistorySample(DateTime time, String itemName, Object value) {
        this(time, itemName, QUALITY_GOOD, value);
    }
}
