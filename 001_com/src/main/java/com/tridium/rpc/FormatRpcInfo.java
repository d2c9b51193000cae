/*
 * Holds a formatter ord and a target ord and carries them as one string, each Base64-encoded and
 * joined by a colon; toString writes this format and decodeFromString reads it.
 */
package com.tridium.rpc;

import java.util.Base64;

public class FormatRpcInfo
{
  private String formatOrd;
  private String targetOrd;

  public FormatRpcInfo(String formatOrd, String targetOrd)
  {
    this.formatOrd = formatOrd;
    this.targetOrd = targetOrd;
  }

  public String getFormatOrd()
  {
    return this.formatOrd;
  }

  public String getTargetOrd()
  {
    return this.targetOrd;
  }

  public String toString()
  {
    return new String(Base64.getEncoder().encode(formatOrd.getBytes())) + ":" +
       new String(Base64.getEncoder().encode(targetOrd.getBytes()));
  }

  public static FormatRpcInfo decodeFromString(String encodedInfo)
  {
    try
    {
      // Base64 output has no colon, so the split separates the parts cleanly; a missing part, bad
      // Base64 or null input ends in the IllegalArgumentException below.
      String[] split = encodedInfo.split(":");
      String formatOrd = new String(Base64.getDecoder().decode(split[0]));
      String targetOrd = new String(Base64.getDecoder().decode(split[1]));
      return new FormatRpcInfo(formatOrd, targetOrd);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Could not process String to generate FormatRpcInfo");
    }
  }
}
