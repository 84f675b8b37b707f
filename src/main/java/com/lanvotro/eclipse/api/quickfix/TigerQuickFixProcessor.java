/*
 * Quick-fix processor for unresolved imports. It offers AddLanvotroTestLibProposal when the
 * problem text names one of a set of library types or matches a few fixed texts. hasCorrections
 * admits only the import-not-found problem id, and getCorrections then asks isAgitatorProblem
 * whether to return one proposal or an empty array. The eight static Class fields are lazy caches
 * shared by all instances: each is filled through loadClass with a name from strings the first
 * time a check reaches it. All texts are built by the static initializers at class initialization.
 */
package com.lanvotro.eclipse.api.quickfix;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.eclipse.core.util.PluginUtils;
import com.lanvotro.lib.NoObfuscation;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.ui.text.java.IInvocationContext;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.IProblemLocation;
import org.eclipse.jdt.ui.text.java.IQuickFixProcessor;

public class TigerQuickFixProcessor implements IQuickFixProcessor, NoObfuscation {
  /**
   * Null until isAgitatorProblem first needs it, then holds the class loaded by name from
   * strings[9]. The fields below work the same way, each with its own index.
   */
  static Class lanvotroTestCaseClass;

  static Class concreteMockClass;

  static Class concreteMocksClass;

  static Class scopedTestHelperClass;

  static Class setupHelperClass;

  static Class testHelperClass;

  static Class methodInterceptorClass;

  static Class mockUtilsClass;

  /**
   * Thirteen entries: indices 2, 4, 5, 6, 9, 10, 11 and 12 are class names passed to loadClass; 0,
   * 1 and 3 are compared with the problem text; 7 is the log message; 8 is the classpath variable
   * name checked first.
   */
  private static String[] strings = new String[13];

  static {
    // The static blocks run in textual order. They can call the static decode methods declared
    // later in the file, because methods are not subject to textual ordering.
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

  static {
    strings[12] = decodeString(decodeChars(""));
  }

  /**
   * Returns if the problemId is relevant for this quickfix processor
   * 
   * @see org.eclipse.jdt.ui.text.java.IQuickFixProcessor#hasCorrections(org.eclipse.jdt.core.ICompilationUnit,
   *      int)
   */
  public boolean hasCorrections(ICompilationUnit unit, int problemId) {
    // The compilation unit is ignored. Only the problem id decides, and only unresolved imports
    // qualify.
    return IProblem.ImportNotFound == problemId;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jdt.ui.text.java.IQuickFixProcessor#getCorrections(org.eclipse.jdt.ui.text.java.IInvocationContext,
   *      org.eclipse.jdt.ui.text.java.IProblemLocation[])
   */
  public IJavaCompletionProposal[] getCorrections(IInvocationContext context,
      IProblemLocation[] locations) throws CoreException {
    // Returns an empty array, never null, when the problem does not concern the library.
    if (isAgitatorProblem(context, locations)) {
      return new IJavaCompletionProposal[] { new AddLanvotroTestLibProposal(context) };
    }
    return new IJavaCompletionProposal[0];
  }

  /**
   * @param context
   * @param locations
   * @return true if the error was due to missing agitator classes
   */
  private boolean isAgitatorProblem(IInvocationContext context,
      IProblemLocation[] locations) {
    // If the variable is not defined there is nothing the proposal could add, so no location is
    // examined.
    if (JavaCore.getClasspathVariable(strings[8]) == null) {
      // the library classpath variable is not defined
      return false;
    }
    ICompilationUnit unit = context.getCompilationUnit();
    for (int i = 0; i < locations.length; i++) {
      IProblemLocation location = locations[i];
      try {
        // Reads exactly the source text covered by the problem. For example, offset 40 with length
        // 12 yields the 12 characters starting at offset 40.
        String errorText = unit.getBuffer().getText(location.getOffset(),
          location.getLength());
        // The text matches on exact equality with strings[1] or strings[3], a strings[0] prefix,
        // or the simple or fully qualified name of any cached class. The || chain stops at the
        // first true result, so later classes are loaded only when earlier tests fail. A failed
        // load escapes as NoClassDefFoundError, which the catch below does not handle.
        if (errorText.equals(strings[1])
            || errorText.equals(strings[3])
            || errorText.startsWith(strings[0])
            || ClassName.get((lanvotroTestCaseClass==null?(lanvotroTestCaseClass=loadClass(strings[9])):lanvotroTestCaseClass).getName())
                    .getSimpleName().equals(errorText)
            || (lanvotroTestCaseClass==null?(lanvotroTestCaseClass=loadClass(strings[9])):lanvotroTestCaseClass).getName()
                    .equals(errorText)
            || ClassName.get((concreteMockClass==null?(concreteMockClass=loadClass(strings[5])):concreteMockClass).getName())
                    .getSimpleName().equals(errorText)
            || (concreteMockClass==null?(concreteMockClass=loadClass(strings[5])):concreteMockClass)
                    .getName().equals(errorText)
            || ClassName.get((concreteMocksClass==null?(concreteMocksClass=loadClass(strings[10])):concreteMocksClass).getName())
                    .getSimpleName().equals(errorText)
            || (concreteMocksClass==null?(concreteMocksClass=loadClass(strings[10])):concreteMocksClass)
                    .getName().equals(errorText)
            || ClassName.get((scopedTestHelperClass==null?(scopedTestHelperClass=loadClass(strings[6])):scopedTestHelperClass).getName())
                    .getSimpleName().equals(errorText)
            || (scopedTestHelperClass==null?(scopedTestHelperClass=loadClass(strings[6])):scopedTestHelperClass)
                    .getName().equals(errorText)
            || ClassName.get((setupHelperClass==null?(setupHelperClass=loadClass(strings[4])):setupHelperClass).getName())
                    .getSimpleName().equals(errorText)
            || (setupHelperClass==null?(setupHelperClass=loadClass(strings[4])):setupHelperClass).getName()
                    .equals(errorText)
            || ClassName.get((testHelperClass==null?(testHelperClass=loadClass(strings[2])):testHelperClass).getName())
                    .getSimpleName().equals(errorText)
            || (testHelperClass==null?(testHelperClass=loadClass(strings[2])):testHelperClass).getName()
                    .equals(errorText)
            || ClassName.get((methodInterceptorClass==null?(methodInterceptorClass=loadClass(strings[12])):methodInterceptorClass).getName())
                    .getSimpleName().equals(errorText)
            || (methodInterceptorClass==null?(methodInterceptorClass=loadClass(strings[12])):methodInterceptorClass).getName()
                    .equals(errorText)
            || ClassName.get((mockUtilsClass==null?(mockUtilsClass=loadClass(strings[11])):mockUtilsClass).getName())
                    .getSimpleName().equals(errorText)
            || (mockUtilsClass==null?(mockUtilsClass=loadClass(strings[11])):mockUtilsClass).getName()
                    .equals(errorText)) {

          // The first matching location decides; any remaining locations are not checked.
          return true;
        }
      }
      catch (JavaModelException e) {
        // A location whose buffer cannot be read is logged and skipped, and the loop moves on to
        // the next location.
        PluginUtils.logExceptionInfo(e, strings[7]);
      }
    }
    // Also reached when locations is empty or no text matched.
    return false;
  }

  /**
   * The one-argument Class.forName loads through this class's own loader. A missing class is
   * rethrown as an unchecked NoClassDefFoundError, with the original exception as its cause, so
   * the inline cache expressions need no checked handling.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  /**
   * Decodes in place: each char is XORed with a key chosen by its index mod 5, using 50, 81, 89,
   * 16 and then 59. The result is interned before it is returned.
   */
  private static String decodeString(char[] chars) {
    int size = chars.length, i = 0;
    while (size > i) {
      switch (i % 5) {
      case 0:
        chars[i] = (char) (chars[i] ^ 50);
        break;

      case 1:
        chars[i] = (char) (chars[i] ^ 81);
        break;

      case 2:
        chars[i] = (char) (chars[i] ^ 89);
        break;

      case 3:
        chars[i] = (char) (chars[i] ^ 16);
        break;

      default:
        chars[i] = (char) (chars[i] ^ 59);
        break;

      }
      i++;
    }
    return new String(chars).intern();
  }

  /**
   * A one-char input is XORed with 59 first, before decodeString applies key 50 at index 0; longer
   * inputs pass through unchanged.
   */
  private static char[] decodeChars(String strings) {
    char[] chars = strings.toCharArray();
    if (chars.length == 1) {
      chars[0] = (char) ((chars[0]) ^ 59);
    }
    return chars;
  }
}
