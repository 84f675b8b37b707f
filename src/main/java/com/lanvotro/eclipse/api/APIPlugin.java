package com.lanvotro.eclipse.api;

import com.lanvotro.eclipse.api.runner.RemoteTestRunner;
import com.lanvotro.eclipse.core.RunnerException;
import com.lanvotro.eclipse.core.util.ClasspathUtils;
import com.lanvotro.lib.NoObfuscation;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The main Eclipse plugin class.
 */
public class APIPlugin extends AbstractUIPlugin implements NoObfuscation {
  public static final String PLUGIN_ID;

  public static final String RUNNER_EXTENSION_POINT;

  public static final String JUNIT_HOME;

  public static final String JUNIT3_TESTCASE;

  // The shared instance.
  private static APIPlugin plugin;

  private static String lastProjectRun;

  private static String lastRunName;

  private static String[] strings = new String[12];

  /**
   * Returns the shared instance.
   */
  public static APIPlugin getDefault() {
    if (plugin == null) {
      plugin = new APIPlugin();
    }
    return plugin;
  }

  /**
   * Adds the Lanvotro test library to the given project.
   * 
   * @param project
   *          the Java project where the classes should be added
   * @throws Exception
   */
  public static void addLanvotroTestLib(IJavaProject project) throws Exception {
    // make sure the junit jar is on the class path
    boolean missingJUnit = true;
    try {
      if (project.findType(JUNIT3_TESTCASE) != null) {
        missingJUnit = false;
      }
    }
    catch (JavaModelException e) {
      // a failed lookup is treated as a missing junit jar
    }
    if (missingJUnit) {
      addJUnitToBuildPath(project, JUNIT_HOME);
    }
    IClasspathEntry entry = JavaCore.newVariableEntry(new Path(strings[2]), null,
        null);
    setOrgLanvotroMockVariable(project);
    if (JavaCore.getClasspathVariable(strings[2]) != null) {
      ClasspathUtils.addClasspathEntry(project, entry);
    }
  }

  /**
   * @param project
   * @throws JavaModelException
   * @throws InvocationTargetException
   * @throws InterruptedException
   */
  private static void setOrgLanvotroMockVariable(IJavaProject project)
      throws JavaModelException, InvocationTargetException, InterruptedException {

    if (isJavaEE5Compatible(project)) {
      addVariable(project, strings[4]);
      removeFromClasspath(project, strings[3]);
    }
    else {
      addVariable(project, strings[3]);
      removeFromClasspath(project, strings[4]);
    }
  }

  /**
   * @param project
   * @return true if <code>project</code> is Java EE 5 compatible
   */
  private static boolean isJavaEE5Compatible(IJavaProject project) {
      return strings[0].equals(project.getOptions(true).get(
          strings[1]));
  }

  /**
   * @param project
   * @param variableName
   * @throws JavaModelException
   * @throws InvocationTargetException
   * @throws InterruptedException
   */
  private static void addVariable(IJavaProject project,
      String variableName) throws JavaModelException, InvocationTargetException,
      InterruptedException {
    IClasspathEntry entry = JavaCore.newVariableEntry(new Path(
      variableName), null, null);
    if (JavaCore.getClasspathVariable(variableName) != null) {
      ClasspathUtils.addClasspathEntry(project, entry);
    }
  }

  /**
   * @param project
   * @param name
   * @throws JavaModelException
   * @throws InvocationTargetException
   * @throws InterruptedException
   */
  public static void removeFromClasspath(IJavaProject project, String name)
      throws JavaModelException, InvocationTargetException, InterruptedException {
    IClasspathEntry entry = JavaCore.newVariableEntry(new Path(name), null, null);
    IClasspathEntry[] rawClasspath = project.getRawClasspath();
    List newClasspath = new ArrayList();
    for (int i = 0; i < rawClasspath.length; i++) {
      IClasspathEntry pathEntry = rawClasspath[i];
      if (!pathEntry.equals(entry)) {
        newClasspath.add(pathEntry);
      }
    }
    project.setRawClasspath((IClasspathEntry[]) newClasspath
        .toArray(new IClasspathEntry[0]), new NullProgressMonitor());
  }

  /**
   * Add the junit.jar file to the build path of the project. If a project named
   * strings[6] exists in the workspace, add it as a dependent project, otherwise
   * add the given classpath variable
   * 
   * @param project
   *          the java project to be modified
   * @param variableName
   *          the name of the classpath variable to be added
   * @throws JavaModelException
   *           if the classpath can't be modified
   */
  public static void addJUnitToBuildPath(IJavaProject project,
      String variableName) throws JavaModelException {
    IProject junitProject = ResourcesPlugin.getWorkspace().getRoot()
        .getProject(strings[6]);
    IClasspathEntry newEntry;
    if (junitProject.exists()) {
      newEntry = JavaCore.newProjectEntry(junitProject.getFullPath());
    }
    else {
      IPath variableNamePath = new Path(variableName);
      IPath fullPath = variableNamePath.append(strings[7]);
      newEntry = JavaCore.newVariableEntry(fullPath, null, null);
    }
    addToClasspath(project, newEntry);
  }

  /**
   * Add <code>newEntry</code> to the raw classpath of <code>project</code>. If
   * entry already exists in the raw classpath, no changes are made.
   * 
   * @param project
   * @param newEntry
   * @throws JavaModelException
   */
  private static void addToClasspath(IJavaProject project, IClasspathEntry newEntry)
      throws JavaModelException {
    IClasspathEntry[] rawClasspath = project.getRawClasspath();
    for (int i = 0; i < rawClasspath.length; i++) {
      if (rawClasspath[i].equals(newEntry)) {
        /* entry is already there, so nothing to do */
        return; // short-circuit
      }
    }
    int length = rawClasspath.length;
    IClasspathEntry[] newRawClasspath = new IClasspathEntry[length + 1];
    System.arraycopy(rawClasspath, 0, newRawClasspath, 0, length);
    newRawClasspath[length] = newEntry;
    project.setRawClasspath(newRawClasspath, new NullProgressMonitor());
  }

  /**
   * Returns the Runner with the largest priority parameter found in the
   * extension list. Register a RemoteTestRunner with a priority parameter in
   * your plugin.xml file for it to be chosen.
   * 
   * @return the runner with the largest priority
   * @throws RunnerException
   *           if no runner could be found
   * @throws CoreException
   */
  public static RemoteTestRunner getRunner() throws RunnerException,
      CoreException {
    return getRunner(null);
  }

  /**
   * Returns the Runner with the given name. If no name is passed, then the
   * runner with the largest priority parameter is returned; runners without a
   * priority parameter are skipped in that case.
   * 
   * @param runnerName
   *          the runner name to get
   * @throws RunnerException
   *           if no runner could be found
   * @throws CoreException
   */
  public static RemoteTestRunner getRunner(String runnerName)
      throws RunnerException, CoreException {
    IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
    IExtensionPoint extensionPoint = extensionRegistry.getExtensionPoint(
        PLUGIN_ID, RUNNER_EXTENSION_POINT);
    if (extensionPoint != null) {
      IConfigurationElement[] configurationElements = extensionPoint
          .getConfigurationElements();
      int highestPriority = -1;
      IConfigurationElement use = null;
      for (int i = 0; i < configurationElements.length; i++) {
        IConfigurationElement configurationElement = configurationElements[i];
        if (configurationElement.getName()
            .equals(RUNNER_EXTENSION_POINT)) {
          String priorityStr = configurationElement
              .getAttribute(strings[8]);

          if (runnerName == null) {
            if (priorityStr != null) {
              int priority;
              try {
                priority = Integer.parseInt(priorityStr);
              }
              catch (NumberFormatException e) {
                priority = 0;
              }
              if (priority > highestPriority) {
                highestPriority = priority;
                use = configurationElement;
              }
            }
          }
          else {
            if (runnerName
                .equals(configurationElement
                    .getAttribute(strings[11]))) {
              use = configurationElement;
              break;
            }
          }
        }
      }
      if (use != null) {
        return (RemoteTestRunner) use
            .createExecutableExtension(strings[10]);
      }
    }
    throw new RunnerException(strings[9]);
  }

  public static IWorkbenchWindow getActiveWorkbenchWindow() {
    IWorkbench workbench = getDefault().getWorkbench();
    if (workbench == null)
      return null;
    return workbench.getActiveWorkbenchWindow();
  }

  public static Shell getActiveWorkbenchShell() {
    IWorkbenchWindow workbenchWindow = getActiveWorkbenchWindow();
    if (workbenchWindow == null)
      return null;
    return workbenchWindow.getShell();
  }

  /**
   * Sets which project was run last
   * 
   * @param project
   *          the name of the project that was run last
   * @param runName
   *          the name of the last run
   */
  public static void setProjectForLastRun(String project, String runName) {
    lastProjectRun = project;
    lastRunName = runName;
  }

  /**
   * @return Name of project that was run last
   */
  public static String getProjectForLastRun() {
    return lastProjectRun;
  }

  /**
   * @return String representing name of the last run
   */
  public static String getLastRunName() {
    return lastRunName;
  }

  private static String decodeString(char[] chars) {
    int size = chars.length, i = 0;
    while (size > i) {
      switch (i % 5) {
      case 0:
        chars[i] = (char) (chars[i] ^ 122);
        break;

      case 1:
        chars[i] = (char) (chars[i] ^ 9);
        break;

      case 2:
        chars[i] = (char) (chars[i] ^ 69);
        break;

      case 3:
        chars[i] = (char) (chars[i] ^ 9);
        break;

      default:
        chars[i] = (char) (chars[i] ^ 112);
        break;

      }
      i++;
    }
    return new String(chars).intern();
  }

  private static char[] decodeChars(String strings) {
    char[] chars = strings.toCharArray();
    if (chars.length == 1) {
      chars[0] = (char) ((chars[0]) ^ 112);
    }
    return chars;
  }

  static {
    PLUGIN_ID = decodeString(decodeChars(""));
  }

  static {
    JUNIT_HOME = decodeString(decodeChars(""));
  }

  static {
    RUNNER_EXTENSION_POINT = decodeString(decodeChars(""));
  }

  static {
    JUNIT3_TESTCASE = decodeString(decodeChars(""));
  }

  static {
    strings[0] = decodeString(decodeChars(""));
  }

  static {
    strings[1] = decodeString(decodeChars(""));
  }

  static {
    strings[2] = decodeString(decodeChars(""));
  }

  static {
    strings[3] = decodeString(decodeChars(""));
  }

  static {
    strings[4] = decodeString(decodeChars(""));
  }

  static {
    strings[5] = decodeString(decodeChars(""));
  }

  static {
    strings[6] = decodeString(decodeChars(""));
  }

  static {
    strings[7] = decodeString(decodeChars(""));
  }

  static {
    strings[8] = decodeString(decodeChars(""));
  }

  static {
    strings[9] = decodeString(decodeChars(""));
  }

  static {
    strings[10] = decodeString(decodeChars(""));
  }

  static {
    strings[11] = decodeString(decodeChars(""));
  }
}
