package io.confluent.rbacapi.validation.v1;

import io.confluent.security.authorizer.ResourcePattern;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

/**
 * A resource pattern to bind: a known resource type, a LITERAL or PREFIXED pattern and a name
 * fit for the type.
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = {ValidResourcePattern.Validator.class})
public @interface ValidResourcePattern {
  String message() default "Invalid resource pattern";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /**
   * Checks a resource pattern.
   */
  class Validator implements ConstraintValidator<ValidResourcePattern, ResourcePattern> {
    @Override
    public boolean isValid(ResourcePattern pattern, ConstraintValidatorContext context) {
      return pattern == null
          || V1ValidationUtil.accept(context, V1ValidationUtil.resourcePatternError(pattern));
    }
  }
}
