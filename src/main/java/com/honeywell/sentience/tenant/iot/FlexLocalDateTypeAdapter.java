/*
 * Inherits all local-date conversion from its parent adapter, adding no behavior of its own.
 */
package com.honeywell.sentience.tenant.iot;

public class FlexLocalDateTypeAdapter extends LocalDateTypeAdapter {
}
