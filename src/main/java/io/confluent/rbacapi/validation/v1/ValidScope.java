/*
 * Bean Validation constraint on a Scope. It leaves the whole check to V1ValidationUtil.scopeError
 * and reports the result through V1ValidationUtil.accept.
 */
package io.confluent.rbacapi.validation.v1;

import io.confluent.security.authorizer.Scope;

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
 * A scope of clusters: no path, one or two known cluster keys including kafka-cluster, and no
 * blank id.
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = {ValidScope.Validator.class})
public @interface ValidScope {
  String message() default "Invalid Scope";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /**
   * Checks a scope.
   */
  class Validator implements ConstraintValidator<ValidScope, Scope> {
    @Override
    public boolean isValid(Scope scope, ConstraintValidatorContext context) {
      // There is no null shortcut: a null scope is handed to scopeError like any other scope, so
      // how null is judged depends on scopeError, not on NotNull.
      return V1ValidationUtil.accept(context, V1ValidationUtil.scopeError(scope));
    }
  }
}
