package com.tridium.sys.metrics;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Objects implementing BISubLicenseable may supply a prefix which is
 * combined with a module name to form the license key used for
 * capacity accounting.
 */
public interface BISubLicenseable
  extends BInterface
{
  /**
   * Returns a string representing a prefix to an object's license key.
   *
   * If null or empty, the module name alone is used as the license key.
   */
  String getLicenseKeyPrefix();

  /**
   * Returns the license key associated with this object. Returns a string
   * with the format: [PREFIX][_]{MODULE}
   *
   * The [PREFIX] is the module prefix. (See {@link #getLicenseKeyPrefix()}),
   * and is only used if the object is whitelisted.
   *
   * The {MODULE} is the given module name, or the name of the object's
   * type module if the given name is null.
   *
   * The [_] underscore only exists in the value returned if both prefix
   * and module are present.
   *
   * @param   object  the object using the capacity
   * @param   module  a model module name (or null)
   */
  static String getLicenseKey( BObject object, String module )
  {
    // ensure a non-null module name
    String moduleResolved = module;
    if( moduleResolved == null )
    {
      // With no module given, the module of the object's own type is used.
      moduleResolved = object.getType().getModule().getModuleName();
    }

    // if prefix present, combine with module
    if( isSubLicenseable( object ) )
    {
      BISubLicenseable subLicenseableParent = ( BISubLicenseable ) object;
      String prefix = subLicenseableParent.getLicenseKeyPrefix();
      // A null or empty prefix yields the bare module name with no underscore, so a prefix "edge"
      // with module "bacnet" gives "edge_bacnet".
      if( prefix != null && !prefix.isEmpty() )
      {
        StringBuilder result = new StringBuilder();
        result.append( prefix );
        result.append( '_' );
        result.append( moduleResolved );
        return result.toString();
      }
    }
    return moduleResolved;
  }

  /**
   * Types whose license key prefix is honored by
   * {@link #getLicenseKey(BObject, String)}.
   */
  Set<BTypeSpec> WHITELIST = Collections.unmodifiableSet( Stream.of(
    BTypeSpec.make( "niagaraDriver:NiagaraEdgeLiteStation" ),
    BTypeSpec.make( "niagaraDriver:NiagaraProxyExt" ),
    BTypeSpec.make( "niagaraDriver:NiagaraHistoryImport" ),
    BTypeSpec.make( "niagaraDriver:NiagaraHistoryExport" ),
    BTypeSpec.make( "niagaraDriver:NiagaraSystemHistoryImport" ),
    BTypeSpec.make( "niagaraDriver:NiagaraSystemHistoryExport" ),
    BTypeSpec.make( "niagaraDriver:NiagaraScheduleExport" ),
    BTypeSpec.make( "niagaraDriver:NiagaraScheduleImportExt" )
  ).collect( Collectors.toSet() ) );

  /**
   * Determines if the given object implements this interface
   * and its type spec is whitelisted.
   */
  static boolean isSubLicenseable( BObject object )
  {
    if( object == null )
    {
      return false;
    }
    Type objType = object.getType();
    // Both the interface check and the exact type spec must match, so a subtype of a whitelisted
    // type is not whitelisted.
    return objType.is( TYPE ) && WHITELIST.contains( objType.getTypeSpec() );
  }

  Type TYPE = Sys.loadType( BISubLicenseable.class );
}
