package kd.bos.dataentity.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host platform's SimplePropertyAttribute: marks a serialized simple property. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SimplePropertyAttribute {
}
