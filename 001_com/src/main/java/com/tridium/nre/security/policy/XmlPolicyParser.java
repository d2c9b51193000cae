package com.tridium.nre.security.policy;

import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.security.UnresolvedPermission;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.baja.xml.XElem;

/**
 * Reads the Java permissions that a module manifest requests. The manifest's permissions
 * element holds java-permissions blocks, each for one kind of runtime (type "station",
 * "workbench" or "all", in any case), listing one permission element per Java permission:
 * <pre>
 *   &lt;permissions&gt;
 *     &lt;java-permissions type="station"&gt;
 *       &lt;permission class="java.util.PropertyPermission" name="user.*" actions="read"/&gt;
 *       &lt;permission class="java.lang.RuntimePermission" name="setIO"/&gt;
 *     &lt;/java-permissions&gt;
 *     &lt;niagara-permission-groups type="all"&gt; ... &lt;/niagara-permission-groups&gt;
 *   &lt;/permissions&gt;
 * </pre>
 * The name and actions attributes are optional and passed to the permission class's
 * (name, actions), (name) or no-argument constructor, as in a Java policy file. A class that
 * cannot be loaded here yet is granted as an {@link UnresolvedPermission}, resolved when a
 * permission of that class is checked. The permission groups are read elsewhere.
 */
public final class XmlPolicyParser
{
  private XmlPolicyParser()
  {
  }

////////////////////////////////////////////////////////////////
// Parsing
////////////////////////////////////////////////////////////////

  /**
   * The Java permissions that the given permissions element requests for the given kind of
   * runtime.
   *
   * @param codeSource  canonical code source of the module, named in error messages
   * @param permissions the manifest's permissions element
   * @param policyType  the kind of runtime; blocks for another kind are skipped
   * @throws ParsingException if a block has no type, holds an element other than permission,
   *   or a permission has no class or cannot be built from its attributes
   */
  public static Set<Permission> parse(String codeSource, XElem permissions, NiagaraPolicy.PolicyType policyType)
    throws ParsingException
  {
    Set<Permission> result = new HashSet<>();
    // Only java-permissions children are read; niagara-permission-groups and any other children
    // are ignored here.
    for (XElem block : permissions.elems(JAVA_PERMISSIONS_ELEM))
    {
      // Defaulting to null tells a missing type apart from any given value.
      String type = block.get(TYPE_ATTR, null);
      if (type == null)
      {
        throw new ParsingException("Missing attribute <" + TYPE_ATTR + "> of <" + JAVA_PERMISSIONS_ELEM +
          "> for code source <" + codeSource + ">");
      }
      // Uppercasing with Locale.ENGLISH makes "station" match STATION whatever the default locale;
      // some locales map "i" to another letter.
      type = type.toUpperCase(Locale.ENGLISH);
      // Blocks for another runtime are skipped unread, so malformed content there raises no error.
      if (!type.equals(policyType.name()) && !type.equals(ALL_TYPE))
        continue;

      for (XElem elem : block.elems())
      {
        // Any child other than permission fails the whole parse, not just that entry.
        if (!elem.name().equals(PERMISSION_ELEM))
        {
          throw new ParsingException("Unrecognized element <" + elem.name() + "> in <" + JAVA_PERMISSIONS_ELEM +
            "> for code source <" + codeSource + ">");
        }
        // Duplicates collapse by the permission's equals.
        result.add(toPermission(codeSource, elem));
      }
    }
    return result;
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private static Permission toPermission(String codeSource, XElem elem)
    throws ParsingException
  {
    String className = elem.get(CLASS_ATTR, null);
    if (className == null)
    {
      throw new ParsingException("Missing attribute <" + CLASS_ATTR + "> of <" + PERMISSION_ELEM +
        "> for code source <" + codeSource + ">");
    }
    String name = elem.get(NAME_ATTR, null);
    String actions = elem.get(ACTIONS_ATTR, null);

    Class<?> cls;
    try
    {
      ClassLoader loader = XmlPolicyParser.class.getClassLoader();
      // Passing false loads the class without initializing it, so naming a class in a manifest
      // runs none of its static code. A null loader is replaced by the system class loader.
      cls = Class.forName(className, false, (loader != null) ? loader : ClassLoader.getSystemClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      // Name and actions may be null here, and no certificates are given.
      return new UnresolvedPermission(className, name, actions, null);
    }
    // A loaded class that is not a Permission is an error, not an unresolved grant.
    if (!Permission.class.isAssignableFrom(cls))
    {
      throw new ParsingException("Class <" + className + "> is not a permission, for code source <" +
        codeSource + ">");
    }

    try
    {
      return instantiate(cls.asSubclass(Permission.class), name, actions);
    }
    catch (InvocationTargetException e)
    {
      throw new ParsingException("Invalid permission <" + className + " " + name + " " + actions +
        "> for code source <" + codeSource + ">: " + e.getCause(), e.getCause());
    }
    catch (ReflectiveOperationException e)
    {
      throw new ParsingException("Cannot build permission <" + className + "> for code source <" +
        codeSource + ">: " + e, e);
    }
  }

  /**
   * Build with the no-argument constructor when neither name nor actions is given, with the
   * (name) constructor when no actions are given, else (or failing those) with the
   * (name, actions) constructor.
   */
  private static Permission instantiate(Class<? extends Permission> cls, String name, String actions)
    throws ReflectiveOperationException
  {
    // Example: with neither attribute, the order is (), then (null), then (null, null). With name
    // "x" and no actions, it is ("x"), then ("x", null).
    if (name == null && actions == null)
    {
      try
      {
        return cls.getConstructor().newInstance();
      }
      catch (NoSuchMethodException e)
      {
        // fall through to the constructors that take a name
      }
    }
    if (actions == null)
    {
      try
      {
        return cls.getConstructor(String.class).newInstance(name);
      }
      catch (NoSuchMethodException e)
      {
        // fall through to the (name, actions) constructor
      }
    }
    return cls.getConstructor(String.class, String.class).newInstance(name, actions);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String JAVA_PERMISSIONS_ELEM = "java-permissions";
  private static final String PERMISSION_ELEM = "permission";
  private static final String TYPE_ATTR = "type";
  private static final String CLASS_ATTR = "class";
  private static final String NAME_ATTR = "name";
  private static final String ACTIONS_ATTR = "actions";
  /**
   * This is compared against the type after uppercasing.
   */
  private static final String ALL_TYPE = "ALL";
}
