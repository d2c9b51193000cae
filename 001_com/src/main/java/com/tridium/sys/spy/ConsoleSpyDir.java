/*
 * Lists console text files and their backups from the protected station home as a spy directory,
 * with one child spy per file that shows that file's text, HTML-escaped, inside a pre block. The
 * constructor scans the directory once, so files created later appear only in a new instance.
 */
package com.tridium.sys.spy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;

import org.owasp.encoder.Encode;

public class ConsoleSpyDir extends SpyDir
{
  public ConsoleSpyDir()
  {
   
    // console files are only listed when a protected station home exists
  	if(Sys.getProtectedStationHome() == null)
  	  return;
    // File.listFiles returns null when the directory cannot be listed, which the check below
    // covers.
    final File[] ff = Sys.getProtectedStationHome().listFiles( new ConsoleFilenameFilter() );
    
    if(ff != null)
    {
      for(File f : ff)
      {
        if (f != null)
          add(f.getName(), new ConsoleSpy( f ));
      }
    }
  }

  @Override
  public void write(SpyWriter out) throws Exception
  {
    super.write(out);
    String[] logs = list();
    // Runs after super.write has rendered the entries, so the notice appears only when the scan
    // added nothing.
    if (logs.length == 0) { out.write("<p>No Console Files Found</p>"); }
  }



  /**
   * Accepts only console files and their backups by matching the file name against a pattern.
   */
  class ConsoleFilenameFilter implements FilenameFilter
  {
    /**
     * matches() must cover the whole name, so this accepts names such as "console.txt",
     * "console_backup_12_34.txt" and "console_backup_12_34_56.txt", but not "console.txt.old".
     */
    final Pattern CONSOLE_PATTERN = Pattern.compile("console(_backup_\\d+_\\d+(_\\d+)?)?.txt");

    @Override
    public boolean accept(File dir, String name)
    {
      Matcher m = CONSOLE_PATTERN.matcher(name);
      return m.matches();
    }
  }

  class ConsoleSpy extends Spy
  {
    private File consoleFile;

    ConsoleSpy(File consoleFile)
    {
      this.consoleFile = consoleFile;
    }

    @Override
    public void write(SpyWriter out) throws Exception
    {
      out.w("<pre>\n");
      byte[] data;
      try (FileInputStream fis = new FileInputStream(consoleFile))
      {
        // The buffer is sized from the file length at the moment of reading, cast to int.
        data = new byte[(int)consoleFile.length()];
        fis.read(data);
      }
      // Escaping the text keeps console content from being read as markup; the bytes are decoded
      // with the platform default charset.
      Encode.forHtml(out, new String( data ));
      out.w("</pre>\n");
    }
  }
}
