/*
 * Stand-in for the test library's MdsTestRetryAnalyzer, which cannot be had here: a TestNG retry
 * analyzer that runs a failed test again, up to a fixed number of times.
 */
package io.confluent.testing;

import org.testng.IRetryAnalyzer;
import org.testng.ITestResult;

public class MdsTestRetryAnalyzer implements IRetryAnalyzer {
  private static final int MAX_RETRIES = 2;

  private int retries = 0;

  @Override
  public boolean retry(ITestResult result) {
    if (retries < MAX_RETRIES) {
      retries++;
      return true;
    }
    return false;
  }
}
