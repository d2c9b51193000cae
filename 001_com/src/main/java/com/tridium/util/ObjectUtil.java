package com.tridium.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.baja.file.BSubSpaceFile;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.registry.TypeInfo;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BISpaceNode;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BTypeSpec;
import javax.baja.util.BUnrestrictedFolder;

public class ObjectUtil
{

  /**
   * Returns baseName unchanged if the container lacks it. Otherwise it bumps any trailing number,
   * or appends a counter starting at 1, until the name is free. For example "Ramp5" gives "Ramp6",
   * "Ramp" gives "Ramp1", and "Ramp09" gives "Ramp010".
   */
  public static String generateUniqueName(String baseName, NameContainer container)
  {
    if (!container.contains(baseName))
    {
      return baseName;
    }

    // Stays -1 when the name has no trailing digits. Otherwise it ends at the first character of
    // the trailing digit run.
    int digitStartIndex = -1;

    // Try to find a number at the end of the name in order to get the prefix that
    // is shared by all from the original name except for the number at the end
    for (int i = baseName.length() - 1; i >= 0; i--)
    {
      if (Character.isDigit(baseName.charAt(i)))
      {
        digitStartIndex = i;
      }
      else
      {
        break;
      }
    }

    String prefix = baseName;
    int counter = 1;

    // A trailing number after a non-digit prefix: the prefix keeps everything before the digits,
    // and counting resumes at the old number plus one.
    if (digitStartIndex > 0)
    {
      prefix = baseName.substring(0, digitStartIndex);
      // Integer.parseInt throws NumberFormatException when the trailing digits exceed int range,
      // for example a name ending in ten nines.
      counter = Integer.parseInt(baseName.substring(digitStartIndex)) + 1;

      // This will keep track of whether there was a leading 0 in the
      // original name. If the new numerical character appears at same place in the
      // string, then it will be appended to the end of the prefix. This should
      // keep the numerical ordering of the items in something like a wiresheet
      // having a shared prefix.
      for (int i = digitStartIndex; i < baseName.length() - 1; i++)
      {
        if (baseName.charAt(i) == '0')
        {
          prefix = prefix + '0';
        }
        else
        {
          break;
        }
      }
    }
    else if (digitStartIndex == 0)
    {
      prefix = "";
      counter = Integer.parseInt(baseName) + 1;

      // This will keep track of whether there was a leading 0 in the
      // original name. If the new numerical character appears at same place in the
      // string, then it will be appended to the end of the prefix. This should
      // keep the numerical ordering of the items in something like a wiresheet
      // having a shared prefix.
      for (int i = digitStartIndex; i < baseName.length() - 1; i++)
      {
        if (baseName.charAt(i) == '0')
        {
          prefix = prefix + '0';
        }
        else
        {
          break;
        }
      }
    }

    /*
     * loop until we hit a name that is not in use (should typically only take one or two iterations
     * at most) or if we go over 100000 iterations, this may indicate that the NameContainer
     * implementation is not functioning properly.
     */
    final int counterStart = counter;
    // The candidate name is always prefix followed by the counter, with no zero padding added. So
    // "a09" continues as "a010", not "a10".
    while (true)
    {
      // it should not take this many operations to find a unique name
      // so throw an exception
      if (counter - counterStart > 100000)
      {
        throw new IllegalStateException("NameContainer not functioning");
      }

      String name = prefix + counter;
      if (!container.contains(name))
      {
        return name;
      }

      counter++;
    }

  }

  /**
   * This method accepts an escaped slot name (i.e. a name used in a slot path in an ORD) and then
   * performs a similar functionality to generateUniqueName(). The only differences are 1) the
   * return value is escaped and 2) the NameContainer should use an escaped name. If the given slot
   * name (after un-escaping) does not end with a digit, then it will return the escaped version of
   * the input name. If the slot name does end with a digit, then the name should be unescaped in
   * order to find the numbers and then it appends a digit and then escapes that name before
   * returing.
   * <p>
   * This method should be used rather than generateUniqueName() to more easily return a truly
   * unique slot name. generateUniqueName() may fail if a name has something like the '|' character
   * in it. This method, however, should account for those possible escaped characters.
   */
  @SuppressWarnings("deprecation")
  public static String generateUniqueSlotName(String baseName, NameContainer container)
  {
    if (!container.contains(baseName))
    {
      return baseName;
    }

    // Digits are searched in the unescaped form, so an escape sequence ending in hex digits is not
    // mistaken for a numeric suffix.
    baseName = SlotPath.unescape(baseName);

    int digitStartIndex = -1;

    // Try to find a number at the end of the name in order to get the prefix that
    // is shared by all from the original name except for the number at the end
    for (int i = baseName.length() - 1; i >= 0; i--)
    {
      if (Character.isDigit(baseName.charAt(i)))
      {
        digitStartIndex = i;
      }
      else
      {
        break;
      }
    }

    String prefix = baseName;
    int counter = 1;

    if (digitStartIndex > 0)
    {
      prefix = baseName.substring(0, digitStartIndex);
      counter = Integer.parseInt(baseName.substring(digitStartIndex)) + 1;

      // This will keep track of whether there was a leading 0 in the
      // original name. If the new numerical character appears at same place in the
      // string, then it will be appended to the end of the prefix. This should
      // keep the numerical ordering of the items in something like a wiresheet
      // having a shared prefix.
      for (int i = digitStartIndex; i < baseName.length() - 1; i++)
      {
        if (baseName.charAt(i) == '0')
        {
          prefix = prefix + '0';
        }
        else
        {
          break;
        }
      }
    }
    else if (digitStartIndex == 0)
    {
      prefix = "";
      counter = Integer.parseInt(baseName) + 1;

      // This will keep track of whether there was a leading 0 in the
      // original name. If the new numerical character appears at same place in the
      // string, then it will be appended to the end of the prefix. This should
      // keep the numerical ordering of the items in something like a wiresheet
      // having a shared prefix.
      for (int i = digitStartIndex; i < baseName.length() - 1; i++)
      {
        if (baseName.charAt(i) == '0')
        {
          prefix = prefix + '0';
        }
        else
        {
          break;
        }
      }
    }


    /*
     * loop until we hit a name that is not in use (should typically only take one or two iterations
     * at most) or if we go over 100000 iterations, this may indicate that the NameContainer
     * implementation is not functioning properly.
     */
    final int counterStart = counter;
    while (true)
    {
      // it should not take this many operations to find a unique name
      // so throw an exception
      if (counter - counterStart > 100000)
      {
        throw new IllegalStateException("NameContainer not functioning");
      }

      // Only the candidate is escaped again; the prefix built from the unescaped name is never
      // stored escaped.
      String name = SlotPath.escape(prefix + counter);
      if (!container.contains(name))
      {
        return name;
      }

      counter++;
    }

  }

  ///////////////////////////////////////////////////////////////////////////////////////
  //
  //  Interface NameContainer
  //
  //  Represents a container of names that can be used by a method like
  //  generateUniqueName() to add a digit to the end of a name that is already
  //  in the container.
  //
  ///////////////////////////////////////////////////////////////////////////////////////

  public interface NameContainer
  {
    boolean contains(String name);
  }

  /**
   * Removes a trailing run of digits and '$' characters, for example "Point12" becomes "Point". A
   * name made only of such characters is returned unchanged. An empty name throws
   * StringIndexOutOfBoundsException at charAt.
   */
  public static String stripDigitsFromEnd(String name)
  {
    int i = name.length() - 1;
    boolean digitFound = false;

    while (Character.isDigit(name.charAt(i)) || name.charAt(i) == '$')
    {
      if (i == 0)
      {
        return name;
      }
      i--;
      digitFound = true;
    }

    if (!digitFound)
    {
      return name;
    }

    return name.substring(0, i + 1);
  }

  public static BOrd getGuideHelpOrd(TypeInfo ti)
  {
    String moduleName = ti.getModuleName();
    String lexBase = ti.getLexicon(null).get("help.guide.base");
    StringBuffer sb = new StringBuffer();
    if (lexBase == null || lexBase.length() == 0)
    {
      sb.append("local:|module://").append(moduleName).append("/doc/");
    }
    else if (lexBase.startsWith("module:"))
    {
      sb.append("local:|").append(lexBase);
    }
    else
    {
      sb.append(lexBase);
    }

    // append the trailing / if not already present.
    if (sb.charAt(sb.length() - 1) != '/')
    {
      sb.append('/');
    }

    sb.append(moduleName).append('-').append(ti.getTypeName()).append(".html");

    return BOrd.make(sb.toString());
  }

  public static BOrd getGuideHelpOrd(BObject obj)
  {
    return getGuideHelpOrd(obj.getType().getTypeInfo());
  }

  /**
   * Returns null for objects that are not nav nodes, or whose nav path cannot be built.
   */
  public static BOrd toSpyRelative(BObject obj)
  {
    if (obj instanceof BINavNode)
    {
      String path = toNavPath((BINavNode)obj, BNavRoot.INSTANCE);
      if (path != null) return BOrd.make("spy:/nav" + path);
    }
    return null;
  }

  public static BOrd toSpyLocal(BObject obj)
  {
    if (obj instanceof BINavNode)
    {
      String path = toNavPath((BINavNode)obj, BNavRoot.INSTANCE);
      if (path != null) return BOrd.make("local:|spy:/nav" + path);
    }
    return null;
  }

  /**
   * The path is prefixed with the session's own nav ord so the spy page is resolved on the remote
   * host.
   */
  public static BOrd toSpyRemote(BObject obj)
  {
    if (obj instanceof BISpaceNode)
    {
      BISpaceNode sn = (BISpaceNode)obj;
      BISession session = sn.getSession();
      if (session != null)
      {
        String path = toNavPath(sn, session);
        if (path != null) return BOrd.make(session.getNavOrd() + "|spy:/nav/localhost" + path);
      }
    }
    return null;
  }

  /**
   * Walks up from obj to root, collecting nav names, then emits them root-first as "/a/b/c" with
   * each name slot-escaped. Component spaces, bog files and children of virtual spaces are
   * skipped. Returns null if any kept node has a null nav name. If root is never reached, the walk
   * stops at the top of the tree.
   */
  static String toNavPath(BINavNode obj, Object root)
  {
    List<String> names = new ArrayList<>();

    TypeInfo bogFileType = Sys.getRegistry().getType("file:BogFile");
    TypeInfo virtualSpaceType = Sys.getRegistry().getType("baja:VirtualComponentSpace");
    TypeInfo foxVirtualSpaceType = Sys.getRegistry().getType("fox:FoxVirtualSpace");

    BINavNode node = obj;
    while (node != null && node != root)
    {
      BINavNode parent = node.getNavParent();

      if (!(node instanceof BComponentSpace) &&
        !node.getType().is(bogFileType) &&
        (parent == null || (!parent.getType().is(virtualSpaceType) && !parent.getType().is(foxVirtualSpaceType))))
      {
        String str = node.getNavName();
        // A null name means the node cannot be addressed, so no partial path is returned.
        if (str == null) return null;
        // Empty names are dropped so the path gets no "//" segment.
        if (str.length() > 0) names.add(str);
      }
      else
      {
        node = node.getNavParent();
        continue;
      }

      node = parent;
    }


    StringBuffer s = new StringBuffer();
    // Names were collected leaf-first, so they are appended in reverse.
    for (int i = names.size() - 1; i >= 0; --i)
    {
      String nm = names.get(i);
      s.append('/').append(SlotPath.escape(nm));
    }
    return s.toString();
  }

  /**
   * Dumps a simple, structural representation of the
   * specified component tree to standard output.
   */
  public static void dump(BComplex complex)
  {
    // The writer wraps System.out and is flushed but not closed, so standard output stays open.
    PrintWriter tmp = new PrintWriter(System.out);
    dump(tmp, complex);
    tmp.flush();
  }

  public static void dump(PrintWriter out, BComplex complex)
  {
    dump(null, out, complex, false);
  }

  /**
   * Dumps a simple, structural representation of the components
   * in the specified component tree to standard output.
   */
  public static void dumpComponents(BComplex complex)
  {
    PrintWriter tmp = new PrintWriter(System.out);
    dumpComponents(tmp, complex);
    tmp.flush();
  }

  public static void dumpComponents(PrintWriter out, BComplex complex)
  {
    dump(null, out, complex, true);
  }

  /**
   * Prints one line per complex with its name, type and, for components, its handle. Children are
   * indented two spaces per level. Simple values print as "name: value" unless componentsOnly is
   * set.
   */
  private static void dump(String indent,
    PrintWriter out,
    BComplex c,
    boolean componentsOnly)
  {
    if (indent == null) indent = "";
    out.print(indent);
    out.print(c.getName());
    out.print(" [" + c.getType() + "] ");
    if (c.isComponent())
      out.print(" h=" + c.asComponent().getHandle());
    out.println();

    String indent2 = indent + "  ";

    SlotCursor<Property> props = c.getProperties();
    while (props.next())
    {
      BValue value = props.get();
      if (componentsOnly && ((value instanceof BComponent) == false)) continue;

      if (value instanceof BComplex)
        dump(indent2, out, (BComplex)value, componentsOnly);
      else
      {
        out.print(indent2);
        out.print(props.property().getName());
        out.print(": ");
        out.println(props.get());
      }
    }
  }

  /**
   * Tack on the given dependencies to the existing module dependencies
   * facet.
   */
  public static BFacets appendModuleDependencyFacets(BFacets facets, Stream<String> requiredModuleDependencies)
  {
    final HashSet<String> modulePathSet = new HashSet<>();
    getModuleDependenciesFromFacets(facets).forEach(m -> modulePathSet.add(m));
    requiredModuleDependencies.forEach(m -> modulePathSet.add(m));
    final StringBuilder sb = new StringBuilder();
    modulePathSet.forEach((Consumer<String>) mp -> {
      if (sb.length() == 0) sb.append(mp);
      else sb.append(';').append(mp);
    });
    facets = BFacets.makeRemove(facets, MODULE_DEPENDENCY_FACET_KEY);
    if (sb.length() > 0)
    {
      facets = BFacets.make(
        facets,
        MODULE_DEPENDENCY_FACET_KEY,
        BString.make(sb.toString()));
    }
    return facets;
  }

  /**
   * Returns an empty stream when the facet is missing or empty. Otherwise it splits on ';'.
   */
  public static Stream<String> getModuleDependenciesFromFacets(BFacets facets)
  {
    final String result = facets.gets(MODULE_DEPENDENCY_FACET_KEY, null);
    if (result == null || result.isEmpty()) return Stream.empty();
    return Arrays.stream(result.split(";"));
  }

  public static final String MODULE_DEPENDENCY_FACET_KEY = "stationModuleDependencies";

  /**
   * If we are in the Station and it is running and we are adding a
   * BIRestrictedComponent to a loaded component space, then check to see if it is
   * kosher to do so.
   */
  public static final void checkForLegalChild(BComponent parent, BValue value, Context cx)
  {
    if (!value.getType().is(BIRestrictedComponent.TYPE)) return;

    BComponentSpace space = parent.getComponentSpace();
    if ((space == null) || (space.isProxyComponentSpace())) return;

    // -- Make sure that we are in the same station as the parent component space.
    BStation station = getStation(space);
    if (station == null) return;

    // -- Add the BIRestrictedComponent only if the component space is spinning.
    if ((Sys.getStation() != station || !Sys.isStationStarted()) && !isLoadedBogSpace(space)) return;

    ((BIRestrictedComponent)value).checkParentForRestrictedComponent(parent, cx);
  }

  /**
   * Return the BStation instance that is the root component in
   * this BComponentSpace or null if none exists.
   */
  public static final BStation getStation(BComponentSpace space)
  {
    BComponent root = space.getRootComponent();
    if (root == null)
      return null;
    else if (root.getType().is(BStation.TYPE))
    {
      return (BStation)root;
    }
    else if (root.getType().equals(BUnrestrictedFolder.TYPE) && root.getPropertyCount() == 1)
    {
      BComponent[] kids = root.getChildComponents();
      if ((kids.length == 1) && (kids[0].getType().is(BStation.TYPE)))
      {
        return (BStation)kids[0];
      }
    }
    return null;
  }

  private static final boolean isLoadedBogSpace(BComponentSpace space)
  {
    // The type is looked up lazily once. Unsynchronized races only repeat the same lookup.
    if (bogSpaceTypeInfo == null)
    {
      // Without a module that defines file:BogSpace, no space is one.
      try { bogSpaceTypeInfo = BTypeSpec.make("file", "BogSpace").getTypeInfo(); }
      catch (TypeNotFoundException e) { return false; }
    }
    // The nav parent of a bog space is assumed to be a BSubSpaceFile; the cast fails otherwise.
    return space.getType().is(bogSpaceTypeInfo) && ((BSubSpaceFile)space.getNavParent()).getSubSpace() != null;
  }

  private static TypeInfo bogSpaceTypeInfo = null;
}
