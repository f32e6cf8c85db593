/*
 * Checks that the metadata server's file-based user store picks up edits to its file while the
 * cluster keeps running. setUp starts one cluster for the whole class, pointing it at an
 * owner-only temporary file with a one-second refresh interval. Each test rewrites or appends to
 * that shared file, sleeps past the interval, then asks the REST API for a token and checks the
 * subject claim of the returned JWT. The dependsOnMethods chain runs new user, then password
 * change, then invalid file, then restore, and each step relies on the file contents the previous
 * step left behind.
 */
package integration.rbacapi.configuration;

import static java.nio.file.attribute.PosixFilePermission.OWNER_EXECUTE;
import static java.nio.file.attribute.PosixFilePermission.OWNER_READ;
import static java.nio.file.attribute.PosixFilePermission.OWNER_WRITE;
import static java.util.Objects.requireNonNull;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.MdsTestUtil.DEFAULT_HTTP_HOST;
import static utils.MdsTestUtil.lookupActualMdsPort;
import static utils.MdsTestUtil.releasePort;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.QuorumTestInfo;

/**
 * Integration tests for periodic reload of the file-based user store.
 */

@Test(groups = "tokenTests")
public class FileStoreReloadIntegrationTest {

  /**
   * Passed to the broker as a string in seconds; together with WAIT_BUFFER_MS it makes each
   * waitForReload sleep 1 * 1000 + 3000 = 4000 ms.
   */
  private static final int REFRESH_INTERVAL_SECONDS = 1;
  private static final int WAIT_BUFFER_MS = 3000;

  private static final String BROKER_USER = "kafka";
  private static final String USER_1 = "testUser1";
  private static final String USER_2 = "testUser2";
  /**
   * Initial file contents; with no overrides each password equals the user name, giving the lines
   * "kafka: kafka" and "testUser1: testUser1".
   */
  private static final List<String> INITIAL_USERS = Arrays.asList(BROKER_USER, USER_1);

  /**
   * This and the next three fields are set once in setUp and shared by every test method, so file
   * edits carry over between tests.
   */
  private RbacClusters rbacClusters;
  private int actualMdsPort;
  private JwtConsumer jwtConsumer;
  private Path userStorePath;
  private final String quorum;

  /**
   * TestNG builds one instance per row of quorums, and each instance runs its own cluster.
   */
  @Factory(dataProvider = "quorums")
  public FileStoreReloadIntegrationTest(String quorum) {
    this.quorum = quorum;
  }

  /**
   * DataProvider for quorum configurations.
   *
   * @return Object[][] with quorum for different quorum types.
   */
  @DataProvider
  private static Object[][] quorums() {
    return new Object[][]{{"kraft"}};
  }

  /**
   * Setup before all tests - creates cluster with file-based user store and short reload interval.
   */
  @BeforeClass
  public void setUp() throws Exception {
    // The file is filled before the cluster starts, so the store already has users when the server
    // first loads it.
    userStorePath = createSecureUserStoreFile();

    RbacClusters.Config config = createFileStoreConfig(userStorePath.toString());
    // Applied after createFileStoreConfig, so it is added on top of the overrides that method
    // sets.
    config.overrideMetadataBrokerConfig(
        "confluent.metadata.server.user.store.file.refresh.interval",
        String.valueOf(REFRESH_INTERVAL_SECONDS));

    rbacClusters = new RbacClusters(config, new QuorumTestInfo(quorum));
    // Every client below targets this port, and tearDown releases it.
    actualMdsPort = lookupActualMdsPort(rbacClusters);

    // This consumer only parses claims: signature and all validators are skipped, so the tests
    // check the subject and nothing else about the token.
    jwtConsumer = new JwtConsumerBuilder()
        .setSkipSignatureVerification()
        .setDisableRequireSignature()
        .setSkipAllValidators()
        .build();
  }

  /**
   * Cleanup after all tests.
   */
  @AfterClass
  public void tearDown() {
    // A null cluster means setUp failed before the cluster was built, so there is no port to
    // release either.
    if (rbacClusters != null) {
      rbacClusters.shutdown();
      releasePort(actualMdsPort);
    }
    if (userStorePath != null) {
      try {
        Files.deleteIfExists(userStorePath);
        // The parent is the temporary directory; it is deleted after the file because a non-empty
        // directory makes deleteIfExists throw, and that error is swallowed below.
        Files.deleteIfExists(userStorePath.getParent());
      } catch (IOException e) {
        // ignore cleanup errors
      }
    }
  }

  @Test
  public void testInitialUserCanAuthenticate() throws Exception {
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_1, USER_1);

    // A failed call has a null body, so requireNonNull makes the test fail with a
    // NullPointerException rather than an assertion message.
    String token = requireNonNull(rbacRestApi.issueToken().execute().body())
        .authenticationToken();

    Assert.assertNotNull(token, "Initial user should get a token");
    Assert.assertEquals(jwtConsumer.processToClaims(token).getSubject(), USER_1);
  }

  @Test
  public void testNewUserCanAuthenticateAfterReload() throws Exception {
    V1RbacRestApi newUserApi = V1RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_2, USER_2);

    // The file does not list USER_2 yet, so this request is expected to fail.
    Response<AuthenticationResponse> initialResponse = newUserApi.issueToken().execute();
    if (initialResponse.isSuccessful()) {
      Assert.fail("New user should not be able to authenticate before file update");
    }

    // Appending keeps the existing kafka and testUser1 lines, so only the new user changes.
    appendUserToFile(userStorePath);
    waitForReload();

    Response<AuthenticationResponse> afterReloadResponse = newUserApi.issueToken().execute();
    if (!afterReloadResponse.isSuccessful()) {
      Assert.fail("New user should be able to authenticate after reload, but got: " +
          afterReloadResponse.code());
    }
    Assert.assertNotNull(afterReloadResponse.body());
    String token = afterReloadResponse.body().authenticationToken();
    Assert.assertNotNull(token, "New user should get a token after reload");
    Assert.assertEquals(jwtConsumer.processToClaims(token).getSubject(), USER_2);
  }

  @Test(dependsOnMethods = "testNewUserCanAuthenticateAfterReload")
  public void testPasswordChangeEffectiveAfterReload() throws Exception {
    String newPassword = "newPassword123";
    // Rewrites the file with all three users; USER_2 gets newPassword while the others keep their
    // names as passwords.
    updateUserStoreFile(userStorePath, Arrays.asList(BROKER_USER, USER_1, USER_2),
        Map.of(USER_2, newPassword));
    waitForReload();

    V1RbacRestApi oldPasswordApi = V1RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_2, USER_2);
    Response<AuthenticationResponse> oldPasswordResponse = oldPasswordApi.issueToken().execute();
    if (oldPasswordResponse.isSuccessful()) {
      Assert.fail("Old password should no longer work after password change");
    }

    V1RbacRestApi newPasswordApi = V1RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_2, newPassword);
    Response<AuthenticationResponse> newPasswordResponse = newPasswordApi.issueToken().execute();

    if (!newPasswordResponse.isSuccessful()) {
      Assert.fail("New password should work after reload, but got: " +
          newPasswordResponse.code());
    }
    Assert.assertNotNull(newPasswordResponse.body());
    String token = newPasswordResponse.body().authenticationToken();
    Assert.assertNotNull(token, "New password should work after reload");
    Assert.assertEquals(jwtConsumer.processToClaims(token).getSubject(), USER_2);
  }

  @Test(dependsOnMethods = "testPasswordChangeEffectiveAfterReload")
  public void testInvalidFileFormatFailsAllAuth() throws Exception {
    // The default options of writeString create or truncate, so the file ends up holding one line
    // with no "user: password" separator, and USER_1 is expected to be rejected too.
    Files.writeString(userStorePath, "invalid_line_without_colon\n");
    waitForReload();

    V1RbacRestApi userApi = V1RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_1, USER_1);

    // Authentication should fail when file contains invalid data
    Response<AuthenticationResponse> response = userApi.issueToken().execute();
    if (response.isSuccessful()) {
      Assert.fail("Authentication should fail after invalid file update");
    }
  }

  @Test(dependsOnMethods = "testInvalidFileFormatFailsAllAuth")
  public void testValidFileRestoresAuthentication() throws Exception {
    // Restore valid file with original users
    updateUserStoreFile(userStorePath, INITIAL_USERS, Map.of());
    waitForReload();

    V1RbacRestApi userApi = V1RbacRetrofitFactory.build(
        DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_1, USER_1);

    String token = requireNonNull(userApi.issueToken().execute().body())
        .authenticationToken();

    Assert.assertNotNull(token, "User should authenticate after valid file restored");
    Assert.assertEquals(jwtConsumer.processToClaims(token).getSubject(), USER_1);
  }

  private void waitForReload() throws InterruptedException {
    // A fixed sleep with no polling: if a reload takes longer than the 3000 ms buffer, the checks
    // that follow see the old file contents.
    Thread.sleep((REFRESH_INTERVAL_SECONDS * 1000) + WAIT_BUFFER_MS);
  }

  private Path createSecureUserStoreFile() throws IOException {
    // Directory accessible only by its owner: 700
    Set<PosixFilePermission> dirPerms = EnumSet.of(
        OWNER_READ, OWNER_WRITE, OWNER_EXECUTE);
    // POSIX attributes at creation keep the directory owner-only from the start; on file systems
    // without POSIX support this call throws UnsupportedOperationException.
    Path secureDir = java.nio.file.Files.createTempDirectory("intTest-fileReload-",
        PosixFilePermissions.asFileAttribute(dirPerms));
    // deleteOnExit runs in reverse order of registration, so the file registered below is deleted
    // before this directory, which only deletes when empty.
    secureDir.toFile().deleteOnExit();

    // File readable and writable only by its owner: 600
    Set<PosixFilePermission> filePerms = EnumSet.of(OWNER_READ, OWNER_WRITE);
    Path userFile = java.nio.file.Files.createTempFile(secureDir, "users-", ".properties",
        PosixFilePermissions.asFileAttribute(filePerms));
    userFile.toFile().deleteOnExit();

    updateUserStoreFile(userFile, INITIAL_USERS, Map.of());
    return userFile;
  }

  private void updateUserStoreFile(Path filePath, List<String> users,
                                  Map<String, String> passwordOverrides)
      throws IOException {
    try (OutputStream os = java.nio.file.Files.newOutputStream(filePath,
        java.nio.file.StandardOpenOption.CREATE,
        java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
         PrintStream ps = new PrintStream(os)) {
      for (String user : users) {
        // The password falls back to the user name when there is no override for that user.
        String password = passwordOverrides.getOrDefault(user, user);
        // Each line has the form "user: password", for example "testUser2: newPassword123".
        ps.println(user + ": " + password);
      }
    }
  }

  private void appendUserToFile(Path filePath) throws IOException {
    // APPEND without CREATE requires the file to exist already; otherwise the call throws
    // NoSuchFileException.
    try (OutputStream os = java.nio.file.Files.newOutputStream(filePath,
        java.nio.file.StandardOpenOption.APPEND);
         PrintStream ps = new PrintStream(os)) {
      ps.println(USER_2 + ": " + USER_2);
    }
  }

  private RbacClusters.Config createFileStoreConfig(String userStorePath) {
    Map<String, String> props = new HashMap<>();
    // Gives the broker user super-user rights; it is also the user passed to users() below.
    props.put("super.users", "User:" + BROKER_USER);

    int mdsPort = MdsTestUtil.getUniqueishMdsPort();
    // The same acquired port goes into both the bind and advertised listeners, so clients reach
    // the address the server binds to.
    String portToUse = MdsTestUtil.acquirePort(mdsPort);
    props.put("confluent.metadata.server.listeners",
        DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners",
        DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);

    // Use FILE-based authentication
    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put("confluent.metadata.server.user.store", "FILE");
    props.put("confluent.metadata.server.user.store.file.path", userStorePath);

    // Generate and set token key paths
    KafkaConfigTool.TokenPemFiles tokenPemFiles = KafkaConfigTool.createTokenPemFiles();
    // Points the server at the generated key file, which it uses to sign the tokens the tests
    // decode.
    props.put("confluent.metadata.server.token.key.path",
        tokenPemFiles.tokenKeyPair);

    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");

    // Builds the cluster configuration around the broker user with an empty second list, then
    // copies every property into the metadata broker overrides.
    RbacClusters.Config config = new RbacClusters.Config()
        .users(BROKER_USER, Collections.emptyList());

    for (Map.Entry<String, String> entry : props.entrySet()) {
      config.overrideMetadataBrokerConfig(entry.getKey(), entry.getValue());
    }

    // Called after all overrides are applied, so its changes to the configuration come last.
    KafkaConfigTool.turnOffAuditLogs(config);

    return config;
  }
}
