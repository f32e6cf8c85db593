/*
 * Class-level constraint that checks a role name and a resource type together, reading both from a
 * RoleResourceTypeHolder and passing them to V1ValidationUtil.roleResourceTypeError. It targets
 * types only, because both values must come from one object.
 */
package io.confluent.rbacapi.validation.v1;

import io.confluent.rbacapi.validation.v1.V1ValidationUtil.RoleResourceTypeHolder;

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
 * A resource type that the policy of the role to bind names.
 */
@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = {ValidRoleResourceType.Validator.class})
public @interface ValidRoleResourceType {
  String message() default "Invalid role resource type binding";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /**
   * Checks one role and resource type.
   */
  class Validator implements ConstraintValidator<ValidRoleResourceType, RoleResourceTypeHolder> {
    @Override
    public boolean isValid(RoleResourceTypeHolder holder, ConstraintValidatorContext context) {
      // Unlike the field-level constraints, there is no null shortcut here: both holder fields go
      // straight to roleResourceTypeError as they are.
      return V1ValidationUtil.accept(context,
          V1ValidationUtil.roleResourceTypeError(holder.roleName, holder.resourceType));
    }
  }
}
