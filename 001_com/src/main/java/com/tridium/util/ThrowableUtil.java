package com.tridium.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import javax.baja.io.BajaIOException;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaException;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Localizable;
import javax.baja.xml.XException;

/** 
 * Utility methods for working with <code>Throwable</code> objects
 */
public class ThrowableUtil
{  
  /**
   * Get a <code>RuntimeException</code> for the specified <code>Throwable</code>
   * object.  If the object is a subclass of <code>RuntimeException</code>
   * then the object is casted and returned.  Otherwise a new
   * <code>BajaRuntimeException</code> exception is created and wraps
   * the specified throwable.
   */
  public static RuntimeException toRuntime(Throwable t)
  { 
    // A RuntimeException is returned as is, so no extra wrapping layer is added.
    if (t instanceof RuntimeException)
      return (RuntimeException)t;
    else
    {
      return new BajaRuntimeException(t);
    } 
  }
  
  /**
   * Get the cause for the specified throwable if it is wrapped in
   * a subclass or API which support the concept of wrapping an
   * exception.  If it is not wrapping another exception, then return 
   * null.
   */
  public static Throwable getCause(Throwable t)
  {
    // Only these types are unwrapped. Causes of any other throwable are not followed, so dump and
    // toLocalizable stop there.
    if (t instanceof BajaException) 
      return ((BajaException)t).getCause();
    if (t instanceof BajaRuntimeException) 
      return ((BajaRuntimeException)t).getCause();
    if (t instanceof BajaIOException) 
      return ((BajaIOException)t).getCause();
    if (t instanceof XException) 
      return ((XException)t).getCause();
    if (t instanceof InvocationTargetException)
      return ((InvocationTargetException)t).getTargetException();
    // InvocationTargetException and ExceptionInInitializerError expose their wrapped throwable
    // through these accessors.
    if (t instanceof ExceptionInInitializerError)
      return ((ExceptionInInitializerError)t).getException();
    return null;
  }  

  /**
   * Return current stack trace of an exception as a String. 
   */
  public static String getStack()
  {
    // The new Exception captures the caller's current stack, and its top frame is this method.
    Exception e = new Exception();
    return dumpToString(e);
  }

  /**
   * Return stack trace of an exception as a String.
   */
  public static String dumpToString(Throwable t) 
  { 
    StringWriter str = new StringWriter();
    dump(str,t,0, DEFAULT_STACK_DEPTH);
    return str.toString();    
  }

  /**
   * Return stack trace of an exception as a String. Stop addding lines after numLines.
   */
  public static String dumpToString(Throwable t, int numLines) 
  { 
    StringWriter str = new StringWriter();
    dump(str,t,0, numLines);
    return str.toString();    
  }
  
  
  /**
   * Dump the stack trace of of an exception to to
   * the specified Writer object.  If the exception
   * wraps another exception then the wrapped
   * exception is dumped as well.
   * 
   * Only 20 lines of each stack are displayed.
   */
  public static void dump(Writer out, Throwable t)
  {
	  dump(out, t, 0, DEFAULT_STACK_DEPTH);
  }
  
  /**
   * Dump the stack trace of of an exception to to
   * the specified Writer object.  If the exception
   * wraps another exception then the wrapped
   * exception is dumped as well - up until it reaches
   * numLines.
   */  
  public static void dump(Writer out, Throwable t, int numLines)
  {
      dump(out, t, 0, numLines);
  }  

  /**
   * Dump the stack trace of of an exception to 
   * System.out.  If the exception wraps another 
   * exception then the wrapped exception is 
   * dumped as well. Only 20 lines of each stack are displayed.
   */
  public static void dump(Throwable t) 
  { 
	  dump(System.out, t);
  }
  
  /**
   * Dump the stack trace of of an exception to the
   * specified OutputStream object.  If the exception
   * wraps another exception then the wrapped
   * exception is dumped as well.  Only 20 lines of each stack are displayed.
   */
  public static void dump(OutputStream os, Throwable t) 
  { 
    try 
    { 
      // The writer is flushed but not closed, so os stays open for the caller.
      Writer out = new OutputStreamWriter(os);
      dump(out, t, 0, DEFAULT_STACK_DEPTH);
      out.flush();
    } 
    catch (IOException e) 
    { 
      e.printStackTrace(); 
    } 
  }

  private static void dump(Writer out, Throwable t, int depth, int numLines)
  {
    try
    { 
      if (t == null) return;

      //get t's stack trace
      StringWriter str = new StringWriter();
      PrintWriter pr = new PrintWriter(str);
      // printStackTrace writes the JDK's own cause sections too. Causes found by getCause are then
      // dumped again below, indented.
      t.printStackTrace(pr);
      pr.flush();
      BufferedReader r = new BufferedReader(new StringReader(str.toString()));

      //print to out: adjust indentation
      for(int i=0; i<numLines; i++)
      {
        // numLines limits each throwable separately, not the total. With the default of 20, a
        // two-level chain can print up to 40 lines.
        String s = r.readLine();
        if (s == null) break;
        // Each nesting level indents by two spaces.
        out.write(TextUtil.getSpaces(depth*2));

        int n = s.length();
        for(int j=0; j<n; j++)
        {
          char ch = s.charAt(j);               
          switch(ch)
          {
            // Tabs become three spaces, so nested levels line up under the space indent.
            case '\t':
              out.write("   ");
              break;
            default:
              out.write(ch);
              break;
          }
        }

        out.write('\n');
      }

      Throwable cause = getCause(t);
      // Recursion continues until getCause returns null.
      if (cause != null)
        dump(out, cause, depth+1, numLines);
    } 
    catch (IOException e)
    { 
      e.printStackTrace(); 
    } 
  }   
  
  /**
   * Get the first localizable cause for the specified throwable. This recursively checks every "cause" to see if they are localizable.
   * If it is not wrapping a localizable, then return null.
   */
  public static Localizable toLocalizable(Throwable t) {
    if (t == null) return null;
      
    if (t instanceof Localizable) return (Localizable)t;    
    
    // This follows ThrowableUtil.getCause, so only the wrapper types recognised there are
    // searched.
    return toLocalizable(getCause(t));
  }
  
  /**
   * Find the first <code>Throwable</code> in the cause chain that is a
   * SecurityException.
   *
   * @param t the Throwable to examine
   * @return the first throwable in the chain that was a SecurityException or an empty optional if there is none
   */
  public static Optional<SecurityException> toSecurity(Throwable t)
  {
    if (t == null) return Optional.empty();
    if (t instanceof SecurityException) return Optional.of((SecurityException)t);
    
    // Unlike toLocalizable, this follows the standard Throwable.getCause chain.
    return toSecurity(t.getCause());
  }

  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////  
  
  final static int DEFAULT_STACK_DEPTH = 20;
}
