/*
 * Checks that the Jakarta Bean Validation annotations on the holder classes accept valid values
 * and reject invalid ones. Each test wraps one value in a holder, runs the shared validator over
 * it and asserts how many constraint violations come back. For some tests it also asserts the
 * violation message. Two TestNG data providers feed the table-driven tests: one supplies MdsScope
 * objects that give both a cluster name and a clusters map, the other supplies resource pattern
 * rows with their expected violation counts. Some inputs are parsed from single-quoted JSON
 * through MdsJsonUtil before they are validated.
 */
package io.confluent.rbacapi;

import static org.apache.kafka.common.resource.PatternType.LITERAL;
import static org.apache.kafka.common.resource.PatternType.PREFIXED;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableMap;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil.MdsScopeHolder;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil.OperationHolder;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil.PatternTypeHolder;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil.PrincipalHolder;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil.ResourcePatternHolder;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil.ResourceTypeHolder;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil.RoleHolder;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil.RoleResourceTypeHolder;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil.ScopeHolder;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil.ScopeResourceTypeHolder;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.roledefinitions.AccessPolicy;
import io.confluent.security.roledefinitions.Operation;
import io.confluent.security.roledefinitions.ResourceType;
import io.confluent.security.roledefinitions.Role;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.apache.kafka.common.resource.PatternType;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.MdsJsonUtil;

/**
 * Test annotations for MDS entities
 */
public class ValidationAnnotationTest {

  /**
   * Built once from the default validator factory and reused by every test, so the constraints
   * checked are only those declared on the holder classes and the types they wrap.
   */
  private Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

  @Test
  public void testManualScopeValidation() throws IOException {
    // The JSON uses single quotes, which deserializeJavason is expected to parse; the scope
    // carries both a path and a clusters map, and the test expects exactly one violation for it.
    String invalidScope = "{ 'path' : [ 'a', 'b' ], 'clusters' : { 'ksql-cluster': 'aaa' } }";
    Scope scope = MdsJsonUtil.deserializeJavason(invalidScope, new TypeReference<Scope>(){});
    Set<ConstraintViolation<ScopeHolder>>
        cvs = validator.validate(new ScopeHolder(scope));

    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualOperationValidation() {
    // An operation named "None" must produce exactly one violation, so the operation constraint
    // rejects this name.
    Set<ConstraintViolation<OperationHolder>>
        cvs = validator.validate(new OperationHolder(new Operation("None")));

    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualResourceTypeValidation() {
    Set<ConstraintViolation<ResourceTypeHolder>>
        cvs = validator.validate(new ResourceTypeHolder(new ResourceType("None")));

    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualRoleValidation() {
    // Only the name and the access policy are set, and the remaining arguments are null or false;
    // the test asserts one violation in total, not one per null field.
    Role role = new Role(
        "None",
        null,
        null,
        false,
        null,
        new AccessPolicy("cluster", false, Collections.emptyList()),
        null
    );

    Set<ConstraintViolation<RoleHolder>>
        cvs = validator.validate(new RoleHolder(role));

    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualPrincipalValidation() {
    // The "User:"-prefixed form passes with zero violations, while the bare name "Bob" gives one,
    // so the principal constraint needs the type prefix.
    Set<ConstraintViolation<PrincipalHolder>>
        cvs = validator.validate(new PrincipalHolder("User:Bob"));

    Assert.assertEquals(0, cvs.size());

    cvs = validator.validate(new PrincipalHolder("Bob"));

    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualRoleResourceValidation() {
    // A role name of "None" with a resource type string yields one violation for the pair.
    Set<ConstraintViolation<RoleResourceTypeHolder>>
        cvs = validator.validate(new RoleResourceTypeHolder("None", "ResourceType"));

    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualPatternTypeValidation() {
    // LITERAL gives zero violations, and the ANY pattern type is rejected with exactly one.
    Set<ConstraintViolation<PatternTypeHolder>>
        cvs = validator.validate(new PatternTypeHolder(PatternType.LITERAL));

    Assert.assertEquals(0, cvs.size());

    cvs = validator.validate(new PatternTypeHolder(PatternType.ANY));
    Assert.assertEquals(1, cvs.size());

    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualScopeResourceTypeValidation() {
    // Under a Kafka cluster scope, a Topic resource type gives zero violations and a KsqlCluster
    // type gives one, so the check depends on both the scope and the resource type.
    Scope scope = Scope.kafkaClusterScope("clusterId");
    Set<ConstraintViolation<ScopeResourceTypeHolder>>
        cvs = validator
        .validate(new ScopeResourceTypeHolder(new MdsScope(scope), new ResourceType("Topic")));

    Assert.assertEquals(0, cvs.size());

    cvs = validator
        .validate(new ScopeResourceTypeHolder(new MdsScope(scope), new ResourceType
            ("KsqlCluster")));

    Assert.assertEquals(1, cvs.size());
  }

  /**
   * Runs once per row of mdsScopeConstructors; each scope has a cluster name and a clusters map,
   * and there must be exactly one violation whose message names that conflict.
   */
  @Test(dataProvider = "mdsScopeConstructors")
  public void clustersAndClusterName_MdsScopeConstructorTest(MdsScope unit) {
    Set<ConstraintViolation<MdsScopeHolder>> cvs = validator.validate(new MdsScopeHolder(unit));
    Assert.assertEquals(1, cvs.size());
    String errorMessage = cvs.iterator().next().getMessage();
    MatcherAssert.assertThat(errorMessage, CoreMatchers.containsString("Invalid Scope : either 'clusters' map or 'clusterName' should be specified but not both. Check format."));
  }

  @DataProvider
  public Object[][] mdsScopeConstructors() {
    // The first row passes the clusters map straight to the constructor; the second builds it
    // through Scope.Builder, so the rule must hold for both ways of building.
    return new Object[][]{{
        // has clusters and a clusterName on the MdsScope
        new MdsScope("pants", null,
            ImmutableMap.of(
                "kafka-cluster", "KGUID",
                "connect-cluster", "shoes"))
    },
        {
            // has clusters and passes a clusterName via Scope
            new MdsScope("pants", new Scope.Builder()
                .withKafkaCluster("KGUID")
                .withCluster("connect-cluster", "shoes")
                .build())
        }
    };
  }

  /**
   * Using Javason to build an MdsScope with both clusterName and clusters - checking that
   * the validation annotation catches this input
   */
  @Test
  public void clustersAndClusterName_MdsScope_JsonConstructorTest() throws IOException {
    // The assertions before validation show that parsing keeps both clusterName and clusters and
    // gives an empty but non-null path, so the single violation comes from the annotation and not
    // from the deserializer.
    String badMdsScopeJson = "{ 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID' } }";
    MdsScope unit = MdsJsonUtil.deserializeJavason(
        badMdsScopeJson,
        new TypeReference<MdsScope>(){}
    );
    Assert.assertEquals("pants", unit.clusterName());
    Assert.assertNotNull(unit.path());
    Assert.assertTrue(unit.path().isEmpty());
    Assert.assertEquals("KGUID", unit.clusters().get("kafka-cluster"));
    Set<ConstraintViolation<MdsScopeHolder>>
        cvs = validator.validate(new MdsScopeHolder(unit));
    Assert.assertEquals(1, cvs.size());
    String errorMessage = cvs.iterator().next().getMessage();
    MatcherAssert.assertThat(errorMessage, CoreMatchers.containsString("Invalid Scope : either 'clusters' map or 'clusterName' should be specified but not both. Check format."));

  }

  @DataProvider
  public static Object[][] resourcePatternTests() {
    // Each row is resource type, name, pattern type and expected violation count. Cluster-type
    // resources only accept the fixed cluster name with LITERAL, so for example "Cluster" with
    // "kafka-cluster" and PREFIXED gives 1. Empty names fail, and topic names with symbols outside
    // letters, digits, dots, hyphens and underscores, or with non-ASCII characters, also fail. A
    // lone "*" is accepted as a topic name.
    return new Object[][]{
        {"Cluster", "kafka-cluster", LITERAL, 0},
        {"Cluster", "kafka-cluster", PREFIXED, 1},
        {"Cluster", "cluster1", LITERAL, 1}, // Should fail because the naming doesn't match type
        {"KsqlCluster", "ksql-cluster", LITERAL, 0},
        {"KsqlCluster", "ksql-cluster", PREFIXED, 1},
        {"KsqlCluster", "ksql", LITERAL, 1}, // Should fail, see comment on Cluster
        {"Cluster", "", LITERAL, 1},

        // name over the max length
        {
            "Topic",
            "5oGDIbn15NBHHEyMcqNDxQKiLMUF5JBDPCboAUbcC3IWhLcg4IzjEQ5B4vgaMpjX7ogGcXyK2HeRoUPhBVCbEa1tlYMUHb2daN3qKQfmgoZAXmfC8EmLu6aNTbDxKzcYwAJ48Bvf549gxhaHmEnhrsLF4AWQjWLq36CYssGCN9AjqvOWuifuflfDwvVRSGhAlYMteLumopjquhONiipXfwZ6yLpiMufzSpToOaopoH0yzrlheOBfATvJKoskIGRO2sO",
            LITERAL,
            1
        },
        {"Cluster", "kafka-cluster", LITERAL, 0},
        {"Topic", "*&^%#topic-$$$$", PatternType.LITERAL, 1}
            /*#2 case-sensitivity and hyphens*/,
        {"Topic", "", LITERAL, 1}, {"Topic", "valid.topic-90", LITERAL, 0}, {"Topic", "*", LITERAL, 0},
        {"Topic", "kafka_cluster", LITERAL, 0}, {"Topic", "KAFKA_CLUSTER", LITERAL, 0},
        /*#3 weird cases*/
        {"Topic", "KAFKA_CLUSTER_π", LITERAL, 1},
        {"Topic", "ョンと申します", LITERAL, 1}
    };
  }

  /**
   * Each row builds one ResourcePattern, and the size of the violation set must equal the expected
   * count in that row.
   */
  @Test(dataProvider = "resourcePatternTests")
  public void testManualScopeResourcePatternValidation(String resourceType, String name, PatternType patternType,
      int expectedErrorCount) {
    Set<ConstraintViolation<ResourcePatternHolder>> cvs = validator.validate(
        new ResourcePatternHolder(new ResourcePattern(resourceType, name, patternType))
    );

    Assert.assertEquals(expectedErrorCount, cvs.size());
  }
}
