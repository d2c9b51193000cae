/*
 * Expands an agent list so that each PX view agent in it also gets agents that open it in an
 * editor, export it as HX, or export it as PDF. explode adds each kind only when its type resolves
 * in the registry. typeInfo turns a failed lookup into null, and that null is how a missing module
 * switches a kind off. Each added agent is a PxAgent holding the PX view, a sub id and an agent
 * type. Its getInstance builds the real agent by reflection, passing the view to a constructor
 * that takes one BAbstractPxView.
 */
package com.tridium.util;

import java.lang.reflect.InvocationTargetException;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BAbstractPxView;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Special PX App View agents to allow explode to be used
 * as a mechanism for "features that appear only when in the
 * context of a px view" such as PDF export.
 */
public class PxUtil
{

  public static AgentList explode(AgentList list)
  {
    // HX agents are inserted at the front in the order their PX views appear, with index1 counting
    // those inserted so far. Editor and PDF agents are appended at the end.
    int index1 = 0;
    final AgentInfo[] a = list.list();
    for (int i = 0; i < a.length; i++)
    {
      AgentInfo info = a[i];
      if (info instanceof BAbstractPxView)
      {
        BAbstractPxView px = (BAbstractPxView)info;
        if (pxEditor != null)
          list.add(list.size(), new PxEditor(px));
        if (hxView != null)
        {
          // The HX agent type comes from the default among the PX view's own agents of the
          // hx:HxView type, not from the fixed hxPxView field.
          AgentInfo hxPxView = px.getAgents().
            filter(AgentFilter.is(hxView)).getDefault();
          TypeInfo hxPxViewType = hxPxView.getAgentType();
          list.add(
            index1++,
            new PxHx(px, hxPxViewType));
        }
        if (pdf != null)
          list.add(list.size(), new PxPdf(px));
      }
    }
    return list;
  }

  /**
   * Each of these fields is null when its type is not in the registry, and explode then skips the
   * matching agent.
   */
  static final TypeInfo pxEditor = typeInfo("pxEditor:PxEditor");
  static final TypeInfo hxView = typeInfo("hx:HxView");
  static final TypeInfo hxPxView = typeInfo("hx:HxPxView");

  /**
   * Export mobile view for current px app view
   */
  public static class PxMobile extends PxExporter
  {
    public PxMobile(BAbstractPxView px, TypeInfo hxPxView)
    {
      super(px, "mobile", hxPxView);
    }
  }

  /**
   * Export HX for current px app view
   */
  public static class PxHx extends PxExporter
  {
    public PxHx(BAbstractPxView px, TypeInfo hxPxView)
    {
      super(px, "hx", hxPxView);
    }

    public PxHx(BAbstractPxView px)
    {
      super(px, "hx", PxUtil.hxPxView);
    }
  }

  static final TypeInfo pdf = typeInfo("pdf:PxViewToPdf");

  /**
   * Export PDF for current px app view
   */
  public static class PxPdf extends PxExporter
  {
    public PxPdf(BAbstractPxView px)
    {
      super(px, "pdf", pdf);
    }
  }

  /**
   * Base class for exporting the current px app view
   */
  public static class PxExporter extends PxAgent
  {
    PxExporter(BAbstractPxView px, String subId, TypeInfo agentType)
    {
      super(px, subId, agentType);
    }

    public BIcon getIcon(Context cx)
    {
      // The sub id names the icon file, so a PDF exporter uses files/pdf.png.
      return BIcon.std("files/" + subId + ".png");
    }

    public BPermissions getRequiredPermissions()
    {
      // Exporting needs the same permissions as the PX view itself, while PxEditor asks for admin
      // write.
      return pxView.getRequiredPermissions();
    }
  }

  /**
   * Open px in editor
   */
  public static class PxEditor extends PxAgent
  {
    PxEditor(BAbstractPxView px)
    {
      super(px, "editor", pxEditor);
    }

    public BIcon getIcon(Context cx)
    {
      return BIcon.make(pxView.getIcon(), editorBadge);
    }

    public BPermissions getRequiredPermissions()
    {
      return BPermissions.adminWrite;
    }
  }

  static final BIcon editorBadge = BIcon.std("badges/edit.png");

  /**
   * Abstract base class for agents specific to a px app view
   */
  public static abstract class PxAgent
    implements AgentInfo
  {

  public PxAgent(BAbstractPxView px, String subId, TypeInfo agentType)
  {
    this.pxView = px;
    this.subId = subId;
    this.agentType = agentType;
  }

  public BObject getInstance()
  {
    try
    {
      // Resolves the agent type to its Java class and calls its public constructor that takes one
      // BAbstractPxView. A class without one fails with NoSuchMethodException, which the last
      // catch prints and wraps.
      Type type = agentType.getTypeSpec().getResolvedType();
      Class clazz = type.getTypeClass();
      java.lang.reflect.Constructor constructor = clazz.getConstructor(new Class[]{BAbstractPxView.class});

      Object result = constructor.newInstance(new Object[]{pxView});
      return (BObject)result;
    }
    catch (InvocationTargetException e)
    {
      // Unwraps what the constructor itself threw: runtime exceptions are rethrown unchanged, and
      // anything else is wrapped in BajaRuntimeException.
      Throwable target = e.getTargetException();
      if (target instanceof RuntimeException) throw (RuntimeException)target;
      else                                    throw new BajaRuntimeException(target);
    }
    catch (RuntimeException e)
    {
      // Rethrown as is so the general Exception handler below does not print and wrap it.
      throw e;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new BajaRuntimeException(e);
    }
  }

  public final BAbstractPxView getPxView() { return pxView; }

  /**
   * For a view named main with sub id pdf, this gives main/pdf.
   */
  public final String getAgentId() { return pxView.getName() + "/" + subId; }

  public final TypeInfo getAgentType() { return agentType; }

  public final String getAppName() { return null; }

  public TypeInfo[] getAgentOn() { return emptyTypeInfo; }

  public String getDisplayName(Context cx)
  {
    Object[] args = new Object[] { pxView.getDisplayName(cx) };
    final Lexicon lex = Lexicon.make("baja", cx);

    // Looks up px.hx, px.pdf, px.editor and so on in the baja lexicon, with the view's display
    // name as the argument.
    return lex.getText("px." + subId, args);
  }

  public String toString() { return pxView.getName() + " as " + TextUtil.getClassName(getClass()); }

  BAbstractPxView pxView;
  String subId;
  TypeInfo agentType;

  }

  static TypeInfo[] emptyTypeInfo = new TypeInfo[0];

  static TypeInfo typeInfo(String typeSpec)
  {
    try
    {
      return Sys.getRegistry().getType(typeSpec);
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }
}
