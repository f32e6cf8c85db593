/*
 * Declares a constraint on principal strings whose validator applies V1ValidationUtil's principal
 * check and reports its message.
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

/**
 * A principal in "User:name" or "Group:name" form; null is left to NotNull.
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = {ValidPrincipal.Validator.class})
public @interface ValidPrincipal {
  String message() default "Invalid principal";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /**
   * Checks the text of a principal.
   */
  class Validator implements ConstraintValidator<ValidPrincipal, String> {
    @Override
    public boolean isValid(String principal, ConstraintValidatorContext context) {
      // The check needs a colon with text on both sides and a type of exactly User or Group. For
      // example, "User:app" passes, while ":app", "User:" and "user:app" fail with the escaped
      // input in the message.
      return principal == null
          || V1ValidationUtil.accept(context, V1ValidationUtil.principalError(principal));
    }
  }
}
