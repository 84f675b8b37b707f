/*
 * Appends an entry to a Java project's raw classpath only when no equal entry is present, and
 * writes the classpath back only after a change.
 */
package com.lanvotro.eclipse.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Helpers for the classpath of Java projects.
 */
public class ClasspathUtils {
  /**
   * Adds <code>entry</code> to the end of the raw classpath of
   * <code>project</code>, unless an equal entry is already there.
   * 
   * @param project
   * @param entry
   * @throws JavaModelException
   *           if the classpath can't be modified
   */
  public static void addClasspathEntry(IJavaProject project, IClasspathEntry entry)
      throws JavaModelException {
    // Copies into an ArrayList because the list from Arrays.asList has a fixed size and can't be
    // added to.
    List entries = new ArrayList(Arrays.asList(project.getRawClasspath()));
    // contains compares by equals, so a duplicate entry leaves the project untouched and
    // setRawClasspath is never called.
    if (!entries.contains(entry)) {
      entries.add(entry);
      project.setRawClasspath((IClasspathEntry[]) entries
          .toArray(new IClasspathEntry[0]), new NullProgressMonitor());
    }
  }
}
