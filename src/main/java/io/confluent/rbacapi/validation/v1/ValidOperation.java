/*
 * Declares one constraint for operations given either as a name or as an Operation. Bean
 * Validation picks the validator by the type of the annotated value, and both validators defer to
 * the same name check in V1ValidationUtil.
 */
package io.confluent.rbacapi.validation.v1;

import io.confluent.security.authorizer.Operation;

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
 * An operation that some role of the role policy names, or "All"; null is left to NotNull.
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = {ValidOperation.ForName.class, ValidOperation.ForOperation.class})
public @interface ValidOperation {
  String message() default "Invalid operation";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /**
   * Checks an operation name.
   */
  class ForName implements ConstraintValidator<ValidOperation, String> {
    @Override
    public boolean isValid(String operation, ConstraintValidatorContext context) {
      // Matching is exact and case-sensitive, so a name in another case fails, and the message
      // carries the escaped text.
      return operation == null
          || V1ValidationUtil.accept(context, V1ValidationUtil.operationError(operation));
    }
  }

  /**
   * Checks an operation.
   */
  class ForOperation implements ConstraintValidator<ValidOperation, Operation> {
    @Override
    public boolean isValid(Operation operation, ConstraintValidatorContext context) {
      // Judged by the Operation's name, so it gets the same result its text would get through
      // ForName.
      return operation == null
          || V1ValidationUtil.accept(context, V1ValidationUtil.operationError(operation.name()));
    }
  }
}
