package net.cyvano.tinyws.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * TinyWS documentation.
 * 
 * Annotate Java servlet classes and methods with documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface TinyWSDoc {
  // Retained at runtime so the documentation text can be read by reflection.
  String value();
}
