/*
 * Reuses the parent date adapter unchanged, only forwarding the API client to its constructor.
 */
package com.honeywell.sentience.tenant.iot;

public class FlexDateAdapter extends DateAdapter {
    public FlexDateAdapter(ApiClient apiClient) {
        super(apiClient);
    }
}
