package com.tridium.util;

import java.util.Vector;

/**
 * Splits command line arguments into parameters and options.
 *
 */
public class CommandLineArguments {

  /**
   * Parse and extract unfiltered parameters and options from
   * the given command line string array.  A leading hyphen
   * indicates an option has been starts.  Options may contain
   * an optional string value seperated from the option name
   * with a colon.  
   */
  public CommandLineArguments(String[] args) {
    Vector params = new Vector();
    Vector opts = new Vector();
    Vector vals = new Vector();
    
    for (int i=0; i<args.length; ++i) {
      // A single character, including a lone "-", and the empty string count as plain parameters.
      if (args[i].length() <= 1) {
        params.addElement(args[i]);
        continue;
      }
      
      if (args[i].charAt(0) != '-') {
        params.addElement(args[i]);
        continue;
      }
      
      String name = args[i].substring(1);
      int seperatorIndex = name.indexOf(':');
      // A colon at index 0, as in "-:x", is not a separator, so the whole text becomes the option
      // name with no value.
      if (seperatorIndex > 0) {
        opts.addElement(name.substring(0, seperatorIndex));
        vals.addElement(name.substring(seperatorIndex+1));
      }
      else {
        opts.addElement(name);
        // A null value keeps optionValues at the same index as options.
        vals.addElement(null);
      }      
    }
    
    this.parameters = new String[params.size()];
    params.copyInto(this.parameters);
    
    this.options = new String[opts.size()];
    opts.copyInto(this.options);
    
    this.optionValues = new String[vals.size()];
    vals.copyInto(this.optionValues);
  }
  
  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////
  
  /**
   * @return true if the options include "-?", "-help", "-usage"
   */
  public boolean hasHelpOption() {
    return (hasOption("?") || hasOption("help") || hasOption("usage"));
  }

  /**
   * @return true if the name matches one of the tokens
   * following a hypen in the argument string array.
   */
  public boolean hasOption(String name) {
    for (int i=0; i<this.options.length; ++i)
      if (this.options[i].equals(name)) return true;

    return false;
  }
  
  /**
   * @return the matching option value following a colon
   * after the hypen in the argument string.  Otherwise
   * return null.
   */
  public String getOption(String name) {
    return getOption(name, null);
  }

  /**
   * @return the matching option value following a colon
   * after the hypen in the argument string.  Otherwise
   * return the supplied default.
   */
  public String getOption(String name, String dflt) {
    for (int i=0; i<this.options.length; ++i) {
      if (this.options[i].equals(name)) {
        // Only the first option with this name is looked at; if it has no value the default is
        // returned even if a later one has.
        if (this.optionValues[i] != null) return this.optionValues[i];
        break;
      }
    }
    
    return dflt;
  }

  /**
   * @return the matching option value following a colon
   * after the hypen in the argument string, parsed as an int.
   * Otherwise return the supplied default.
   */
  public int getIntOption(String name, int dflt) {
    for (int i=0; i<this.options.length; ++i) {
      if (this.options[i].equals(name)) {
        // A matching option with no value passes null to parseInt, which throws
        // NumberFormatException; a non-numeric value throws too.
        return Integer.parseInt(this.optionValues[i]);
      }
    }
    
    return dflt;
  }
  
  ////////////////////////////////////////////////////////////////
  // Debugging
  ////////////////////////////////////////////////////////////////
  
  public void dump() {
    for (int i=0; i<this.parameters.length; ++i) {
      System.out.println(this.parameters[i] + " [" + i + "]");
    }

    for (int i=0; i<this.options.length; ++i) {
      if (this.optionValues[i] == null) {
        System.out.println("-" + this.options[i]);
      }
      else {
        System.out.println("-" + this.options[i] + ":" + this.optionValues[i]);        
      }
    }
  }
  
  /**
   * Parses the given arguments and dumps the result.
   */
  public static void main(String[] args) {
    CommandLineArguments results = new CommandLineArguments(args);
    results.dump();
  }
  
  ////////////////////////////////////////////////////////////////
  // Members
  ////////////////////////////////////////////////////////////////

  public final String[] parameters;
  public final String[] options;
  public final String[] optionValues;
  
}
