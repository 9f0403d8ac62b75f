package com.honeywell.sentience.client;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares a device message's type and version, readable at runtime.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SentienceDeviceMessage {

    String type();

    /**
     * A message class that declares no version gets "1".
     */
    String version() default "1";

}
