package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A facet of a property slot, as an element of the facets member of
 * {@link NiagaraProperty}. Either name and value give one facet key
 * and the source expression of its value, or value alone is the source
 * expression of a whole BFacets. Documentation only: kept in class
 * files, no effect at runtime.
 */
@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface Facet
{
  /**
   * The source expression of the facet key, such as "BFacets.MIN";
   * empty when value is a whole BFacets expression.
   */
  String name() default "";

  /**
   * The source expression of the facet value, or of a whole BFacets
   * when name is empty.
   */
  String value();
}
