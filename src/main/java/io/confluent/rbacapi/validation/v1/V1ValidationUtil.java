package io.confluent.rbacapi.validation.v1;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The checks behind the request constraints of this package, judged against the default role
 * policy, and holders that wrap one value (or a pair) so it can be validated on its own. Each
 * check answers the message of the first rule a value breaks, or null. A message is a template
 * of the message interpolator, so the caller's input is escaped before it goes into one and is
 * never evaluated.
 */
public final class V1ValidationUtil {
  static final RbacRoles POLICY = RbacRoles.loadDefaultPolicy();

  static final String EMPTY_SCOPE = "Invalid Scope : Empty Scope. Check format.";
  static final String SCOPE_IS_EMPTY = "Invalid Scope : Scope is empty. Check format.";
  static final String CLUSTERS_AND_CLUSTER_NAME = "Invalid Scope : either 'clusters' map or "
      + "'clusterName' should be specified but not both. Check format.";

  private static final String GROUP_TYPE = "Group";
  private static final int MAX_RESOURCE_NAME_LENGTH = 249;
  private static final Pattern RESOURCE_NAME = Pattern.compile("[a-zA-Z0-9._-]+");
  private static final Map<String, String> CLUSTER_RESOURCE_NAMES =
      Map.of("Cluster", "kafka-cluster", "KsqlCluster", "ksql-cluster");
  private static final Set<String> CLUSTER_TYPES = Arrays.stream(ClusterType.values())
      .map(ClusterType::scopeKey).collect(Collectors.toSet());
  private static final Set<String> OPERATIONS = Stream.concat(Stream.of(Operation.ALL.name()),
      POLICY.roles().stream().flatMap(role -> role.accessPolicy().allowedOperations().stream())
          .flatMap(resourceOperations -> resourceOperations.operations().stream()))
      .collect(Collectors.toSet());

  private static Validator validator;

  private V1ValidationUtil() {
  }

  /**
   * Validates a holder and throws the violations it has, as Jersey does for a request.
   */
  public static void validate(Object holder) {
    Set<ConstraintViolation<Object>> violations = validator().validate(holder);
    if (!violations.isEmpty()) {
      throw new ConstraintViolationException(violations);
    }
  }

  private static synchronized Validator validator() {
    if (validator == null) {
      validator = Validation.buildDefaultValidatorFactory().getValidator();
    }
    return validator;
  }

  /**
   * Escapes the characters that the message interpolator reads, so input comes out as it is.
   */
  static String escape(String input) {
    if (input == null) {
      return "null";
    }
    return input.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}")
        .replace("$", "\\$");
  }

  /**
   * True when there is no message; otherwise reports the message in place of the default one.
   */
  static boolean accept(ConstraintValidatorContext context, String message) {
    if (message == null) {
      return true;
    }
    context.disableDefaultConstraintViolation();
    context.buildConstraintViolationWithTemplate(message).addConstraintViolation();
    return false;
  }

  static String principalError(String principal) {
    int colon = principal.indexOf(':');
    if (colon > 0 && colon < principal.length() - 1) {
      String type = principal.substring(0, colon);
      if (KafkaPrincipal.USER_TYPE.equals(type) || GROUP_TYPE.equals(type)) {
        return null;
      }
    }
    return "Invalid principal : " + escape(principal);
  }

  static String roleNameError(String roleName) {
    return POLICY.role(roleName) != null ? null : "Invalid role name : " + escape(roleName);
  }

  static String resourceTypeError(String resourceType) {
    return resourceType != null && POLICY.knownResourceType(resourceType) ? null
        : "Invalid resource type : " + escape(resourceType);
  }

  static String operationError(String operation) {
    return OPERATIONS.contains(operation) ? null : "Invalid operation : " + escape(operation);
  }

  static String patternTypeError(PatternType patternType) {
    return patternType == PatternType.LITERAL || patternType == PatternType.PREFIXED ? null
        : "Invalid pattern type";
  }

  static String scopeError(Scope scope) {
    if (scope == null || scope.isEmpty()) {
      return SCOPE_IS_EMPTY;
    }
    if (!scope.path().isEmpty()) {
      return "Invalid Scope : path is not supported. Check format.";
    }
    Map<String, String> clusters = scope.clusters();
    if (clusters.size() > 2) {
      return "Invalid Scope : clusters should only contain one or two cluster id keys";
    }
    if (!CLUSTER_TYPES.containsAll(clusters.keySet())) {
      return "Invalid Scope : clusters contain an invalid cluster key. Check format.";
    }
    if (!clusters.containsKey(Scope.KAFKA_CLUSTER_TYPE)) {
      return "Invalid Scope : kafka-cluster should always be defined";
    }
    if (clusters.values().stream().anyMatch(id -> id == null || id.trim().isEmpty())) {
      return "Invalid Scope : cluster ids should not be blank. Check format.";
    }
    return null;
  }

  static String mdsScopeError(MdsScope mdsScope) {
    if (mdsScope == null) {
      return EMPTY_SCOPE;
    }
    if (mdsScope.clusterName() != null) {
      return mdsScope.clusters().isEmpty() ? null : CLUSTERS_AND_CLUSTER_NAME;
    }
    return scopeError(mdsScope.scope());
  }

  static String resourcePatternError(ResourcePattern pattern) {
    String resourceType = pattern.resourceType() == null ? null : pattern.resourceType().name();
    String error = resourceTypeError(resourceType);
    if (error == null) {
      error = patternTypeError(pattern.patternType());
    }
    if (error != null) {
      return error;
    }
    String name = pattern.name();
    if (name == null || name.isEmpty()) {
      return "Invalid resource name : name should not be empty";
    }
    String clusterResourceName = CLUSTER_RESOURCE_NAMES.get(resourceType);
    if (clusterResourceName != null) {
      return clusterResourceName.equals(name) && pattern.patternType() == PatternType.LITERAL
          ? null : "Invalid resource pattern : a " + resourceType
          + " resource is the LITERAL name " + clusterResourceName;
    }
    if (name.length() > MAX_RESOURCE_NAME_LENGTH) {
      return "Invalid resource name : name should not be longer than "
          + MAX_RESOURCE_NAME_LENGTH + " characters";
    }
    if (!"*".equals(name) && !RESOURCE_NAME.matcher(name).matches()) {
      return "Invalid resource name : " + escape(name);
    }
    return null;
  }

  /**
   * Whether the cluster type of a scope holds a resource type. A named or invalid scope and an
   * unknown resource type pass here: other checks report them.
   */
  static String scopeResourceTypeError(MdsScope mdsScope, ResourceType resourceType) {
    if (mdsScope == null || mdsScope.clusterName() != null || resourceType == null
        || scopeError(mdsScope.scope()) != null || resourceTypeError(resourceType.name()) != null) {
      return null;
    }
    String clusterType = ClusterType.of(mdsScope.scope()).scopeKey();
    return POLICY.resourceTypes(clusterType).contains(resourceType.name()) ? null
        : "Invalid scope resource type binding with cluster type : " + clusterType
        + " and resource type : " + escape(resourceType.name());
  }

  /**
   * Whether a role's policy names a resource type. An unknown role fails; an unknown resource
   * type passes, as the resource type check reports it.
   */
  static String roleResourceTypeError(String roleName, String resourceType) {
    Role role = POLICY.role(roleName);
    if (role != null && (resourceTypeError(resourceType) != null
        || role.accessPolicy().allowedOperations().stream().anyMatch(operations ->
            operations.resourceType().equals(resourceType)
                || operations.resourceType().equals(ResourceType.ALL.name())))) {
      return null;
    }
    return "Invalid role resource type binding with role : " + escape(roleName)
        + " and resource type : " + escape(resourceType);
  }

  /**
   * A scope of an ACL or an action.
   */
  public static class ScopeHolder {
    @ValidScope
    final Scope scope;

    public ScopeHolder(Scope scope) {
      this.scope = scope;
    }
  }

  /**
   * A scope as requests give it, by cluster name or by clusters.
   */
  public static class MdsScopeHolder {
    @ValidMdsScope
    final MdsScope mdsScope;

    public MdsScopeHolder(MdsScope mdsScope) {
      this.mdsScope = mdsScope;
    }
  }

  /**
   * An operation of an action.
   */
  public static class OperationHolder {
    @ValidOperation
    final Operation operation;

    public OperationHolder(Operation operation) {
      this.operation = operation;
    }
  }

  /**
   * The pattern type of a resource binding.
   */
  public static class PatternTypeHolder {
    @ValidPatternType
    final PatternType patternType;

    public PatternTypeHolder(PatternType patternType) {
      this.patternType = patternType;
    }
  }

  /**
   * A principal in "type:name" form.
   */
  public static class PrincipalHolder {
    @ValidPrincipal
    final String principal;

    public PrincipalHolder(String principal) {
      this.principal = principal;
    }
  }

  /**
   * A resource pattern of a resource binding.
   */
  public static class ResourcePatternHolder {
    @ValidResourcePattern
    final ResourcePattern resourcePattern;

    public ResourcePatternHolder(ResourcePattern resourcePattern) {
      this.resourcePattern = resourcePattern;
    }
  }

  /**
   * A resource type.
   */
  public static class ResourceTypeHolder {
    @ValidResourceType
    final ResourceType resourceType;

    public ResourceTypeHolder(ResourceType resourceType) {
      this.resourceType = resourceType;
    }
  }

  /**
   * A role, judged by its name.
   */
  public static class RoleHolder {
    @ValidRoleName
    final Role role;

    public RoleHolder(Role role) {
      this.role = role;
    }
  }

  /**
   * A role and a resource type to bind it on.
   */
  @ValidRoleResourceType
  public static class RoleResourceTypeHolder {
    final String roleName;
    final String resourceType;

    public RoleResourceTypeHolder(String roleName, String resourceType) {
      this.roleName = roleName;
      this.resourceType = resourceType;
    }
  }

  /**
   * A scope and a resource type to bind in it.
   */
  @ValidScopeResourceType
  public static class ScopeResourceTypeHolder {
    final MdsScope mdsScope;
    final ResourceType resourceType;

    public ScopeResourceTypeHolder(MdsScope mdsScope, ResourceType resourceType) {
      this.mdsScope = mdsScope;
      this.resourceType = resourceType;
    }
  }
}
