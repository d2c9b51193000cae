package com.tridium.asm;

import java.util.Arrays;

/**
 * The bytecode of one method body. Instructions are appended with add;
 * raw bytes may be written to, and patched in, the code buffer directly.
 * Positions returned are offsets from the start of the code, the origin
 * of branch and switch offsets. Max stack and max locals are computed from
 * the finished code when the class is compiled.
 */
public class Code
  implements OpCodes
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Start an empty method body for the class asm builds.
   */
  public Code(Assembler asm)
  {
    this.cp = asm.cp;
  }

////////////////////////////////////////////////////////////////
// Instructions
////////////////////////////////////////////////////////////////

  /**
   * Append an instruction without operands and return its position.
   */
  public int add(int opcode)
  {
    // Returned positions are offsets from the code start, the origin of branch offsets.
    return code.u1(opcode);
  }

  /**
   * Append an instruction with one operand and return its position. The
   * operand is written in the width the opcode takes: a local index or
   * a byte value in one byte (a local above 255 gets a wide prefix, an ldc
   * index above 255 becomes ldc_w), a pool index or branch offset in two.
   */
  public int add(int opcode, int operand)
  {
    int pos;
    switch (opcode)
    {
      case BIPUSH:
      case NEWARRAY:
        pos = code.u1(opcode);
        code.u1(operand);
        return pos;
      case LDC:
        // A pool index above 255 does not fit the one-byte operand of ldc, so ldc_w with two bytes
        // is written.
        if (operand > 0xFF) return add(LDC_W, operand);
        pos = code.u1(opcode);
        code.u1(operand);
        return pos;
      case 21: case 22: case 23: case 24: case 25:   // xload
      case 54: case 55: case 56: case 57: case 58:   // xstore
        // Wide form: the wide opcode, then the load or store opcode, then a two-byte index. The
        // position returned is that of wide.
        if (operand > 0xFF)
        {
          pos = code.u1(WIDE);
          code.u1(opcode);
          code.u2(operand);
          return pos;
        }
        pos = code.u1(opcode);
        code.u1(operand);
        return pos;
      case GOTO_W:
        // goto_w takes a four-byte offset; every opcode reaching default takes two bytes.
        pos = code.u1(opcode);
        code.u4(operand);
        return pos;
      default:
        pos = code.u1(opcode);
        code.u2(operand);
        return pos;
    }
  }

  /**
   * Append a switch opcode followed by zero bytes up to the next multiple
   * of four, where its operands must start; return the opcode position.
   */
  public int addPad(int opcode)
  {
    int pos = code.u1(opcode);
    while ((code.count & 3) != 0) code.u1(0);
    return pos;
  }

  /**
   * Append invokeinterface of an interface method ref; count is the number
   * of argument slots including the receiver. Returns its position.
   */
  public int invokeInterface(int iface, int count)
  {
    int pos = code.u1(INVOKEINTERFACE);
    code.u2(iface);
    // The count byte and the trailing zero byte belong to the invokeinterface format, which makes
    // it 5 bytes long.
    code.u1(count);
    code.u1(0);
    return pos;
  }

////////////////////////////////////////////////////////////////
// Class file
////////////////////////////////////////////////////////////////

  /**
   * The Code attribute of a method with descriptor type: max stack from
   * the deepest operand stack on any path, max locals from the parameters
   * and the locals the code touches.
   */
  AttributeInfo toAttribute(String type, boolean isStatic)
  {
    byte[] b = code.bytes;
    int n = code.count;
    // An instance method takes local 0 for the receiver; e.g. an instance "(IJ)V" starts with 4
    // locals.
    int maxLocals = argSlots(type) + (isStatic ? 0 : 1);
    // This pass runs over every byte in order, so it also counts locals in code no branch reaches.
    for (int pc = 0; pc < n; pc += length(b, pc))
      maxLocals = Math.max(maxLocals, localsUsed(b, pc));

    // depth[pc] is the stack depth before the instruction at pc, -1 until reached
    int[] depth = new int[n];
    Arrays.fill(depth, -1);
    int[] work = new int[n + 1];
    int top = 0;
    int maxStack = 0;
    // An empty body throws here, since pc 0 lies outside a zero-length code array. Each pc is
    // pushed only when reach first records it, so work never holds more than n entries.
    reach(depth, 0, 0);
    work[top++] = 0;
    while (top > 0)
    {
      int pc = work[--top];
      int op = b[pc] & 0xFF;
      int len = length(b, pc);
      // Catches a switch table or operand that runs past the bytes written.
      if (pc + len > n) throw new IllegalStateException("Truncated instruction at " + pc);
      int pop, push;
      int next = pc + len;
      switch (op)
      {
        // Field and invoke effects come from the descriptor in the pool, so the table holds 0 for
        // them.
        case GETSTATIC: pop = 0; push = size(cp.refType(s2(b, pc+1))); break;
        case PUTSTATIC: pop = size(cp.refType(s2(b, pc+1))); push = 0; break;
        case GETFIELD:  pop = 1; push = size(cp.refType(s2(b, pc+1))); break;
        case PUTFIELD:  pop = 1 + size(cp.refType(s2(b, pc+1))); push = 0; break;
        case INVOKEVIRTUAL:
        case INVOKESPECIAL:
        case INVOKESTATIC:
        case INVOKEINTERFACE:
          String t = cp.refType(s2(b, pc+1));
          // Every invoke but invokestatic also pops the receiver; e.g. invokevirtual of "(JI)Z"
          // pops 4 and pushes 1.
          pop = argSlots(t) + (op == INVOKESTATIC ? 0 : 1);
          push = size(t.substring(t.indexOf(')') + 1));
          break;
        // multianewarray pops one int per dimension, given in its last operand byte.
        case MULTIANEWARRAY: pop = b[pc+3] & 0xFF; push = 1; break;
        // A wide instruction has the stack effect of the opcode it widens.
        case WIDE: op = b[pc+1] & 0xFF; pop = POP[op]; push = PUSH[op]; break;
        default: pop = POP[op]; push = PUSH[op]; break;
      }
      int d = depth[pc] - pop;
      // Going below zero means some path pops more than it pushed.
      if (d < 0) throw new IllegalStateException("Stack underflow at " + pc);
      d += push;
      maxStack = Math.max(maxStack, d);

      if ((op >= IFEQ && op <= GOTO) || op == IFNULL || op == IFNONNULL)
      {
        // Branch offsets are signed and counted from the opcode position, not from the next
        // instruction.
        if (reach(depth, pc + s2(b, pc+1), d)) work[top++] = pc + s2(b, pc+1);
      }
      else if (op == GOTO_W)
      {
        if (reach(depth, pc + s4(b, pc+1), d)) work[top++] = pc + s4(b, pc+1);
      }
      else if (op == TABLESWITCH || op == LOOKUPSWITCH)
      {
        // Switch operands start at the first multiple of four after the opcode; e.g. pc 5 gives p
        // 8.
        int p = (pc + 4) & ~3;
        // tableswitch has high - low + 1 offsets (low 1, high 3 gives 3); lookupswitch has npairs.
        int targets = op == TABLESWITCH ? s4(b, p+8) - s4(b, p+4) + 1 : s4(b, p+4);
        // jump offsets start 12 bytes in: after default, low and high, or
        // after default, npairs and the first match
        int first = p + 12;
        int step = op == TABLESWITCH ? 4 : 8;
        // The default offset comes first, at p.
        if (reach(depth, pc + s4(b, p), d)) work[top++] = pc + s4(b, p);
        for (int i=0; i<targets; ++i)
        {
          int target = pc + s4(b, first + i*step);
          if (reach(depth, target, d)) work[top++] = target;
        }
      }
      // These never fall through, so the next instruction is reached only by a branch to it.
      if (op == GOTO || op == GOTO_W || op == TABLESWITCH || op == LOOKUPSWITCH ||
          op == ATHROW || (op >= IRETURN && op <= RETURN))
        continue;
      // Falling off the end of the code makes reach throw.
      if (reach(depth, next, d)) work[top++] = next;
    }

    Buffer info = new Buffer();
    info.u2(maxStack);
    info.u2(maxLocals);
    info.u4(n);
    info.append(code);
    // No exception handlers are written, so the analysis above follows only branches and fall
    // through.
    info.u2(0);   // exception_table_length
    info.u2(0);   // attributes_count
    return new AttributeInfo(cp.utf("Code"), info);
  }

  /**
   * Record depth d at pc; true when pc is reached for the first time.
   */
  private static boolean reach(int[] depth, int pc, int d)
  {
    if (pc < 0 || pc >= depth.length) throw new IllegalStateException("Code runs or jumps outside the method: " + pc);
    // The same depth again means pc is already queued; a different depth throws, since each
    // instruction must have one stack depth on every path.
    if (depth[pc] == d) return false;
    if (depth[pc] >= 0) throw new IllegalStateException("Inconsistent stack depth at " + pc);
    depth[pc] = d;
    return true;
  }

  /**
   * Length in bytes of the instruction at pc.
   */
  private static int length(byte[] b, int pc)
  {
    int op = b[pc] & 0xFF;
    if (op == TABLESWITCH)
    {
      int p = (pc + 4) & ~3;
      // e.g. a tableswitch at 5 with low 1 and high 3 is 8 + 12 + 12 - 5 = 27 bytes.
      return p + 12 + 4 * (s4(b, p+8) - s4(b, p+4) + 1) - pc;
    }
    if (op == LOOKUPSWITCH)
    {
      int p = (pc + 4) & ~3;
      // lookupswitch has default and npairs, then 8 bytes per match and offset pair.
      return p + 8 + 8 * s4(b, p+4) - pc;
    }
    // Wide iinc carries a two-byte index and a two-byte constant; other wide forms carry only the
    // index.
    if (op == WIDE) return (b[pc+1] & 0xFF) == IINC ? 6 : 4;
    if (LEN[op] == 0) throw new IllegalStateException("Unsupported opcode " + op + " at " + pc);
    return LEN[op];
  }

  /**
   * Number of locals the instruction at pc needs: its highest local index
   * plus one, or two past it for a long or double; 0 if it uses none.
   */
  private static int localsUsed(byte[] b, int pc)
  {
    int op = b[pc] & 0xFF;
    int index;
    if (op == WIDE)
    {
      op = b[pc+1] & 0xFF;
      index = ((b[pc+2] & 0xFF) << 8) | (b[pc+3] & 0xFF);
    }
    else if ((op >= 21 && op <= 25) || (op >= 54 && op <= 58) || op == IINC)
    {
      // iinc has its one-byte index at the same place as load and store.
      index = b[pc+1] & 0xFF;
    }
    else if (op >= 26 && op <= 45)
    {
      // The xload_n opcodes are five groups of four, one per type; e.g. lload_2 (32) gives index 2
      // and base op 22, so 4 locals.
      index = (op - 26) % 4;
      op = 21 + (op - 26) / 4;
    }
    else if (op >= 59 && op <= 78)
    {
      // Stores follow the same layout from 59; e.g. astore_3 (78) gives index 3 and base op 58, so
      // 4 locals.
      index = (op - 59) % 4;
      op = 54 + (op - 59) / 4;
    }
    else return 0;
    // lload, dload, lstore, dstore take two locals
    return index + (op == 22 || op == 24 || op == 55 || op == 57 ? 2 : 1);
  }

  /**
   * Argument slots of a method descriptor; long and double take two.
   */
  private static int argSlots(String type)
  {
    int n = 0;
    int i = 1;
    while (type.charAt(i) != ')')
    {
      // An array counts as one slot whatever its element type, since its first character is '['.
      n += size(type.substring(i, i+1));
      while (type.charAt(i) == '[') ++i;
      // Skips a class name to its ';' so its letters are not read as types; e.g.
      // "(I[DLjava/lang/String;J)V" gives 1 + 1 + 1 + 2 = 5.
      if (type.charAt(i) == 'L') i = type.indexOf(';', i);
      ++i;
    }
    return n;
  }

  /**
   * Stack slots of a value of field descriptor type.
   */
  private static int size(String type)
  {
    char c = type.charAt(0);
    return c == 'V' ? 0 : (c == 'J' || c == 'D') ? 2 : 1;
  }

  private static int s2(byte[] b, int i)
  {
    // The short cast sign-extends, so FF FD reads as -3, a backward branch.
    return (short)(((b[i] & 0xFF) << 8) | (b[i+1] & 0xFF));
  }

  private static int s4(byte[] b, int i)
  {
    return ((b[i] & 0xFF) << 24) | ((b[i+1] & 0xFF) << 16) | ((b[i+2] & 0xFF) << 8) | (b[i+3] & 0xFF);
  }

////////////////////////////////////////////////////////////////
// Instruction table
////////////////////////////////////////////////////////////////

  /**
   * Give opcodes from..to a length and the slots they pop and push.
   */
  private static void set(int from, int to, int len, int pop, int push)
  {
    for (int op=from; op<=to; ++op)
    {
      // Pop and push count slots, so a long or double counts twice.
      LEN[op] = len;
      POP[op] = pop;
      PUSH[op] = push;
    }
  }

  // opcodes the instruction table and the analysis name
  private static final int BIPUSH = 16, IINC = 132, IFEQ = 153, GOTO = 167, LOOKUPSWITCH = 171,
    GETSTATIC = 178, PUTSTATIC = 179, NEWARRAY = 188, MULTIANEWARRAY = 197, IFNULL = 198,
    IFNONNULL = 199, GOTO_W = 200;

  // Length 0 marks opcodes not supported: jsr, ret, invokedynamic and the
  // undefined ones. Switches and wide have their length computed.
  private static final int[] LEN  = new int[256];
  private static final int[] POP  = new int[256];
  private static final int[] PUSH = new int[256];
  static
  {
    set(0, 0, 1, 0, 0);                                             // nop
    set(1, 8, 1, 0, 1);                                             // aconst_null, iconst
    set(9, 10, 1, 0, 2);   set(11, 13, 1, 0, 1);  set(14, 15, 1, 0, 2);   // l, f, dconst
    set(16, 16, 2, 0, 1);  set(17, 17, 3, 0, 1);                    // bipush, sipush
    set(18, 18, 2, 0, 1);  set(19, 19, 3, 0, 1);  set(20, 20, 3, 0, 2);   // ldc, ldc_w, ldc2_w
    set(21, 21, 2, 0, 1);  set(22, 22, 2, 0, 2);  set(23, 23, 2, 0, 1);   // i, l, fload
    set(24, 24, 2, 0, 2);  set(25, 25, 2, 0, 1);                    // d, aload
    set(26, 29, 1, 0, 1);  set(30, 33, 1, 0, 2);  set(34, 37, 1, 0, 1);   // i, l, fload_n
    set(38, 41, 1, 0, 2);  set(42, 45, 1, 0, 1);                    // d, aload_n
    set(46, 46, 1, 2, 1);  set(47, 47, 1, 2, 2);  set(48, 48, 1, 2, 1);   // i, l, faload
    set(49, 49, 1, 2, 2);  set(50, 53, 1, 2, 1);                    // d, a, b, c, saload
    set(54, 54, 2, 1, 0);  set(55, 55, 2, 2, 0);  set(56, 56, 2, 1, 0);   // i, l, fstore
    set(57, 57, 2, 2, 0);  set(58, 58, 2, 1, 0);                    // d, astore
    set(59, 62, 1, 1, 0);  set(63, 66, 1, 2, 0);  set(67, 70, 1, 1, 0);   // i, l, fstore_n
    set(71, 74, 1, 2, 0);  set(75, 78, 1, 1, 0);                    // d, astore_n
    set(79, 79, 1, 3, 0);  set(80, 80, 1, 4, 0);  set(81, 81, 1, 3, 0);   // i, l, fastore
    set(82, 82, 1, 4, 0);  set(83, 86, 1, 3, 0);                    // d, a, b, c, sastore
    set(87, 87, 1, 1, 0);  set(88, 88, 1, 2, 0);                    // pop, pop2
    set(89, 89, 1, 1, 2);  set(90, 90, 1, 2, 3);  set(91, 91, 1, 3, 4);   // dup, dup_x1, dup_x2
    set(92, 92, 1, 2, 4);  set(93, 93, 1, 3, 5);  set(94, 94, 1, 4, 6);   // dup2, dup2_x1, dup2_x2
    set(95, 95, 1, 2, 2);                                           // swap
    // Even offsets are the int and float forms (pop 2, push 1), odd ones long and double (pop 4,
    // push 2).
    for (int op=96; op<=115; ++op)                                  // add, sub, mul, div, rem
      set(op, op, 1, (op - 96) % 2 == 0 ? 2 : 4, (op - 96) % 2 == 0 ? 1 : 2);   // i, f : l, d
    set(116, 116, 1, 1, 1);  set(117, 117, 1, 2, 2);                // ineg, lneg
    set(118, 118, 1, 1, 1);  set(119, 119, 1, 2, 2);                // fneg, dneg
    // Long shifts pop a two-slot value and an int count, so 3.
    for (int op=120; op<=125; op+=2)                                // shl, shr, ushr
    {
      set(op, op, 1, 2, 1);
      set(op + 1, op + 1, 1, 3, 2);
    }
    for (int op=126; op<=131; op+=2)                                // and, or, xor
    {
      set(op, op, 1, 2, 1);
      set(op + 1, op + 1, 1, 4, 2);
    }
    set(132, 132, 3, 0, 0);                                         // iinc
    set(133, 133, 1, 1, 2);  set(134, 134, 1, 1, 1);  set(135, 135, 1, 1, 2);   // i2l, i2f, i2d
    set(136, 136, 1, 2, 1);  set(137, 137, 1, 2, 1);  set(138, 138, 1, 2, 2);   // l2i, l2f, l2d
    set(139, 139, 1, 1, 1);  set(140, 140, 1, 1, 2);  set(141, 141, 1, 1, 2);   // f2i, f2l, f2d
    set(142, 142, 1, 2, 1);  set(143, 143, 1, 2, 2);  set(144, 144, 1, 2, 1);   // d2i, d2l, d2f
    set(145, 147, 1, 1, 1);                                         // i2b, i2c, i2s
    set(148, 148, 1, 4, 1);  set(149, 150, 1, 2, 1);  set(151, 152, 1, 4, 1);   // l, f, dcmp
    set(153, 158, 3, 1, 0);  set(159, 166, 3, 2, 0);  set(167, 167, 3, 0, 0);   // if, if_cmp, goto
    set(170, 171, 0, 1, 0);                                         // tableswitch, lookupswitch
    set(172, 172, 1, 1, 0);  set(173, 173, 1, 2, 0);  set(174, 174, 1, 1, 0);   // i, l, freturn
    set(175, 175, 1, 2, 0);  set(176, 176, 1, 1, 0);  set(177, 177, 1, 0, 0);   // d, a, return
    set(178, 184, 3, 0, 0);  set(185, 185, 5, 0, 0);                // fields, invokes: from the pool
    set(187, 187, 3, 0, 1);  set(188, 188, 2, 1, 1);  set(189, 189, 3, 1, 1);   // new, newarray, anewarray
    set(190, 190, 1, 1, 1);  set(191, 191, 1, 1, 0);                // arraylength, athrow
    set(192, 193, 3, 1, 1);  set(194, 195, 1, 1, 0);                // checkcast, instanceof, monitors
    set(196, 196, 0, 0, 0);  set(197, 197, 4, 0, 1);                // wide, multianewarray
    set(198, 199, 3, 1, 0);  set(200, 200, 5, 0, 0);                // ifnull, ifnonnull, goto_w
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * Constant pool of the class the method belongs to.
   */
  public final ConstantPool cp;

  /**
   * The bytecode written so far.
   */
  public final Buffer code = new Buffer();
}
