/*
 * Class-level constraint that checks resource types against the scope they are bound in, using
 * V1ValidationUtil.scopeResourceTypeError. ForHolder checks one scope and one type taken from a
 * ScopeResourceTypeHolder. ForRequest checks every distinct type among a ResourcesRequest's
 * patterns against that request's scope.
 */
package io.confluent.rbacapi.validation.v1;

import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil.ScopeResourceTypeHolder;
import io.confluent.security.authorizer.ResourcePattern;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Objects;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

/**
 * Resource types that the cluster type of the scope they are bound in holds.
 */
@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = {ValidScopeResourceType.ForHolder.class,
    ValidScopeResourceType.ForRequest.class})
public @interface ValidScopeResourceType {
  String message() default "Invalid scope resource type binding";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /**
   * Checks one scope and resource type.
   */
  class ForHolder
      implements ConstraintValidator<ValidScopeResourceType, ScopeResourceTypeHolder> {
    @Override
    public boolean isValid(ScopeResourceTypeHolder holder, ConstraintValidatorContext context) {
      // Both holder fields are passed as they are; the result is what accept returns for that
      // error.
      return V1ValidationUtil.accept(context,
          V1ValidationUtil.scopeResourceTypeError(holder.mdsScope, holder.resourceType));
    }
  }

  /**
   * Checks the resource patterns of a request against its scope, each failing one apart.
   */
  class ForRequest implements ConstraintValidator<ValidScopeResourceType, ResourcesRequest> {
    @Override
    public boolean isValid(ResourcesRequest request, ConstraintValidatorContext context) {
      // With no pattern list there is nothing to check, so the request passes.
      if (request.resourcePatterns() == null) {
        return true;
      }
      // Null patterns are skipped and each type is checked once, so three TOPIC patterns cause a
      // single check. Only types with a non-null error reach accept. Because reduce consumes the
      // whole stream, accept is called for every failing type instead of stopping at the first. An
      // empty stream yields true.
      return request.resourcePatterns().stream()
          .filter(Objects::nonNull)
          .map(ResourcePattern::resourceType)
          .distinct()
          .map(type -> V1ValidationUtil.scopeResourceTypeError(request.scope(), type))
          .filter(Objects::nonNull)
          .map(message -> V1ValidationUtil.accept(context, message))
          .reduce(true, Boolean::logicalAnd);
    }
  }
}
