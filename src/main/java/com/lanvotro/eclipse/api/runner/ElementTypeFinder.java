/*
 * Collects the Java types for an array of elements using one of three strategies, picked by the
 * platform checks in PluginUtils. One runnable makes one search call per workspace root with every
 * element. Another makes one call per root and per element. The third path makes a single
 * reflective static call on a class named in the string table. Both runnables run under the
 * workbench progress service with a busy cursor and fill a shared HashSet, which drops duplicate
 * types before it is copied to an array. The static Class fields are lazy caches that both
 * runnables also read and fill.
 */
package com.lanvotro.eclipse.api.runner;

import com.lanvotro.eclipse.core.util.PluginUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.ui.PlatformUI;

public class ElementTypeFinder {
	
   /**
    * The first check that passes wins, so a platform passing both checks takes the legacy path. On
    * the reflective path any Exception is logged with the message from strings[1], and null is
    * returned rather than an empty array.
    */
   public static IType[] findTypes(ClassLoader loader, IJavaElement[] elements) throws InvocationTargetException, InterruptedException
   {
      if (PluginUtils.isEclipse32()) {
         return findTypesLegacy(loader, elements);
      }
      else if (PluginUtils.isEclipse33()) {
         return findTypesWithProgress(loader, elements);
      }
      else {
         // Newer platforms: look up the search method reflectively
         try {
            Class c = Class.forName(strings[3]);
            // The parameter type comes from elementArrayClass, which is loaded by name once and
            // kept in that shared field. The method is invoked with a null receiver, so it must be
            // static, and the whole element array is its single argument.
            return (IType[])c.getMethod(strings[0],
                       new Class [] {elementArrayClass != null ? elementArrayClass : (elementArrayClass = loadClass(strings[2]))})
                .invoke(null, new Object [] {elements});
         }
         catch (Exception e){
            PluginUtils.logExceptionInfo(e, strings[1]);
            return null;
         }
      }
   }
	/**
	 * An empty array never reaches the progress service and yields an empty result. Otherwise
	 * busyCursorWhile blocks until the runnable finishes and rethrows its
	 * InvocationTargetException or InterruptedException.
	 */
	public static IType[] findTypesWithProgress(ClassLoader loader, IJavaElement[] elements) throws InvocationTargetException, InterruptedException {
		Set collected = new HashSet();
		if (elements.length > 0) {
		    TypeSearchRunnable33 runnable = new TypeSearchRunnable33(loader, elements, collected);
		    PlatformUI.getWorkbench().getProgressService().busyCursorWhile(runnable);
		}
		return (IType[]) collected.toArray(new IType[collected.size()]);
	}

	/**
	 * Same shape as findTypesWithProgress except for the runnable, which hands all elements to one
	 * call per workspace root.
	 */
	public static IType[] findTypesLegacy(ClassLoader loader, IJavaElement[] elements) throws InvocationTargetException, InterruptedException {
		Set collected = new HashSet();
		if (elements.length > 0) {
		     TypeSearchRunnable32 runnable = new TypeSearchRunnable32(loader, elements, collected);
		     PlatformUI.getWorkbench().getProgressService().busyCursorWhile(runnable);
		}
		return (IType[]) collected.toArray(new IType[collected.size()]);
	}

   /**
    * Wraps ClassNotFoundException in NoClassDefFoundError with the original as its cause. It then
    * passes any Throwable through rethrow, so it leaves the method unchecked without a throws
    * clause.
    */
   static Class loadClass(String className)
   {
      try
      {
         try
         {
            return Class.forName(className);
         }
         catch (ClassNotFoundException e)
         {
            throw new NoClassDefFoundError().initCause(e);
         }
      }
      catch (Throwable undeclared)
      {
         throw rethrow(undeclared);
      }
   }
   
   /**
    * The cast to the type parameter T lets a checked Throwable pass the compiler as if unchecked.
    * The method always throws, and its RuntimeException return type only exists so callers can
    * write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
   {
      throw (T)t;
   }
   
   /**
    * Lazy class caches shared by this class and both runnables; null means the class has not been
    * loaded yet.
    */
   static Class javaElementClass;
   static Class collectedSetClass;
   static Class progressMonitorClass;
   static Class elementArrayClass;

   /**
    * Only a string of exactly one character gets this extra XOR; longer strings pass through
    * unchanged.
    */
   private static char[] toXorChars(String s)
   {
      char[] out = s.toCharArray();
      if (out.length == 1)
      {
         out[0] ^= 4;
      }
      return out;
   }

   /**
    * XORs each character in place with a key picked by its index modulo 5, so the passed array is
    * modified. The result is interned.
    */
   private static String decodeChars(char[] in)
   {
      for (int i = 0, size = in.length; i < size; i++)
      {
         in[i] ^= 
            (i % 5 == 0) ? 64 :
            (i % 5 == 1) ? 33 :
            (i % 5 == 2) ? 64 :
            (i % 5 == 3) ? 7 :
            4;
      }
      return new String(in).intern();
   }

   /**
    * Built once at class initialization: index 3 names the class, 0 the method, 2 the parameter
    * class and 1 the log message.
    */
   private static String [] strings = new String [] {
      // 0
      decodeChars(
         toXorChars("")),
      // 1
      decodeChars(
         toXorChars("")),
      // 2
      decodeChars(
         toXorChars("")),
      // 3
      decodeChars(
         toXorChars("")),
   };
}
