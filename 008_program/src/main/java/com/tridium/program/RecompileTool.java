package com.tridium.program;

import com.tridium.sys.Nre;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.BBlob;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * RecompileTool compiles the code of each program in a station's bog file
 * and writes the file back:
 * <pre>
 *   nre program:com.tridium.program.RecompileTool &lt;bog file&gt;
 * </pre>
 * The source of a program's code is the body of its class: the tool puts
 * it in a class of a new unique name that extends ProgramBase, after the
 * imports of javax.baja.sys, javax.baja.status and javax.baja.util and
 * the code's own imports (names, separated by semicolons or lines), and
 * compiles it against the modules and lib jars of the runtime home. The
 * program then gets a new code: that class name, its class file and
 * inner class files, the modules that they use, and the source's checksum.
 */
public class RecompileTool
{
  private RecompileTool() {}

  ////////////////////////////////////////////////////////////////
  // Main
  ////////////////////////////////////////////////////////////////

  /**
   * Compile each program of the bog file named by the first argument, and
   * write the file back.
   */
  public static void main(String[] args)
    throws Exception
  {
    // The tool takes exactly one argument. Any other count prints the usage and changes nothing.
    if (args.length != 1)
    {
      System.out.println("usage: nre program:com.tridium.program.RecompileTool <bog file>");
      return;
    }

    File file = new File(args[0]);
    ValueDocDecoder decoder = new ValueDocDecoder(file);
    // The registry's resolver lets the decoder find the types named in the bog file.
    decoder.setTypeResolver(Nre.getRegistryManager().typeResolver);
    BComponent root = (BComponent)decoder.decodeDocument();
    // A program that fails to compile throws here, before the encoder opens the file, so the file
    // is left unchanged.
    int count = recompile(root);
    // The encoder writes over the same file it was read from.
    try (ValueDocEncoder encoder = new ValueDocEncoder(file))
    {
      encoder.encodeDocument(root);
    }
    System.out.println("Recompiled " + count + " programs: " + file);
  }

  /**
   * Compile each program in the tree of the component.
   *
   * @return the number of programs compiled
   */
  public static int recompile(BComponent root)
    throws Exception
  {
    int count = 0;
    // The root itself counts, and the children of a program are searched as well.
    if (root instanceof BProgram)
    {
      compile((BProgram)root);
      ++count;
    }
    for (BComponent kid : root.getChildComponents())
      count += recompile(kid);
    return count;
  }

  /**
   * Compile the source of the program's code, and set the program a new
   * code that holds the compiled class.
   *
   * @throws IllegalStateException with the compiler's messages if the
   *   source does not compile
   */
  public static void compile(BProgram program)
    throws Exception
  {
    // This works on a copy. The program gets the new code only at the end, so a failure leaves the
    // old code in place.
    BProgramCode code = (BProgramCode)program.getCode().newCopy();
    String className = BCode.generateClassName();

    StringBuilder s = new StringBuilder();
    for (String name : IMPORTS.split(";"))
      s.append("import ").append(name).append(";\n");
    // Imports may be separated by semicolons or line breaks, with or without a leading "import".
    // For example, "import java.util.List;\njava.io.*" gives two imports. Empty pieces are
    // dropped.
    for (String name : code.getUserDefinedImports().split("[;\\r\\n]+"))
    {
      name = name.trim().replaceFirst("^import\\s+", "");
      if (name.length() > 0) s.append("import ").append(name).append(";\n");
    }
    s.append("public class ").append(className).append(" extends ").append(ProgramBase.class.getName()).append("\n{\n");
    int header = (int)s.chars().filter(ch -> ch == '\n').count();
    // The closing brace goes on its own line so that a trailing // comment in the source cannot
    // swallow it.
    s.append(code.getSource()).append("\n}\n");

    // A compile failure throws here, before the copy is changed.
    Map<String, byte[]> classes = compile(className, s.toString(), header);

    CRC32 crc = new CRC32();
    // The checksum covers only the source, as UTF-8 bytes, not the imports.
    crc.update(code.getSource().getBytes("UTF-8"));
    code.clearInnerClassFiles();
    code.setClassName(className);
    // Removing the main class leaves the nested classes in the map, along with any other class the
    // source declares.
    code.setClassFile(BBlob.make(classes.remove(className)));
    code.setSignature(BBlob.DEFAULT);
    // The cast keeps the low 32 bits, so values at or above 2^31 become negative. For example,
    // 0xFFFFFFFF becomes -1.
    code.setChecksum((int)crc.getValue());
    // This set drops duplicates and keeps the order in which modules are first found.
    Set<String> parts = new LinkedHashSet<>();
    addModuleParts(code.getClassFile().copyBytes(), parts);
    for (Map.Entry<String, byte[]> inner : classes.entrySet())
    {
      code.addInnerClassFile(inner.getKey(), BBlob.make(inner.getValue()));
      addModuleParts(inner.getValue(), parts);
    }
    // Dependencies are joined by semicolons, for example "a;b". With no module hits the result is
    // an empty string.
    code.setDependencies(String.join(";", parts));
    program.setCode(code);
  }

  ////////////////////////////////////////////////////////////////
  // Compile
  ////////////////////////////////////////////////////////////////

  /**
   * Compile the source of the named class in memory. A message names its
   * line within the program's source, which follows the first header lines.
   *
   * @return the class files by class name
   */
  private static Map<String, byte[]> compile(String className, String source, int header)
    throws IOException
  {
    // This is null when the runtime has no compiler.
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    if (javac == null) throw new IllegalStateException("No Java compiler: the runtime is not a JDK");

    DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
    Map<String, ByteArrayOutputStream> out = new HashMap<>();
    StandardJavaFileManager std = javac.getStandardFileManager(diagnostics, null, null);
    // Class output is kept in memory, and nothing is written to disk.
    JavaFileManager files = new ForwardingJavaFileManager<JavaFileManager>(std)
    {
      @Override
      public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind, FileObject sibling)
      {
        // The URI only names the object. The bytes are keyed by binary name, such as "Name$1".
        return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind)
        {
          @Override
          public OutputStream openOutputStream()
          {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A second output with the same name replaces the first.
            out.put(name, bytes);
            return bytes;
          }
        };
      }
    };
    JavaFileObject unit = new SimpleJavaFileObject(URI.create("string:///" + className + ".java"), JavaFileObject.Kind.SOURCE)
    {
      @Override
      public CharSequence getCharContent(boolean ignoreEncodingErrors)
      {
        return source;
      }
    };

    List<String> options = new ArrayList<>();
    // Annotation processing is turned off.
    options.add("-proc:none");
    options.add("-classpath");
    // Every jar in modules and lib goes on the class path. With no jars, the class path is empty.
    options.add(String.join(File.pathSeparator, jars()));
    boolean ok;
    try
    {
      ok = javac.getTask(null, files, diagnostics, options, null, List.of(unit)).call();
    }
    finally
    {
      // The file manager is closed even if the compiler throws.
      files.close();
    }
    if (!ok)
    {
      StringBuilder msg = new StringBuilder("Cannot compile program:");
      for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics())
      {
        // Diagnostics with no position have line -1, so the result is below 1 and they are
        // reported as "in the imports", the same as lines of the header.
        long line = d.getLineNumber() - header;
        msg.append("\n  ").append(d.getKind()).append(line > 0 ? " line " + line : " in the imports").append(": ").append(d.getMessage(null));
      }
      throw new IllegalStateException(msg.toString());
    }

    Map<String, byte[]> classes = new HashMap<>();
    for (Map.Entry<String, ByteArrayOutputStream> e : out.entrySet())
      classes.put(e.getKey(), e.getValue().toByteArray());
    return classes;
  }

  /**
   * The jars of the runtime home's modules and lib folders.
   */
  private static List<String> jars()
  {
    List<String> jars = new ArrayList<>();
    for (String dir : new String[] { "modules", "lib" })
    {
      // listFiles gives null when the folder is missing or unreadable; that folder is skipped.
      File[] list = new File(Sys.getNiagaraHome(), dir).listFiles((d, n) -> n.endsWith(".jar"));
      if (list == null) continue;
      for (File jar : list) jars.add(jar.getPath());
    }
    return jars;
  }

  ////////////////////////////////////////////////////////////////
  // Dependencies
  ////////////////////////////////////////////////////////////////

  /**
   * Add the module parts (jar names of the runtime home's modules folder)
   * that hold a class that the class file names.
   */
  private static void addModuleParts(byte[] classFile, Set<String> parts)
    throws IOException
  {
    Set<String> names = classNames(classFile);
    // Only the modules folder is searched. Jars in lib never become dependencies.
    File[] modules = new File(Sys.getNiagaraHome(), "modules").listFiles((d, n) -> n.endsWith(".jar"));
    if (modules == null) return;
    for (File module : modules)
    {
      // The jar is opened without verifying its signatures.
      try (JarFile jar = new JarFile(module, false))
      {
        for (String name : names)
        {
          // Internal names map straight to entry names, for example "a/b/C" to "a/b/C.class".
          if (jar.getEntry(name + ".class") != null)
          {
            // This removes ".jar", four characters, so "name.jar" gives "name".
            parts.add(module.getName().substring(0, module.getName().length() - 4));
            // One class found is enough to record the module.
            break;
          }
        }
      }
    }
  }

  /**
   * The internal names of the classes that a class file names: its class
   * constants, and the class types in its descriptors.
   */
  private static Set<String> classNames(byte[] classFile)
    throws IOException
  {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(classFile));
    in.skipBytes(8);  // magic, minor and major version
    // The count is one more than the number of entries. Index 0 is unused, which is why the loop
    // starts at 1.
    int count = in.readUnsignedShort();
    String[] utf8 = new String[count];
    List<Integer> classIndexes = new ArrayList<>();
    for (int i = 1; i < count; ++i)
    {
      int tag = in.readUnsignedByte();
      switch (tag)
      {
        // readUTF reads a two-byte length followed by modified UTF-8, which is the layout of this
        // entry.
        case 1: utf8[i] = in.readUTF(); break;
        // Only the index is kept, because it may point to a UTF-8 entry not read yet. It is
        // resolved after the loop.
        case 7: classIndexes.add(in.readUnsignedShort()); break;
        // Entry kinds that are not needed are skipped by their fixed size in bytes.
        case 8: case 16: case 19: case 20: in.skipBytes(2); break;
        case 15: in.skipBytes(3); break;
        case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: in.skipBytes(4); break;
        // These entries take two pool slots, so the slot after them is skipped.
        case 5: case 6: in.skipBytes(8); ++i; break;
        // After an unknown tag the size of the rest of the pool is unknown, so parsing stops.
        default: throw new IOException("Bad constant pool tag " + tag);
      }
    }

    Set<String> names = new LinkedHashSet<>();
    for (int index : classIndexes)
      names.add(utf8[index].replaceFirst("^\\[+L?", "").replaceFirst(";$", ""));
    // Every UTF-8 constant is scanned, so string literals shaped like descriptors add names too.
    for (String s : utf8)
    {
      if (s == null) continue;
      Matcher m = DESCRIPTOR_CLASS.matcher(s);
      while (m.find()) names.add(m.group(1));
    }
    return names;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final String IMPORTS = "javax.baja.sys.*;javax.baja.status.*;javax.baja.util.*";
  /**
   * This captures the internal name between "L" and ";". For example, "(Ljava/util/List;I)V"
   * yields "java/util/List".
   */
  private static final Pattern DESCRIPTOR_CLASS = Pattern.compile("L([\\w/$]+);");
}
