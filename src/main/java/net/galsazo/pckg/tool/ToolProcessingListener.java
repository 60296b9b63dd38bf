/*
 * Prints console progress and a closing summary for a transformation. Calls carrying part names
 * print ">> path" or "<< path" markers and set the indentation for item lines. Calls without parts
 * start the timer and, at the end, print the recorded warnings and errors, the SUCCESS or FAILURE
 * verdict, the elapsed time and the item counts.
 */
package net.galsazo.pckg.tool;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.StringPath;
import net.galsazo.pckg.processing.ProcessingListener;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.ProcessingMarkers.Action;

import org.apache.commons.lang3.tuple.Triple;

public class ToolProcessingListener implements ProcessingListener {

  private static final String LINE_SEPARATOR = "------------------------------------------------------------------------";
  private long started = 0;
  private long items = 0;
  private long skippedItems = 0;
  private String leftPadding = "";
  private final String processingName;

  public ToolProcessingListener(String processingName) {
    this.processingName = processingName;
  }

  /**
   * Each entry keeps the source, the message and an optional throwable for the end summary.
   */
  final private List<Triple<Object, String, Throwable>> warnings = new LinkedList<>();
  final private List<Triple<Object, String, Throwable>> errors = new LinkedList<>();

  protected PrintStream out = System.out;

  /**
   * With parts, indentation is one space per path element, capped at 10, so three parts give three
   * spaces. Without parts, the call records the start time used for the total time.
   */
  public void startTransformation(final String... part) {
    if(part.length > 0) {
      out.print(">> ");
      out.println(new StringPath(Arrays.asList(part)));
      leftPadding = "          ".substring(0, Math.min(part.length, 10));
    } else
      started = System.currentTimeMillis();
  }

  /**
   * SKIP items are counted as skipped, and IGNORE items are neither printed nor counted. Every
   * other action counts as processed, with DELETE prefixed by "deleted ".
   */
  public void itemProcessed(String businessKey, ObjectNode item) {
    Action action = ProcessingMarkers.getAction(item);
    if(action == Action.SKIP) {
      skippedItems += 1;
      out.print(leftPadding);
      out.print("skipping ");
      out.println(businessKey);
    } else if(action != Action.IGNORE) {
      items += 1;
      out.print(leftPadding);
      if(action == Action.DELETE)
        out.print("deleted ");
      out.println(businessKey);
    }
  }

  @Override
  public void info(Object source, BusinessKey businessKey, String message) {
    info(businessKey, message);
  }

  /**
   * The interface's default handling runs first; the entry is then recorded for the summary.
   */
  public void warn(Object source, String message, Throwable detail) {
    ProcessingListener.super.warn(source, message, detail);
    warnings.add(Triple.of(source, message, detail));
  }

  @Override
  public void warn(Object source, BusinessKey businessKey, String message, Throwable detail) {
    // Delegates with the business key as the source, so the summary's source line shows the key.
    warn(businessKey, message, detail);
  }

  public void error(Object source, String message, Throwable detail) {
    ProcessingListener.super.error(source, message, detail);
    errors.add(Triple.of(source, message, detail));
  }

  @Override
  public void error(Object source, BusinessKey businessKey, String message, Throwable detail) {
    error(businessKey, message, detail);
  }

  /**
   * The verdict is FAILURE when success is false or any error was recorded. Otherwise it is
   * SUCCESS, or SUCCESS with WARNINGS when warnings exist.
   */
  public void endTransformation(boolean success, String... part) {
    if(part.length > 0) {
      out.print("<< ");
      out.println(new StringPath(Arrays.asList(part)));
    } else {
      out.println();

      out.println(LINE_SEPARATOR);
      if(!warnings.isEmpty()) {
        out.println("- WARNINGS SUMMARY -----------------------------------------------------");
        printIssues(warnings);
      }
      if(!errors.isEmpty()) {
        out.println("- ERRORS SUMMARY -------------------------------------------------------");
        printIssues(errors);
      }
      out.print(processingName);
      out.print(" ");
      String message = warnings.isEmpty() ? "SUCCESS" : "SUCCESS with WARNINGS";
      out.println(success && errors.isEmpty() ? message : "FAILURE");
      out.println(LINE_SEPARATOR);
      out.println("Total time: " + Duration.ofMillis(System.currentTimeMillis() - started));
      out.println("Finished at: " + new Date());
      out.println("Processed items: " + items);
      if(skippedItems > 0) {
        out.println("Skipped items: " + skippedItems);
      }
      out.println("Warnings: " + warnings.size());
      out.println(LINE_SEPARATOR);
    }
  }

  /**
   * Prints both warnings and errors; the detail line appears only when a throwable was recorded.
   */
  private void printIssues(List<Triple<Object, String, Throwable>> warnings) {
    for(Triple<Object, String, Throwable> w : warnings) {
      out.println(w.getMiddle());
      out.println(" source: " + w.getLeft());
      if(w.getRight() != null)
        out.println(" detail: " + w.getRight());
    }
    out.println(LINE_SEPARATOR);
  }

}
