/*
 * Tests XmlPolicyParser.parse on permission trees built in memory. The block and permission
 * helpers build each tree, which is parsed for one policy type, and the resulting permission set
 * is compared with one built by hand. The malformed cases go through assertFails, which expects a
 * ParsingException whose message names CODE_SOURCE.
 */
package com.tridium.nre.security.policy;

import static org.junit.Assert.*;

import java.security.AllPermission;
import java.security.Permission;
import java.security.UnresolvedPermission;
import java.util.HashSet;
import java.util.Set;
import java.util.PropertyPermission;

import javax.baja.xml.XElem;

import org.junit.Test;

/**
 * Turns the java-permissions blocks of a module manifest into Java permissions.
 */
public class XmlPolicyParserTest
{
  /**
   * Every parse in this class gets this code source, and assertFails requires each error message
   * to contain it.
   */
  private static final String CODE_SOURCE = "file:/modules/test.jar";

  /**
   * Only blocks for the runtime's kind or for "all" count, whatever their case; each permission
   * is built with the constructor its attributes fit, and a class not found is left unresolved.
   */
  @Test
  public void keepsBlocksOfThePolicyTypeAndBuildsTheirPermissions()
    throws Exception
  {
    XElem permissions = new XElem("permissions");
    // The three blocks are typed "Station", "workbench" and "ALL", so each parse below keeps two
    // of them and drops the other.
    permissions.addContent(block("Station",
      permission("java.util.PropertyPermission", "user.*", "read"),
      permission("java.lang.RuntimePermission", "setIO", null)));
    permissions.addContent(block("workbench",
      permission("java.lang.RuntimePermission", "exitVM", null)));
    permissions.addContent(block("ALL",
      permission("java.security.AllPermission", null, null),
      permission("com.example.MissingPermission", "x", "y")));
    // An empty sibling element beside the blocks must be accepted and add nothing, since neither
    // expected set holds anything from it.
    permissions.addContent(new XElem("niagara-permission-groups"));

    Set<Permission> station = XmlPolicyParser.parse(CODE_SOURCE, permissions, NiagaraPolicy.PolicyType.STATION);
    Set<Permission> expected = new HashSet<>();
    // The three constructor shapes are covered here: name and actions, name only, and no
    // attributes at all for AllPermission. Set equality relies on each permission's equals.
    expected.add(new PropertyPermission("user.*", "read"));
    expected.add(new RuntimePermission("setIO"));
    expected.add(new AllPermission());
    // The class cannot be loaded, so the expected entry keeps its type, name and actions with no
    // certificates. UnresolvedPermission equality compares those fields.
    expected.add(new UnresolvedPermission("com.example.MissingPermission", "x", "y", null));
    // exitVM is absent from the expected set, so the comparison fails if the workbench block
    // leaked into a station parse.
    assertEquals(expected, station);

    Set<Permission> workbench = XmlPolicyParser.parse(CODE_SOURCE, permissions, NiagaraPolicy.PolicyType.WORKBENCH);
    assertTrue(workbench.contains(new RuntimePermission("exitVM")));
    assertFalse(workbench.contains(new RuntimePermission("setIO")));
    // Three is exitVM from the workbench block plus AllPermission and the unresolved permission
    // from the ALL block.
    assertEquals(3, workbench.size());
  }

  /**
   * A block without type, an unknown element, a permission without class, a class that is no
   * permission, and attributes the permission rejects all fail the parse.
   */
  @Test
  public void rejectsMalformedRequests()
  {
    // A null type makes block omit the type attribute entirely.
    assertFails(wrap(block(null, permission("java.lang.RuntimePermission", "setIO", null))));
    XElem unknown = block("all");
    unknown.addContent(new XElem("grant"));
    assertFails(wrap(unknown));
    assertFails(wrap(block("all", permission(null, "setIO", null))));
    // java.lang.String loads, but it is not a Permission.
    assertFails(wrap(block("all", permission("java.lang.String", "x", null))));
    // PropertyPermission refuses the action "fly" in its constructor. parse must report that as a
    // ParsingException and not let the constructor's exception escape.
    assertFails(wrap(block("all", permission("java.util.PropertyPermission", "user.*", "fly"))));
  }

  /**
   * Passes only if parse throws ParsingException. Any other exception escapes and fails the test.
   */
  private static void assertFails(XElem permissions)
  {
    try
    {
      XmlPolicyParser.parse(CODE_SOURCE, permissions, NiagaraPolicy.PolicyType.STATION);
      // fail throws an AssertionError, which the catch below does not take, so a successful parse
      // fails the test.
      fail("parsed " + permissions);
    }
    catch (ParsingException expected)
    {
      assertTrue(expected.getMessage().contains(CODE_SOURCE));
    }
  }

  private static XElem wrap(XElem block)
  {
    XElem permissions = new XElem("permissions");
    permissions.addContent(block);
    return permissions;
  }

  /**
   * A null type leaves out the type attribute, which lets the first case of
   * rejectsMalformedRequests build a block without one.
   */
  private static XElem block(String type, XElem... children)
  {
    XElem block = new XElem("java-permissions");
    if (type != null)
      block.addAttr("type", type);
    for (XElem child : children)
      block.addContent(child);
    return block;
  }

  /**
   * Each null argument omits its attribute, so permission(null, ...) yields an element with no
   * class.
   */
  private static XElem permission(String className, String name, String actions)
  {
    XElem permission = new XElem("permission");
    if (className != null)
      permission.addAttr("class", className);
    if (name != null)
      permission.addAttr("name", name);
    if (actions != null)
      permission.addAttr("actions", actions);
    return permission;
  }
}
