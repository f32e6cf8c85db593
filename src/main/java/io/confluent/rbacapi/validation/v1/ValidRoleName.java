/*
 * Bean Validation constraint for a role name, given as a string or as a Role. Each validator
 * passes the name to V1ValidationUtil.roleNameError and returns what V1ValidationUtil.accept makes
 * of that error in the current context.
 */
package io.confluent.rbacapi.validation.v1;

import io.confluent.security.rbac.Role;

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
 * The name of a role of the role policy; null is left to NotNull.
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = {ValidRoleName.ForName.class, ValidRoleName.ForRole.class})
public @interface ValidRoleName {
  String message() default "Invalid role name";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /**
   * Checks a role name.
   */
  class ForName implements ConstraintValidator<ValidRoleName, String> {
    @Override
    public boolean isValid(String roleName, ConstraintValidatorContext context) {
      // Null skips the check, so NotNull alone decides whether a role name must be present.
      return roleName == null
          || V1ValidationUtil.accept(context, V1ValidationUtil.roleNameError(roleName));
    }
  }

  /**
   * Checks the name of a role.
   */
  class ForRole implements ConstraintValidator<ValidRoleName, Role> {
    @Override
    public boolean isValid(Role role, ConstraintValidatorContext context) {
      // A Role is judged by its name(), which matches what ForName does with the same string.
      return role == null
          || V1ValidationUtil.accept(context, V1ValidationUtil.roleNameError(role.name()));
    }
  }
}
