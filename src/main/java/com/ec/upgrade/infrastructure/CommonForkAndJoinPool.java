package com.ec.upgrade.infrastructure;

import java.util.concurrent.ForkJoinPool;

/**
 * Common fork and join pool which is used in across the application.
 * 
 */
public final class CommonForkAndJoinPool {
  /**
   * Created once when the class loads, with parallelism equal to the number of available
   * processors.
   */
  public static final ForkJoinPool INSTANCE = new ForkJoinPool();

}
