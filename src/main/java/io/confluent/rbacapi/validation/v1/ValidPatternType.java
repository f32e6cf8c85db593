/*
 * Declares a constraint on Kafka resource pattern types. Its validator defers to
 * V1ValidationUtil's pattern type check and reports that message in place of the default one.
 */
package io.confluent.rbacapi.validation.v1;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import org.apache.kafka.common.resource.PatternType;

/**
 * The pattern type of a resource binding: LITERAL or PREFIXED; null is left to NotNull.
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = {ValidPatternType.Validator.class})
public @interface ValidPatternType {
  String message() default "Invalid pattern type";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /**
   * Checks a pattern type.
   */
  class Validator implements ConstraintValidator<ValidPatternType, PatternType> {
    @Override
    public boolean isValid(PatternType patternType, ConstraintValidatorContext context) {
      // Any other value, such as MATCH, ANY or UNKNOWN, fails with the fixed message "Invalid
      // pattern type". That message carries no input, so it needs no escaping.
      return patternType == null
          || V1ValidationUtil.accept(context, V1ValidationUtil.patternTypeError(patternType));
    }
  }
}
