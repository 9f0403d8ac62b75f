/*
 * Reads JSON strings into Joda DateTime values, accepting ISO 8601 text with or without
 * milliseconds and mapping JSON null to null; writing is inherited unchanged.
 */
package com.honeywell.sentience.tenant.iot;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class FlexDateTimeTypeAdapter extends DateTimeTypeAdapter {

    private final DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
    private final DateTimeFormatter formatterNoMillis = ISODateTimeFormat.dateTimeNoMillis();

    @Override
    public DateTime read(JsonReader in) throws IOException {
        switch(in.peek()) {
            case NULL:
                // Handle null as simple null value
                in.nextNull();
                return null;
            default:
                // Parse ISO8601 string into DateTime
                String date = in.nextString();
                try {
                    // The full format requires fractional seconds, so text like 10:00:00Z without
                    // them throws here and is retried below; if that also fails, its exception
                    // reaches the caller.
                    return formatter.parseDateTime(date);
                } catch(IllegalArgumentException e) {
                    return formatterNoMillis.parseDateTime(date);
                }
        }
    }
}
