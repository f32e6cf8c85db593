/*
 * Bean Validation constraint for a resource type, given either as a name string or as a
 * ResourceType. Both validators pass the name to V1ValidationUtil.resourceTypeError and return
 * what V1ValidationUtil.accept makes of that error in the given context. A null value passes here.
 */
package io.confluent.rbacapi.validation.v1;

import io.confluent.security.authorizer.ResourceType;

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
 * A resource type that some cluster type of the role policy holds; null is left to NotNull.
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = {ValidResourceType.ForName.class, ValidResourceType.ForType.class})
public @interface ValidResourceType {
  String message() default "Invalid resource type";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /**
   * Checks a resource type name.
   */
  class ForName implements ConstraintValidator<ValidResourceType, String> {
    @Override
    public boolean isValid(String resourceType, ConstraintValidatorContext context) {
      // A null name is accepted without calling the util, so only a separate NotNull can reject
      // it. Otherwise the result is whatever accept returns for the error found for this name.
      return resourceType == null || V1ValidationUtil.accept(context,
          V1ValidationUtil.resourceTypeError(resourceType));
    }
  }

  /**
   * Checks a resource type.
   */
  class ForType implements ConstraintValidator<ValidResourceType, ResourceType> {
    @Override
    public boolean isValid(ResourceType resourceType, ConstraintValidatorContext context) {
      // The type is checked through name(), so a ResourceType and its name string give the same
      // result.
      return resourceType == null || V1ValidationUtil.accept(context,
          V1ValidationUtil.resourceTypeError(resourceType.name()));
    }
  }
}
