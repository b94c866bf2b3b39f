/*
 * Stand-in for the host's SDK: the host log, on standard error. Warnings and errors always print;
 * rebel.log=info (or debug, trace) prints the lower levels too. Each {} in a message takes the next
 * argument, and a Throwable as the last argument prints its stack trace. The overloads have fixed
 * arity because code injected through Javassist cannot call varargs.
 */
package org.zeroturnaround.javarebel;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

public class Logger {
  private static final List<String> LEVELS = Arrays.asList("TRACE", "DEBUG", "INFO", "WARN", "ERROR");
  private static final int TRACE = 0, DEBUG = 1, INFO = 2, WARN = 3, ERROR = 4;
  private static final int ENABLED = enabledLevel();

  private final String name;

  Logger(String name) {
    this.name = name;
  }

  private static int enabledLevel() {
    int level = LEVELS.indexOf(System.getProperty("rebel.log", "warn").toUpperCase());
    return level < 0 ? WARN : Math.min(WARN, level);
  }

  public boolean isInfoEnabled() {
    return ENABLED <= INFO;
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }

  public void trace(String message, Object arg) {
    log(TRACE, message, arg);
  }

  public void trace(String message, Object arg1, Object arg2) {
    log(TRACE, message, arg1, arg2);
  }

  public void debug(String message) {
    log(DEBUG, message);
  }

  public void info(String message) {
    log(INFO, message);
  }

  public void info(String message, Object arg) {
    log(INFO, message, arg);
  }

  public void info(String message, Object arg1, Object arg2) {
    log(INFO, message, arg1, arg2);
  }

  public void warn(String message) {
    log(WARN, message);
  }

  public void warn(String message, Object arg) {
    log(WARN, message, arg);
  }

  public void warn(String message, Object arg1, Object arg2) {
    log(WARN, message, arg1, arg2);
  }

  public void error(Throwable t) {
    log(ERROR, String.valueOf(t), t);
  }

  public void error(String message, Object arg) {
    log(ERROR, message, arg);
  }

  public void error(String message, Object arg1, Object arg2) {
    log(ERROR, message, arg1, arg2);
  }

  public void error(String message, Object arg1, Object arg2, Object arg3) {
    log(ERROR, message, arg1, arg2, arg3);
  }

  private void log(int level, String message, Object... args) {
    if (level < ENABLED) {
      return;
    }
    if (args.length == 1 && args[0] instanceof Object[]) {
      args = (Object[]) args[0];
    }
    StringBuilder sb = new StringBuilder();
    int from = 0;
    for (Object arg : args) {
      int at = message.indexOf("{}", from);
      if (at < 0) {
        break;
      }
      sb.append(message, from, at).append(arg);
      from = at + 2;
    }
    sb.append(message.substring(from));
    PrintStream out = System.err;
    out.println("[" + name + "] " + LEVELS.get(level) + " " + sb);
    if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
      ((Throwable) args[args.length - 1]).printStackTrace(out);
    }
  }
}
