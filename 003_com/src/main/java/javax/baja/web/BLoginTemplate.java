package javax.baja.web;

import com.tridium.web.BDefaultLoginTemplate;

import java.io.IOException;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BLoginTemplate writes the login page of the station and says where the
 * files that the page links are found.
 */
@NiagaraType
public abstract class BLoginTemplate
  extends BSingleton
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLoginTemplate.class);

  /**
   * The login template of the station.
   */
  public static BLoginTemplate getLoginTemplate()
  {
    // Always the default template's shared instance; no lookup is made, so another subclass of
    // this class is never returned here, whatever installs it.
    return BDefaultLoginTemplate.INSTANCE;
  }

  /**
   * Write the login page for the request.
   */
  public abstract void write(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException;

  /**
   * The ord of a file that the login page links, from its path under the
   * login files.
   */
  public abstract BOrd resourceToOrd(String path);
}
