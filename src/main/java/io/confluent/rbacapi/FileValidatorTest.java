/*
 * Writes single-line user-store files into fresh owner-only temporary directories, runs
 * FileUserStoreValidator.validateUserStoreFile on each and checks the result. Valid rows must
 * yield exactly one user name, and invalid rows must fail with an error message containing a given
 * phrase. Every created path is recorded and removed after each test method.
 */
package io.confluent.rbacapi;

import io.confluent.rbacapi.app.FileUserStoreValidator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class FileValidatorTest {

  /**
   * Holds every directory and file made by createSecureTempFile; cleanup empties it after each
   * test method.
   */
  private final List<Path> tempFilesToCleanup = new CopyOnWriteArrayList<>();

  @AfterMethod
  public void cleanup() {
    // Clean up using a copy of the list prior to doing the deletes
    final List<Path> pathsToClean = List.copyOf(tempFilesToCleanup);
    // Clear the list prior to doing the deletion
    tempFilesToCleanup.clear();
    // Files first, so that their directories are empty when they are deleted
    for (Path path : pathsToClean) {
      // Delete failures are swallowed so that one stuck path neither stops the remaining deletes
      // nor fails the test.
      try {
        if (Files.isRegularFile(path)) {
          Files.deleteIfExists(path);
        }
      } catch (IOException ioe) {
        // Noop.
      }
    }
    // Directories are removed only in this second pass, because deleteIfExists throws on a
    // non-empty directory and the catch would hide that.
    for (Path path : pathsToClean) {
      try {
        if (Files.isDirectory(path)) {
          Files.deleteIfExists(path);
        }
      } catch (IOException ioe) {
        // Noop.
      }
    }
  }

  @DataProvider
  public Object[][] validLineData() {
    // The expected user is the text before the first colon. Later colons, or an empty value after
    // a prefix as in "MD5: ", do not become part of the name.
    return new Object[][]{
            // full line | expected user
            {"test: test", "test"},
            {"test@g.com: SomePassword!)$*#!@$1234", "test@g.com"},
            {"test@g.com: SHA256:39ea7b02d4cc77ca8f956e4650a3e116ab5200209d2cba813e1c14b32416dab9", "test@g.com"},
            {"testCrypt: CRYPT:Ad/.QHABAhkig-123", "testCrypt"},
            {"testMd5: MD5:77024813e539792234baeb378d2978fc", "testMd5"},
            {"testSha256: SHA256:39ea7b02d4cc77ca8f956e4650a3e116ab5200209d2cba813e1c14b32416dab9", "testSha256"},
            {"test: MD5: ", "test"},
            {"test123: somepass:somepass:somepass", "test123"}
    };
  }

  @Test(dataProvider = "validLineData")
  public void testValidUserStoreEntry(String line, String expectedUser) throws IOException {
    final Path tempFile = createSecureTempFile(line);
    final FileUserStoreValidator.ValidationResult result =
        FileUserStoreValidator.validateUserStoreFile(tempFile.toString());
    Assert.assertTrue(result.isValid(), "Should be valid for line: " + line);
    // Each file holds one line, so exactly one user must come back.
    Assert.assertEquals(result.getUsers().size(), 1);
    Assert.assertEquals(result.getUsers().get(0), expectedUser);
  }

  @DataProvider
  public Object[][] invalidLineData() {
    // A space before the first colon gives a format error, while an unknown prefix right after ":
    // " gives an algorithm error instead.
    return new Object[][]{
            // full line | expected error message part
            // Invalid format
            {"test", "is not in expected format of"},
            {"test: ", "is not in expected format of"},
            // Empty entries
            {" : ", "is not in expected format of"},
            {"test : SOMETHINGELSE: asdads", "is not in expected format of"},
            {"test: SOMETHINGELSE:asdads", "Unsupported hashing algorithm"},
            // Empty user name
            {" : password", "is not in expected format of"}
    };
  }

  @Test(dataProvider = "invalidLineData")
  public void testInvalidUserStoreEntry(String line, String expectedErrorString) throws IOException {
    final Path tempFile = createSecureTempFile(line);
    final FileUserStoreValidator.ValidationResult result =
        FileUserStoreValidator.validateUserStoreFile(tempFile.toString());
    Assert.assertFalse(result.isValid(), "Should be invalid for line: " + line);
    // Matches a fragment, so the wording around it can change without breaking the test.
    Assert.assertTrue(result.getErrorMessage().contains(expectedErrorString),
        "Error message should contain '" + expectedErrorString + "' but was: " + result.getErrorMessage());
  }

  /**
   * Needs a filesystem with POSIX permissions; elsewhere the attribute-taking create calls throw
   * UnsupportedOperationException.
   */
  private Path createSecureTempFile(String content) throws IOException {
    // Only the owner may list, enter or change the directory.
    Set<PosixFilePermission> dirPerms = EnumSet.of(
        PosixFilePermission.OWNER_READ,
        PosixFilePermission.OWNER_WRITE,
        PosixFilePermission.OWNER_EXECUTE
    );
    Path secureDir = Files.createTempDirectory("intTest-fileValidator-",
        PosixFilePermissions.asFileAttribute(dirPerms));
    // Recorded before the file is created, so the directory is still removed if file creation
    // fails.
    tempFilesToCleanup.add(secureDir);
    
    // The file is readable and writable by its owner only.
    Set<PosixFilePermission> filePerms = EnumSet.of(
        PosixFilePermission.OWNER_READ,
        PosixFilePermission.OWNER_WRITE
    );
    Path tempFile = Files.createTempFile(secureDir, "users-", ".properties",
        PosixFilePermissions.asFileAttribute(filePerms));
    tempFilesToCleanup.add(tempFile);
    // Write test content
    Files.writeString(tempFile, content);
    return tempFile;
  }
}
