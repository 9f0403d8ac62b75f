/*
 * Wraps any payload in a subtype of the tenant API model Object, and ApiObjectWrapperSerializer
 * writes only the payload to JSON.
 */
package com.honeywell.sentience.client.model;

public class ApiObjectWrapper<T> extends com.honeywell.sentience.tenant.iot.apiclient.models.Object {
    private T object;

    public ApiObjectWrapper(T object) {
        this.object = object;
    }

    public static <O> ApiObjectWrapper<O> of(O object) {
        return new ApiObjectWrapper<>(object);
    }

    public T getObject() {
        return object;
    }
}
