/*
 * Runs the type search for ElementTypeFinder.findTypesWithProgress, making one call per workspace
 * root and per element. It reaches the workspace, its root list and each root's project through
 * PluginUtils.eval, using names from its own string table. It then invokes the search once per
 * element with that element, the caller's result set and a one-unit sub-monitor. The parameter
 * classes are loaded once and cached in ElementTypeFinder's static fields, which the other
 * runnable shares. Exceptions other than InvocationTargetException are wrapped in one, and the
 * monitor is marked done on every exit.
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

class TypeSearchRunnable33 implements IRunnableWithProgress
{
   /**
    * Keeps references to the caller's array and set. Results build up in the set while run
    * executes.
    */
   TypeSearchRunnable33(ClassLoader l, IJavaElement[] e, Set c)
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
	      // The first result is the target of the second, and the second is cast to ArrayList; a
	      // different type throws ClassCastException, which is wrapped below.
	      Object workspace = PluginUtils.eval(loader, strings[6], strings[4], null, null, null);
	      ArrayList wsroots = (ArrayList)PluginUtils.eval(loader, strings[6], strings[7], null, workspace, null);
		   int size = wsroots.size();
		   // Total work is roots times elements, one unit per search call; for example, 2 roots
		   // and 3 elements give 6 units.
		   monitor.beginTask("", size * elements.length);
		   for (int i = 0; i < size; i++) {
		      Object wsroot = wsroots.get(i);
		      
		      // This project is the receiver of every per-element search call for this root.
		      Object project = PluginUtils.eval(loader, strings[1], strings[5], null, wsroot, null);
	         // One search call per element
	         for (int j = 0; j < elements.length; j++)
	         {
	            // Unlike the legacy runnable, the first parameter type is a single element class
	            // cached in javaElementClass, so elements[j] is passed on its own.
	            PluginUtils.eval(loader, strings[3], strings[9],
               new String [] {
	            
               // 0
               ElementTypeFinder.javaElementClass     != null ? ElementTypeFinder.javaElementClass    .getName() : (ElementTypeFinder.javaElementClass =     ElementTypeFinder.loadClass(strings[0])).getName(),
               
               // 1
               ElementTypeFinder.collectedSetClass != null ? ElementTypeFinder.collectedSetClass.getName() : (ElementTypeFinder.collectedSetClass = ElementTypeFinder.loadClass(strings[2])).getName(),
               
               // 2
               ElementTypeFinder.progressMonitorClass != null ? ElementTypeFinder.progressMonitorClass.getName() : (ElementTypeFinder.progressMonitorClass = ElementTypeFinder.loadClass(strings[8])).getName(),
               
               }, project, new Object [] {elements[j], collected, new SubProgressMonitor(monitor, 1)});
            }
		   }
	   }
	   catch (InvocationTargetException e)
	   {
	      // Rethrown unchanged, so it is not wrapped twice.
	      throw e;
	   }
	   catch (Exception e)
	   {
         // Other exceptions are wrapped so busyCursorWhile reports them; Errors such as those from
         // loadClass are not caught here.
         throw new InvocationTargetException(e);
	   }
		finally
		{
			// Closes the task on success and on failure.
			monitor.done();
		}
	}
	
	/**
	 * Assigned once in the constructor; elements.length also sets the total work reported to the
	 * monitor.
	 */
	private final IJavaElement[]                elements;
	private final Set                           collected;
	private final ClassLoader                   loader;
	
   /**
    * Only a string of exactly one character gets this XOR, with this class's own key.
    */
   private static char[] toXorChars(String s)
   {
      char[] out = s.toCharArray();
      if (out.length == 1)
      {
         out[0] ^= 63;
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
            (i % 5 == 0) ? 27 :
            (i % 5 == 1) ? 33 :
            (i % 5 == 2) ? 21 :
            (i % 5 == 3) ? 44 :
            63;
      }
      return new String(in).intern();
   }

   /**
    * Index 6 is the class for the workspace lookups and 4 and 7 their member names; 1 and 5 give
    * the project lookup, 3 and 9 the search call, and 0, 2 and 8 name its parameter classes.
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
