package com.tridium.program;

/**
 * ProgramBase is the class that the code of a program extends. Its
 * program calls onStart when it starts or its code changes, onExecute
 * on the execute action and on a change of an execute-on-change
 * property, and onStop when it stops. A ProgramBase itself, the plain
 * program of a program without loaded code, does nothing.
 */
public class ProgramBase
{
  /**
   * Called when the program starts or loads new code.
   */
  public void onStart()
    throws Exception
  {
  }

  /**
   * Called when the program executes.
   */
  public void onExecute()
    throws Exception
  {
  }

  /**
   * Called when the program stops or unloads its code.
   */
  public void onStop()
    throws Exception
  {
  }

  /**
   * The program that runs this code.
   */
  public BProgram program;
}
