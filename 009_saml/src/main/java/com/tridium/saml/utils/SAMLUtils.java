package com.tridium.saml.utils;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.http.HttpServletRequest;

public class SAMLUtils
{

  /**
   * This method will encode the SAML request for use in the URL for
   * an HTTP-Redirect type SAML request.
   */
  public static String encodeSAMLRequest(byte[] pSAMLRequest)
      throws RuntimeException
  {
    Base64.Encoder base64Encoder = Base64.getEncoder();
    
    try
    {
      ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
      // Passing true gives raw deflate with no zlib header or checksum, which is what the
      // HTTP-Redirect binding expects.
      Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
      DeflaterOutputStream def = new DeflaterOutputStream(byteArray, deflater);
      def.write(pSAMLRequest);
      // The deflater must be closed before reading the buffer, or the final compressed block is
      // missing from the output.
      def.close();
      byteArray.close();
      // The result is plain Base64 and still needs URL-encoding before it goes into a query
      // string.
      String stream = new String(base64Encoder.encode(byteArray.toByteArray()));
      return stream.trim();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * This method will return the AssertionConsumerService URL for the request.
   */
  public static String getAssertionConsumerURL(HttpServletRequest request)
  {
    String hostname = request.getServerName();
    String scheme = request.getScheme();
    
    String rpProject = scheme + "://" + hostname + ":" 
        + request.getServerPort() + request.getContextPath();
    return rpProject + "/assertionConsumerService";
  }

  /**
   * This method will return the SAML issuer URL for the system.
   */
  public static String getIssuerURL(HttpServletRequest request)
  {
    String hostname = request.getServerName();
    String scheme = request.getScheme();
    
    String rpProject = scheme + "://" + hostname + ":" 
        + request.getServerPort() + request.getContextPath();
    // The trailing slash is part of the issuer value, so an issuer compared without it will not
    // match.
    return rpProject + "/";
  }
  
  // this is the SAML logger
  public static Logger log = Logger.getLogger("saml");
  
  /**
   * This method will log the specified message.
   * 
   * The whole message will be logged if FINE level is loggable, otherwise only the message portion is loggeged.
   */
  public static void log(Level level, String message, Throwable e)
  {
    // The stack trace is attached only when FINE is enabled, which keeps higher log levels to one
    // line.
    if (log.isLoggable(Level.FINE))
      log.log(level, message, e);
    else
      log.log(level, message);
  }
  
  /**
   * This method will log the specified message.
   */
  public static void log(Level level, String message)
  {
    log.log(level, message);
  }

  /**
   * This method will log the specified message.**/
  public static void log(Level level, Supplier<String> message)
  {
    log.log(level, message);
  }

  /**
   * Indicates if the specified log level is loggable
   */
  public static boolean isLoggable(Level level)
  {
    return log.isLoggable(level);
  }
}
