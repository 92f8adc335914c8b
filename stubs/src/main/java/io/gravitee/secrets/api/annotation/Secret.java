// Stand-in for the gateway's secret annotation: marks a configuration field that may hold a secret.
package io.gravitee.secrets.api.annotation;

import io.gravitee.secrets.api.el.FieldKind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Secret {
    FieldKind value() default FieldKind.GENERIC;
}
