/*
 * Utility helpers used across the plugin. The logging and dialog methods share one ERROR status
 * built by newErrorStatus, so the log entry and the dialog show the same message and exception.
 * Two version checks compare the runtime bundle's major and minor numbers. eval loads a class
 * through a given loader and invokes a public method by name. findFileInPlugin turns a file inside
 * an installed bundle into an absolute file-system path.
 */
package com.lanvotro.eclipse.core.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Helpers for logging, reflection and plugin resources.
 */
public class PluginUtils {
  /**
   * Logs the exception and shows it to the user in an error dialog.
   * 
   * @param shell
   *          the parent shell of the dialog
   * @param e
   *          the exception to show
   * @param message
   *          what failed
   */
  public static void displayExceptionInfo(Shell shell, Exception e,
      String message) {
    // Logs first, because openError is modal and blocks until the user closes the dialog.
    logExceptionInfo(e, message);
    ErrorDialog.openError(shell, null, message, newErrorStatus(e, message));
  }

  /**
   * Writes the exception to the error log as an error.
   * 
   * @param e
   *          the exception to log
   * @param message
   *          what failed
   */
  public static void logExceptionInfo(Exception e, String message) {
    // Platform.getLog(Class) writes to the log of the bundle that loaded PluginUtils.
    Platform.getLog(PluginUtils.class).log(newErrorStatus(e, message));
  }

  private static IStatus newErrorStatus(Exception e, String message) {
    // The status takes its plugin id from the bundle of PluginUtils and keeps the exception as its
    // cause.
    return new Status(IStatus.ERROR, PluginUtils.class, message, e);
  }

  /**
   * @return true if the running platform is Eclipse 3.2
   */
  public static boolean isEclipse32() {
    return isPlatformVersion(3, 2);
  }

  /**
   * @return true if the running platform is Eclipse 3.3
   */
  public static boolean isEclipse33() {
    return isPlatformVersion(3, 3);
  }

  private static boolean isPlatformVersion(int major, int minor) {
    // Only the major and minor numbers of the core runtime bundle count, so 3.3.100 matches (3,
    // 3).
    Version version = Platform.getBundle(Platform.PI_RUNTIME).getVersion();
    return version.getMajor() == major && version.getMinor() == minor;
  }

  /**
   * Invokes a method of a class that <code>loader</code> loads.
   * 
   * @param loader
   *          the class loader of the class
   * @param className
   *          the name of the class that declares the method
   * @param methodName
   *          the name of the method
   * @param parameterTypes
   *          the class names of the parameter types, or null for none
   * @param target
   *          the object to invoke the method on, or null for a static method
   * @param args
   *          the arguments, or null for none
   * @return what the method returns
   * @throws Exception
   *           if the method can't be found or invoked; an exception the method
   *           throws comes as InvocationTargetException
   */
  public static Object eval(ClassLoader loader, String className,
      String methodName, String[] parameterTypes, Object target, Object[] args)
      throws Exception {
    // A null parameterTypes gives an empty array, so a method with no parameters is looked up.
    Class[] types = new Class[parameterTypes == null ? 0 : parameterTypes.length];
    for (int i = 0; i < types.length; i++) {
      // Loads the parameter classes without initializing them, while the declaring class below is
      // initialized before its method runs.
      types[i] = Class.forName(parameterTypes[i], false, loader);
    }
    // getMethod finds only public methods, inherited ones included, and throws
    // NoSuchMethodException when none matches.
    Method method = Class.forName(className, true, loader).getMethod(
        methodName, types);
    // Method.invoke accepts null args for a method with no parameters; a null target works only
    // when the method is static.
    return method.invoke(target, args);
  }

  /**
   * Returns the file-system path of a file inside an installed plugin.
   * 
   * @param pluginId
   *          the id of the plugin
   * @param path
   *          the path of the file inside the plugin
   * @return the absolute path of the file, or null if the plugin has no such
   *         file
   * @throws IOException
   *           if no plugin with that id is installed, or the file can't be
   *           reached
   */
  public static Path findFileInPlugin(String pluginId, String path)
      throws MalformedURLException, IOException {
    Bundle bundle = Platform.getBundle(pluginId);
    // A missing plugin is reported as an IOException, while a missing file returns null, so
    // callers can tell the two cases apart.
    if (bundle == null) {
      throw new IOException("plugin not installed: " + pluginId);
    }
    URL url = FileLocator.find(bundle, new Path(path), null);
    if (url == null) {
      return null;
    }
    // toFileURL may first extract the file to a local cache when the bundle is packed, so the
    // returned path can lie outside the install folder.
    return new Path(new File(FileLocator.toFileURL(url).getPath())
        .getAbsolutePath());
  }
}
