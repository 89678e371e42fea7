package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host platform's SdkPublic: marks a public SDK type. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPublic {
}
