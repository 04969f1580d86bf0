// Stand-in for Capacitor's CapacitorPlugin (com.capacitorjs:core): a plugin's name and permissions.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
  /**
   * Capacitor gives name a default and adds requestCodes.
   */
  String name();

  Permission[] permissions() default {};
}
