/*
 * Runs the type search for ElementTypeFinder.findTypesLegacy, making one call per workspace root
 * that carries every element. It reaches the workspace, its root list and each root's project
 * through PluginUtils.eval, using names from its own string table. It then invokes the search on
 * each project with the element array, the caller's result set and a one-unit sub-monitor. The
 * parameter classes are loaded once and cached in ElementTypeFinder's static fields, which the
 * other runnable shares. Exceptions other than InvocationTargetException are wrapped in one, and
 * the monitor is marked done on every exit.
 */
package com.lanvotro.eclipse.api.runner;

import com.lanvotro.eclipse.core.util.PluginUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.operation.IRunnableWithProgress;

class TypeSearchRunnable32 implements IRunnableWithProgress
{
   /**
    * Keeps references to the caller's array and set. The set is filled during run, so results are
    * read after run returns.
    */
   TypeSearchRunnable32(ClassLoader l, IJavaElement[] e, Set c)
      throws InvocationTargetException
   {
      loader = l;
      elements = e;
      collected = c;
   }
   
   public void run(final IProgressMonitor          monitor)
   throws InterruptedException, InvocationTargetException
   {
      try
      {
         // The first eval has a null target and no arguments, and its result becomes the target of
         // the second. The second result is cast to ArrayList, so any other type raises
         // ClassCastException, which is wrapped below.
         Object workspace = PluginUtils.eval(loader, strings[8], strings[6], null, null, null);
         ArrayList wsroots = (ArrayList)PluginUtils.eval(loader, strings[8], strings[7], null, workspace, null);

		  int size = wsroots.size();
		  // One unit per root matches the one-unit sub-monitor each search call gets; for example,
		  // 3 roots give a task of 3 units.
		  monitor.beginTask("", size);
		  for (int i = 0; i < size; i++) {
		     Object wsroot = wsroots.get(i);
		     
		     // This project is the receiver of the search call that follows.
		     Object project = PluginUtils.eval(loader, strings[2], strings[0], null, wsroot, null);
			 // All elements are passed in a single call
			 PluginUtils.eval(loader, strings[5], strings[1],

            new String [] {
  			   
               // 0
               ElementTypeFinder.elementArrayClass != null ? ElementTypeFinder.elementArrayClass.getName() : (ElementTypeFinder.elementArrayClass = ElementTypeFinder.loadClass(strings[4])).getName(),
               
               // 1
               ElementTypeFinder.collectedSetClass != null ? ElementTypeFinder.collectedSetClass.getName() : (ElementTypeFinder.collectedSetClass = ElementTypeFinder.loadClass(strings[3])).getName(),
               
               // 2
               ElementTypeFinder.progressMonitorClass != null ? ElementTypeFinder.progressMonitorClass.getName() : (ElementTypeFinder.progressMonitorClass = ElementTypeFinder.loadClass(strings[9])).getName(),
               
               }, project, new Object [] {elements, collected, new SubProgressMonitor(monitor, 1)});
		  }
      }
      catch (InvocationTargetException e)
      {
         // Rethrown as is, so the general handler below does not wrap it a second time.
         throw e;
      }
      catch (Exception e)
      {
         // Other exceptions are wrapped so busyCursorWhile reports them as the runnable's failure;
         // Errors are not caught here and pass through unwrapped.
         throw new InvocationTargetException(e);
      }
      finally
      {
         // Runs on success and on failure alike, closing the task begun above.
         monitor.done();
      }
   }
   
   /**
    * Set once by the constructor and read by each run.
    */
   private final IJavaElement[]                elements;
   private final Set                           collected;
   private final ClassLoader                   loader;
   
   /**
    * Only a string of exactly one character gets this XOR, with a key different from the other
    * classes'.
    */
   private static char[] toXorChars(String s)
   {
      char[] out = s.toCharArray();
      if (out.length == 1)
      {
         out[0] ^= 31;
      }
      return out;
   }

   /**
    * XORs each character in place with a key picked by index modulo 5 and returns the interned
    * string.
    */
   private static String decodeChars(char[] in)
   {
      for (int i = 0, size = in.length; i < size; i++)
      {
         in[i] ^= 
            (i % 5 == 0) ? 97 :
            (i % 5 == 1) ? 46 :
            (i % 5 == 2) ? 106 :
            (i % 5 == 3) ? 111 :
            31;
      }
      return new String(in).intern();
   }

   /**
    * Index 8 is the class for the workspace lookups and 6 and 7 their member names; 2 and 0 give
    * the project lookup, 5 and 1 the search call, and 4, 3 and 9 name its parameter classes.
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
      // 4
      decodeChars(
         toXorChars("")),
      // 5
      decodeChars(
         toXorChars("")),
      // 6
      decodeChars(
         toXorChars("")),
      // 7
      decodeChars(
         toXorChars("")),
      // 8
      decodeChars(
         toXorChars("")),
      // 9
      decodeChars(
         toXorChars("")),
   };
}
