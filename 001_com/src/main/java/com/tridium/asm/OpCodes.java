package com.tridium.asm;

/**
 * JVM opcodes and access flags, with the values the class file format gives
 * them.
 */
public interface OpCodes
{

////////////////////////////////////////////////////////////////
// Access flags
////////////////////////////////////////////////////////////////

  /** Access flag public. */
  public static final int ACC_PUBLIC = 0x0001;

////////////////////////////////////////////////////////////////
// Opcodes
////////////////////////////////////////////////////////////////

  /** Push null. */
  public static final int ACONST_NULL = 1;
  /** Push a String constant; one-byte pool index. */
  public static final int LDC = 18;
  /** Push a String constant; two-byte pool index. */
  public static final int LDC_W = 19;
  /** Load an int from local 1. */
  public static final int ILOAD_1 = 27;
  /** Load an int from local 2. */
  public static final int ILOAD_2 = 28;
  /** Load a long from locals 2 and 3. */
  public static final int LLOAD_2 = 32;
  /** Load a float from local 2. */
  public static final int FLOAD_2 = 36;
  /** Load a double from locals 2 and 3. */
  public static final int DLOAD_2 = 40;
  /** Load a reference from the local whose index follows. */
  public static final int ALOAD = 25;
  /** Load a reference from local 0. */
  public static final int ALOAD_0 = 42;
  /** Load a reference from local 2. */
  public static final int ALOAD_2 = 44;
  /** Load a reference from local 3. */
  public static final int ALOAD_3 = 45;
  /** Duplicate the top of stack. */
  public static final int DUP = 89;
  /** Jump through a table of offsets indexed by an int. */
  public static final int TABLESWITCH = 170;
  /** Return an int. */
  public static final int IRETURN = 172;
  /** Return a long. */
  public static final int LRETURN = 173;
  /** Return a float. */
  public static final int FRETURN = 174;
  /** Return a double. */
  public static final int DRETURN = 175;
  /** Return a reference. */
  public static final int ARETURN = 176;
  /** Return void. */
  public static final int RETURN = 177;
  /** Read an instance field. */
  public static final int GETFIELD = 180;
  /** Write an instance field. */
  public static final int PUTFIELD = 181;
  /** Call an instance method. */
  public static final int INVOKEVIRTUAL = 182;
  /** Call a constructor, private or super method. */
  public static final int INVOKESPECIAL = 183;
  /** Call a static method. */
  public static final int INVOKESTATIC = 184;
  /** Call an interface method. */
  public static final int INVOKEINTERFACE = 185;
  /** Allocate an object. */
  public static final int NEW = 187;
  /** Throw the exception on top of stack. */
  public static final int ATHROW = 191;
  /** Check that a reference is of a class. */
  public static final int CHECKCAST = 192;
  /** Widen the local index of the next instruction to two bytes. */
  public static final int WIDE = 196;
}
