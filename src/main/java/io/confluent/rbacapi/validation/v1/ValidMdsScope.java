package io.confluent.rbacapi.validation.v1;

import io.confluent.rbacapi.entities.MdsScope;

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
 * A scope given by a cluster name or by valid clusters, not both; a missing scope is an empty one.
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = {ValidMdsScope.Validator.class})
public @interface ValidMdsScope {
  String message() default "Invalid Scope";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /**
   * Checks a scope as requests give it.
   */
  class Validator implements ConstraintValidator<ValidMdsScope, MdsScope> {
    @Override
    public boolean isValid(MdsScope mdsScope, ConstraintValidatorContext context) {
      return V1ValidationUtil.accept(context, V1ValidationUtil.mdsScopeError(mdsScope));
    }
  }
}
