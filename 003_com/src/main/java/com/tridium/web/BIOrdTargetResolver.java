/*
 * Declares a Niagara interface type whose implementations map an HTTP servlet request, with its
 * response, to the ord target it addresses.
 */
package com.tridium.web;

import java.io.IOException;

import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface to resolve a Niagara ord target from a web request
 *
 */
@NiagaraType
public interface BIOrdTargetResolver extends BInterface
{

   /**
    * Implementations get the response as well as the request and may fail with IOException or
    * ServletException.
    */
   OrdTarget resolve(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

   Type TYPE = Sys.loadType(BIOrdTargetResolver.class);

}
