/*
 * A checked exception that carries only a message and no cause.
 */
package com.lanvotro.eclipse.core;

/**
 * Thrown when no test runner could be found.
 */
public class RunnerException extends Exception {
  public RunnerException(String message) {
    super(message);
  }
}
