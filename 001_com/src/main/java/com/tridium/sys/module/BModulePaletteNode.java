/*
 * Builds one component space per module holding the contents of that module's palette files, all
 * copied under a single root folder. make keeps instances in a static map keyed by module name. A
 * later call for the same module therefore returns the first node and ignores the files and ord it
 * is given. The constructor decodes each file in turn and copies its top-level properties into the
 * root. The navigation methods give the space a fixed name and make the module its parent.
 */
package com.tridium.sys.module;

import com.tridium.sys.engine.EngineUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.file.BIFile;
import javax.baja.io.ValueDocDecoder;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.PasswordEncodingContext;
import javax.baja.space.BComponentSpace;
import javax.baja.space.Mark;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameMap;
import javax.baja.util.BUnrestrictedFolder;

/**
 * This class is responsible for holding all of the palette items for
 * a specific module. One instance is cached per module.
 */
@NiagaraType
@NiagaraSlots
public class BModulePaletteNode extends BComponentSpace
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModulePaletteNode.class);
    
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  public static BModulePaletteNode make(BModule module, BIFile[] paletteFiles, BOrd ord)
  {
    // The cache key is the module name alone, so paletteFiles and ord only take effect on the
    // first call for a module.
    if (modulePaletteNodes.containsKey(module.getModuleName()))
    {
      return modulePaletteNodes.get(module.getModuleName());
    }
    else
    {
      BModulePaletteNode modulePaletteNode = new BModulePaletteNode(module, paletteFiles, ord);
      // The node is cached only after its constructor returns. A palette file that fails to decode
      // therefore leaves nothing cached, and the next make tries again.
      modulePaletteNodes.put(module.getModuleName(), modulePaletteNode);
      return modulePaletteNode;
    }
  }

  private BModulePaletteNode(BModule module, BIFile[] paletteFiles, BOrd ord)
  {
    super("module.palette", null, ord);
    this.module = module;
    
    // loop through each of the files in the palette container, stuffing a copy of
    // all their properties in the palette, copied with exact=true. the root
    // folder is an unrestricted folder
    BComponent rootFolder = new BUnrestrictedFolder();
    setRootComponent(rootFolder);
    // Options passed to every copyTo below. The exact flag asks for exact copies of the decoded
    // properties.
    BComponent options = new BComponent();
    options.add("exact", BBoolean.TRUE);
    for(int i=0; i<paletteFiles.length; ++i)
    {
      try (ValueDocDecoder decoder = new ValueDocDecoder(paletteFiles[i]))
      {
        ValueDocDecoder.ITypeResolver oldResolver = decoder.getTypeResolver();
        // Wraps the decoder's existing resolver. Module lookup passes straight through, and only
        // instance creation is guarded.
        decoder.setTypeResolver(new ValueDocDecoder.ITypeResolver()
        {

          @Override
          public BModule loadModule(ValueDocDecoder decoder, BComplex parent, String moduleName, String typeName,
                                    String version)
          {
            return oldResolver.loadModule(decoder, parent, moduleName, typeName, version);
          }

          @Override
          public BValue newInstance(ValueDocDecoder decoder, BComplex parent, String typeName,
                                    Property prop, String fallbackOrd)
          {
            // any failure to instantiate falls back to a placeholder string value
            try
            {
              return oldResolver.newInstance(decoder, parent, typeName, prop, fallbackOrd);
            }
            catch (Throwable t)
            {
              return BString.DEFAULT;
            }
          }
        });

        BValue o = decoder.decodeDocument();
        if (o instanceof BComponent)
        {
          // get all the properties from the dom and stuff them into the palette. if
          // there has been more than one file, there may be conflicts between names
          BComponent doc = (BComponent)o;
          // The decoded root is set as the root of a temporary space before its links are
          // activated. The space is not used after this file.
          BComponentSpace space = new BComponentSpace("foo", null, BOrd.make("foo:"));
          space.setRootComponent(doc);
          EngineUtil.activateLinks(doc);
          List<BValue> objs = new ArrayList<>();
          List<String> names = new ArrayList<>();
          for(SlotCursor<Property> sc = doc.getProperties(); sc.next();)
          {
            String name = sc.property().getName();
            BValue bValue = sc.get();
            // A displayNames property is dropped only when it holds a BNameMap. A property of that
            // name with any other type is copied like the rest.
            if ("displayNames".equals(name) && bValue.getType().is(BNameMap.TYPE))
              continue;  // skip displayNames maps
            objs.add(bValue);
            names.add(name);
          }
          if (!objs.isEmpty())
          {
            // Names and values are built in step, so the name at each position labels the value at
            // the same position.
            Mark m = new Mark(((BObject[])objs.toArray(new BObject[objs.size()])),
                               (String[])names.toArray(new String[names.size()]));
            m.copyTo(rootFolder, options, null);
          }
        }
        else
        {
          // A document whose top value is not a component is added whole to the root folder, with
          // no explicit name.
          rootFolder.add(null, o);
        }

      }
      catch (RuntimeException re)
      {
        // Unchecked exceptions propagate unchanged. Checked ones are wrapped below, so one bad
        // file aborts construction of the whole node.
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }      
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
 
  private final BModule module;
  /**
   * Shared by all modules and never cleared, so a node lives as long as this class.
   */
  private static Map<String, BModulePaletteNode> modulePaletteNodes = new HashMap<>();

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  @Override
  public String getNavName()
  {
    // The name is fixed, and the display name and description reuse it.
    return "module.palette";
  }

  @Override
  public String getNavDisplayName(Context context)
  {
    return getNavName();
  }
  
  @Override
  public String getNavDescription(Context context)
  {
    return getNavName();
  }
  
  @Override
  public BINavNode getNavParent()
  {
    return module;
  }

  @Override
  public BOrd getNavOrd()
  {
    // The nav ord, the ord in host and the absolute ord are all the in-session ord.
    return getOrdInSession();
  }

  @Override
  public BOrd getOrdInHost()
  {
    return getOrdInSession();
  }

  @Override
  public BOrd getAbsoluteOrd()
  {
    return getOrdInSession();
  }

  @Override
  public BIcon getNavIcon()
  {
    return getIcon();
  }

  /**
   * Return the context to use when encoding a password value.
   * For all other values, the same supplied context is returned.
   */
  @Override
  public Context getEncodingContext(Context c)
  {
    return PasswordEncodingContext.updateForNone(c);
  }

  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("palette.png");
}
