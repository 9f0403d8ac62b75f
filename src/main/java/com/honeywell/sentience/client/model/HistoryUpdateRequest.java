/*
 * A batch of history samples sent as the device message type HistoryUpdateMessage, where the
 * factory overloads accept a list, any collection, an array or a single sample.
 */
package com.honeywell.sentience.client.model;

import com.honeywell.sentience.client.SentienceDeviceMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@SentienceDeviceMessage(type = "HistoryUpdateMessage")
public class HistoryUpdateRequest {
    public List<HistorySample> HistorySamples;
    
    public HistoryUpdateRequest() {
    }
    
    public HistoryUpdateRequest(List<HistorySample> historySamples) {
        HistorySamples = historySamples;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up in the request.
     */
    public static HistoryUpdateRequest fromSamples(List<HistorySample> historySamples) {
        return new HistoryUpdateRequest(historySamples);
    }

    /**
     * Copies the samples into a new ArrayList, so the request does not follow later changes to the
     * source collection.
     */
    public static HistoryUpdateRequest fromSamples(Collection<HistorySample> historySamples) {
        return new HistoryUpdateRequest(new ArrayList(historySamples));
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the array, so adding to it fails and
     * writes to the array show through.
     */
    public static HistoryUpdateRequest fromSamples(HistorySample[] historySamples) {
        return new HistoryUpdateRequest(Arrays.asList(historySamples));
    }

    public static HistoryUpdateRequest fromSample(HistorySample historySample) {
        return new HistoryUpdateRequest(Arrays.asList(historySample));
    }
}
