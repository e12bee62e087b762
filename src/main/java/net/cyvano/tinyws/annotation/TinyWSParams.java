package net.cyvano.tinyws.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * TinyWS method parameters.
 * 
 * Annotate Java servlet methods with parameter names. Note that according
 * to the Java Language Specification (JLS), method signatures do not contain
 * parameter names.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface TinyWSParams {
  // Retained at runtime because method signatures carry no parameter names. These strings supply
  // them by reflection.
  String[] value();
}
