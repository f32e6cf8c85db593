/*
 * Stand-in for the test library's TestIndependenceUtil, which cannot be had here: with only
 * getUniqueInteger, which gives tests values no other caller in this JVM gets.
 */
package io.confluent.testing;

import java.util.concurrent.atomic.AtomicInteger;

public class TestIndependenceUtil {
  private static final AtomicInteger NEXT = new AtomicInteger();

  public static int getUniqueInteger() {
    return NEXT.incrementAndGet();
  }
}
