/*
 * Declares a Bean Validation constraint for an authorizer action. Its validator runs the shared
 * scope, resource type and operation checks and reports each failing part as a violation of its
 * own.
 */
package io.confluent.rbacapi.validation.v1;

import io.confluent.security.authorizer.Action;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Objects;
import java.util.stream.Stream;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

/**
 * An action to authorize: a valid scope, a known resource type and a known operation.
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = {ValidAction.Validator.class})
public @interface ValidAction {
  String message() default "Invalid action";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /**
   * Checks the parts of an action, each failing part with its own message.
   */
  class Validator implements ConstraintValidator<ValidAction, Action> {
    @Override
    public boolean isValid(Action action, ConstraintValidatorContext context) {
      // A null action passes; requiring presence is left to other constraints.
      if (action == null) {
        return true;
      }
      // A missing resource type or operation is passed on as null and so fails its check. Each
      // message goes through accept, which returns false, and the reduce ANDs from true, so the
      // action is valid only when no check returns a message. All three checks always run, so a
      // bad scope plus a bad operation give two violations.
      return Stream.of(
          V1ValidationUtil.scopeError(action.scope()),
          V1ValidationUtil.resourceTypeError(
              action.resourceType() == null ? null : action.resourceType().name()),
          V1ValidationUtil.operationError(
              action.operation() == null ? null : action.operation().name()))
          .filter(Objects::nonNull)
          .map(message -> V1ValidationUtil.accept(context, message))
          .reduce(true, Boolean::logicalAnd);
    }
  }
}
