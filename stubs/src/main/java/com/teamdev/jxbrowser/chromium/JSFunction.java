/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a JavaScript function.
 */
package com.teamdev.jxbrowser.chromium;

/** A JavaScript function, here always one that calls a Java callback. */
public class JSFunction
  extends JSObject
{
  JSFunction(JSFunctionCallback callback)
  {
    this.callback = callback;
  }

  /** Calls the function with the given arguments; answers its result. */
  public JSValue invoke(JSObject thisObject, Object... args)
  {
    // thisObject is ignored here, unlike JxBrowser, which binds it as this.
    Object[] a = new Object[args.length];
    for (int i = 0; i < args.length; i++) { a[i] = of(args[i]).toJava(); }
    return of(callback.invoke(a));
  }

  @Override
  public String toString()
  {
    return "function () { [native code] }";
  }

  private final JSFunctionCallback callback;
}
