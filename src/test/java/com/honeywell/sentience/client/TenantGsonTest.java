/*
 * Checks the Gson built for the tenant API client: an ApiObjectWrapper serializes as only the map
 * it wraps, and DateTime values parse from ISO-8601 strings with or without milliseconds.
 */
package com.honeywell.sentience.client;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.honeywell.sentience.client.model.ApiObjectWrapper;
import com.honeywell.sentience.client.util.ApiClientUtils;

import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Test;

public class TenantGsonTest {
    private final Gson gson = ApiClientUtils.buildGsonForTenantApiClient(new TenantApiClient());

    @Test
    public void wrapperWritesOnlyItsContent() {
        assertEquals("{\"Name\":\"Setpoint\"}", gson.toJson(ApiObjectWrapper.of(Collections.singletonMap("Name", "Setpoint"))));
    }

    @Test
    public void readsTimesWithAndWithoutMilliseconds() {
        DateTime withMillis = gson.fromJson("\"2026-01-02T03:04:05.678Z\"", DateTime.class);
        DateTime noMillis = gson.fromJson("\"2026-01-02T03:04:05Z\"", DateTime.class);
        assertEquals(678, withMillis.getMillisOfSecond());
        // Taking the 678 ms off 03:04:05.678Z must give the same instant as 03:04:05Z, so both
        // formats parse to the same second.
        assertEquals(withMillis.minusMillis(678).getMillis(), noMillis.getMillis());
    }
}
