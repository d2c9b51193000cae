package javax.baja.file;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.Path;
import javax.baja.naming.SyntaxException;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.IllegalNameException;

/**
 * FilePath is responsible for parsing the body of a file: ord.
 * This class may be used as an immutable intermediate that also
 * implements OrdQuery to be resolveable by an OrdScheme.
 **/
public class FilePath
    implements OrdQuery, Path, Comparable<FilePath>
{
  ////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////
 
  public static final int RELATIVE                    = 0;
  public static final int AUTHORITY_ABSOLUTE          = 1;
  public static final int LOCAL_ABSOLUTE              = 2;
  public static final int SYS_HOME_ABSOLUTE           = 3;
  public static final int STATION_HOME_ABSOLUTE       = 4;
  public static final int USER_HOME_ABSOLUTE          = 5;
  public static final int PROTECTED_STATION_HOME_ABSOLUTE = 6;
 
  private static final String[] NO_NAMES = new String[0];
 
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////
 
  /**
   * Construct with the given scheme and body.
   */
  public FilePath(String scheme, String body)
    throws SyntaxException
  {
    // The scheme is lower-cased and trimmed so that equals, hashCode and compareTo treat "FILE"
    // and "file" as the same scheme.
    this.scheme = TextUtil.toLowerCase(scheme).trim();
    this.body = body.trim();

    // Parsing runs in the constructor, so a FilePath that exists has already passed syntax checks;
    // bad input fails here with a SyntaxException.
    parse();
  }
  
  /**
   * Construct with scheme = "file" and the given body.
   */
  public FilePath(String body)
    throws SyntaxException
  {
    this.scheme = "file";
    this.body = body.trim();

    parse();
  }

  /**
   * Implementations should override making type specific 
   * instance of this FilePath.
   */
  protected FilePath newInstance(String body)
  {
    // Keeps this instance's scheme; the single-argument makePath below always uses "file" instead.
    return new FilePath(getScheme(), body);
  }

  public OrdQuery makePath(String body)   
  { 
    return new FilePath(body); 
  }

////////////////////////////////////////////////////////////////
// AbsoluteInfo
////////////////////////////////////////////////////////////////

  /**
   * Return true if the URL is absolute.
   */
  public boolean isAbsolute()
  {
    return absMode != RELATIVE;
  }
  
  /**
   * Return true if the URL is relative.
   */
  public boolean isRelative()   
  { 
    return absMode == RELATIVE; 
  }
  
  /**
   * Return one of RELATIVE, AUTHORITY_ABSOLUTE, LOCAL_ABSOLUTE,
   * SYS_HOME_ABSOLUTE, STATION_HOME_ABSOLUTE, USER_HOME_ABSOLUTE, or
   * PROTECTED_STATION_HOME_ABSOLUTE.
   */
  public int getAbsoluteMode()   
  { 
    return absMode; 
  }
  
  /**
   * Is authority absolute "//xyz/..."?
   */
  public boolean isAuthorityAbsolute()   
  { 
    return absMode == AUTHORITY_ABSOLUTE; 
  }
  
  /**
   * Is local absolute "/..."?
   */
  public boolean isLocalAbsolute()   
  { 
    return absMode == LOCAL_ABSOLUTE; 
  }  
  
  /**
   * Is SysHome absolute "!..."?
   */
  public boolean isSysHomeAbsolute()
  { 
    return absMode == SYS_HOME_ABSOLUTE; 
  }  

  /**
   * Is UserHome absolute "~..."?
   */
  public boolean isUserHomeAbsolute() 
  { 
    return absMode == USER_HOME_ABSOLUTE; 
  } 
 
  /**
   * Is StationHome absolute "^...."?
   */
  public boolean isStationHomeAbsolute() 
  { 
    return absMode == STATION_HOME_ABSOLUTE; 
  }
 
  /**
   * Is protected StationHome absolute "^^...."?
   */
  public boolean isProtectedStationHomeAbsolute() 
  { 
    return absMode == PROTECTED_STATION_HOME_ABSOLUTE; 
  }
  
  /**
   * Get the absolute base, will be one of 
   * empty string (for relative), "//authority/", "/", "!", "^", "~" or "^^" 
   */
  public String getAbsoluteBase()
  {
    switch(absMode)
    {
      case RELATIVE:                      return "";
      // The authority form is the only base that carries data, e.g. authority "host" gives
      // "//host/".
      case AUTHORITY_ABSOLUTE:            return "//" + authority + '/';
      case LOCAL_ABSOLUTE:                return "/";
      case SYS_HOME_ABSOLUTE:             return "!";
      case STATION_HOME_ABSOLUTE:         return "^";
      case USER_HOME_ABSOLUTE:            return "~";
      case PROTECTED_STATION_HOME_ABSOLUTE: return "^^";
    }
    // Reached only if absMode holds a value outside the seven constants, which parsePrefix never
    // assigns.
    throw new IllegalStateException();
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the authority.
   */
  public String getAuthority() 
  { 
    return authority; 
  }
  
  /**
   * Return the fragment or null.
   */
  public String getFragment()
  {
    return this.fragment;
  }
  
  /**
   * Get the simple file name, which is the last parsed name.
   * If there are no names, return the absolute base.
   */
  public String getName()
  {
    if (names.length == 0)
      return getAbsoluteBase();
    return names[names.length-1];
  }
  
  /**
   * Get number of "../.." prefixes for a relative file name.
   * Return depth of 0 if there are no '..' components.
   */
  public int getBackupDepth()   
  { 
    return backupDepth; 
  }
  
  /**
   * Return the number parsed names, 
   * not including any "../.." prefix.
   */
  public int depth()   
  { 
    return names.length; 
  }
  
  /**
   * Get a parsed name by index.
   */
  public String nameAt(int index)
  { 
    return names[index]; 
  }
  
  /**
   * Get the parsed names array.
   */
  public String[] getNames() 
  { 
    // A copy is returned so callers cannot change the names of this path.
    return names.clone(); 
  }
                               
  /**
   * Get the parent path, or null if depth 0.
   */
  @Override
  public Path getParentPath() 
  {
    return getParent();
  }
  
  /**
   * Get the parent path, or null if depth 0.
   */
  public FilePath getParent()
  {
    // A path with no names, such as "/" or "^", has no parent even though it is absolute.
    if (names.length == 0) return null;

    StringBuilder dir = new StringBuilder();
    if (isAbsolute())
    {
      dir.append(getAbsoluteBase());
    }
    else
    {
      // A relative parent keeps the same "../" prefixes, e.g. "../../a/b" gives "../../a".
      int backupDepth = getBackupDepth();
      for(int i=0; i<backupDepth; ++i)
        dir.append("../");
    }
    
    // The last name is dropped; with one name the result is just the base, e.g. "/x" gives "/".
    for (int i=0; i<names.length-1; ++i)
    {
      if (i>0) dir.append('/');
      dir.append(names[i]);
    }
    
    return newInstance(dir.toString());
  }
  
  /**
   * Return if the specified string is valid for a simple file name.
   */
  public static boolean isValidName(String name)
  {
    try
    {                  
      int n = name.length();
      if (n == 0) return false;
      for(int i=0; i<n; ++i)
      {
        char c = name.charAt(i);
        if (!FilePath.isName(c))       return false;
        // A colon passes isName but is refused here, so names valid for this check are a subset of
        // what parseNames accepts.
        if (c == ':')                  return false;
      }
      return true;
    }
    catch(Exception e)
    {
      // Any failure, including a null name, counts as invalid rather than being thrown.
      return false;
    }
  }            

  /**
   * Verify the specified string is valid for a simple file name.
   */
  public static void verifyValidName(String name)
  {
    if (!isValidName(name))
      throw new IllegalNameException("baja", "IllegalNameException.name", new Object[] { name });
  }

////////////////////////////////////////////////////////////////
// OrdQuery
//////////////////////////////////////////////////////////////// 

  public String getScheme() 
  { 
    return scheme; 
  }
  
  public String getBody()   
  { 
    return body; 
  }

  /**
   * Return false.
   */
  public boolean isHost() 
  { 
    return false; 
  }
  
  /**
   * Return false.
   */
  public boolean isSession() 
  { 
    return false;
  }
 
  /**
   * See if the specified and next queries can be collapsed
   * into the specified query and if so then do it.  A FileOrd
   * query merges the body of two consecutive file ords.  
   */
  public void normalize(OrdQueryList list, int i)
  {
    // if the scheme matches the scheme of the next item, then merge
    // the two paths together; then shift back to the session
    if (list.isSameScheme(i, i+1))
      list.merge(i, merge((FilePath)list.get(i+1)));
    // Runs whether or not a merge happened.
    list.shiftToSession(i);  
  }

////////////////////////////////////////////////////////////////
// Merge
////////////////////////////////////////////////////////////////

  /**
   * Merge the given relative body into this query with this 
   * query acting as the base, and return a new FilePath.
   * 
   * @see #merge(FilePath)
   */  
  public FilePath merge(String body)
  {
    return merge(newInstance(body));
  }  

  /**
   * Merge the given relative body into this query with this 
   * query acting as the base, and return a new FilePath.
   * 
   * @see #merge(String)
   */    
  public FilePath merge(FilePath target)
  {
    // if target is absolute, then use target as merged result
    if (target.isAbsolute())
    {
      // if we have an authority and the target is absolute without
      // one, then keep our authority in front of the target body
      if (isAuthorityAbsolute() && !target.isAuthorityAbsolute())
        return newInstance("//" + authority + target.body);
      else
        return target;
    }
    
    // if we are not absolute, then the target's backup 
    // depth must not exceed our depth!
    if (!isAbsolute() && target.getBackupDepth() != 0 && target.getBackupDepth() >= depth())
      throw new SyntaxException("Invalid merge " + this + " + " + target);
    
    // merge base + parent-parts + target-parts         
    StringBuilder uri = new StringBuilder(getAbsoluteBase());
    // A slash is placed only between names, never after the base, since every base already ends
    // with its own separator or is empty.
    boolean needSlash = false;
     
    // add my parts up to target parent
    for(int i=0; i<depth()-target.getBackupDepth(); ++i)
    {
      if (needSlash) 
        uri.append('/');
      else 
        needSlash = true;
      uri.append(nameAt(i));
    }
    
    // add target parts
    for(int i=0; i<target.depth(); ++i)
    {
      if (needSlash) 
        uri.append('/');
      else 
        needSlash = true;
      uri.append(target.nameAt(i));
    }    
    
    // Only the target's fragment survives; the base's fragment is discarded.
    if (target.fragment != null) 
      uri.append('#').append(target.fragment);
    
    return newInstance(uri.toString());
  }
  
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return scheme + ':' + body;
  }

////////////////////////////////////////////////////////////////
// Parsing
////////////////////////////////////////////////////////////////

  void parse()
  {                     
    try
    {    
      // The body is shortened to strip the fragment while parsing, then restored so getBody,
      // equals and hashCode see the full text.
      String orig = body;
      // An empty body stays RELATIVE with no names and no fragment.
      if (body.isEmpty()) return;
                                   
      // 1st strip fragment
      int ix = body.indexOf('#');
      if (ix >= 0)
      {
        fragment = body.substring(ix+1);
        body     = body.substring(0,ix);
      }

      int i = parsePrefix();
      parseNames(i);
      
      // restore
      body = orig;
    }
    catch(SyntaxException e)
    {
      // SyntaxException is rethrown unchanged so it is not wrapped by the general handler below.
      throw e;
    }
    catch(Throwable e)
    {                               
      // Any other failure, such as running past the 64-slot names buffer, surfaces as a
      // SyntaxException.
      throw new SyntaxException(body, e);
    }
  }

  int parsePrefix()
  {
    String body = this.body;
    int n = body.length();
    
    int ch0 = -1;
    if (n > 0) ch0 = body.charAt(0);

    int ch1 = -1;
    if (n > 1) ch1 = body.charAt(1);

    // the forms are:
    // 1.   body = "//xyz/..."
    // 2.   body = "/..."
    // 3.   body = "!..."
    // 4.   body = "~..."
    // 5.   body = "^..." or "^^..."
    // 6.   body = "../..."
    // 7.   anything else
    if (ch0 == '/')
    {
      if (ch1 == '/')
      {
        // break into authority + path
        absMode = AUTHORITY_ABSOLUTE;
        // The search starts at index 3 so the authority has at least one character; "///x" reaches
        // checkAuthority with an empty authority and fails.
        int ix = body.indexOf('/', 3);
        if (ix < 0)
        {
          // body = "//xyz" ==> authority=xyz, path=""
          authority = body.substring(2, n);
          checkAuthority(authority);
          return n;
        }
        else
        {
          // body = "//xyz/..." + authority=xyz, path=..
          authority = body.substring(2, ix);
          checkAuthority(authority);
          // The returned index is where names begin, just past the slash that ends the authority.
          return ix+1;
        }
      }
      else
      {
        // body = "/..."
        absMode = LOCAL_ABSOLUTE;
        // A second slash after the first is already handled above, so this only skips an optional
        // slash and "/" yields no names.
        return skipSlash(body, 1);
      }
    }
    else if (ch0 == '!')
    {
      // body = "!..."
      absMode = SYS_HOME_ABSOLUTE;
      return 1;
    }
    else if (ch0 == '~')
    {
      // body = "~..."
      absMode = USER_HOME_ABSOLUTE;
      return 1;
    }
    else if (ch0 == '^')
    {
      // body = "^..." or "^^..."
      if (ch1 == '^')
      {
        absMode = PROTECTED_STATION_HOME_ABSOLUTE;
        // "^^" must be tested before "^" so the protected form is not read as station home.
        return 2;
      }
      else
      {
        absMode = STATION_HOME_ABSOLUTE;
        return 1;
      }
    }
    else if (ch0 == '.')
    {
      // body = ../... or ./...
      absMode = RELATIVE;
      // A body starting with a dot is relative, e.g. "../../a" sets backupDepth 2 and names start
      // at 6.
      return parseBackup();
    }
    else
    {
      // body = "..." (no prefix at all)
      absMode = RELATIVE;
      return 0;
    }
  }
  
  int parseBackup()
  {
    String body = this.body;
    int n = body.length();
    
    // A body of just "." is refused outright.
    if (n==1) 
      throw new SyntaxException("Dot not supported: " + body);
    
    char ch = body.charAt(1);
    if (ch == '.')
    {
      // body = ../....
      for(int i=0; i<n; i+=3)
      {
        char ch0 = body.charAt(i);
        int  ch1 = i+1<n ? body.charAt(i+1) : -1;
        char ch2 = i+2<n ? body.charAt(i+2) : '/';
        
        if (ch0 != '.')
          return i; 
        
        if (ch1 == '.')
        {
          if (ch2 != '/')
            throw new SyntaxException("Expecting ../ backup: " + body);
          ++backupDepth;
        }
        else if (ch1 == '/')
        {
          throw new SyntaxException("Single dot unsupported: " + body);
        }        
        else
        {
          // A name that only starts with one dot, like ".x", ends the backup scan and is left to
          // parseNames.
          return i;
        }
      } 
      return n;
    }
    else if (ch == '/')
    {
      throw new SyntaxException("Dot/ not supported: " + body);
    }
    else
    {
      // Names like ".hidden" start at index 0 and are parsed as normal names.
      return 0;
    }
  }
                       
  void parseNames(int i)
  {
    String body = this.body;
    int size = body.length();
    int tok = i;
    
    // if no considerable body left, then nothing more to do
    if (tok >= size) return;

    // a trailing slash is not allowed
    int trailingSlash = body.charAt(size-1);
    if (trailingSlash == '/')
      throw new SyntaxException("Trailing slash: " + body);
    
    // At most 64 names are supported; more overflow the buffer and are reported as a
    // SyntaxException by parse.
    String[] names = new String[64];
    int numNames = 0;
    
    // scan for names
    for ( ; i<size; i++)
    {
      int ch = body.charAt(i);
      if (ch == '/')
      {
        // we must have at least one character
        if (i == tok ) 
          throw new SyntaxException("Illegal double slashes: " + body);
        
        // get the name and store in array
        String name = body.substring(tok,i);
        
        // check for ".." since this can be a security hole
        if (name.startsWith("..")) 
          throw new SyntaxException("Illegal backup in path: " + body);        
        names[numNames++] = name;
        
        // next
        tok = i + 1;
      }
      else if (!FilePath.isName(ch))
      {
        throw new SyntaxException("Illegal char '" + (char)ch + "' in body: " + body);
      }
    }
    
    // get the name and store in array
    String name = body.substring(tok,size);
    
    // check for ".." since this can be a security hole
    if (name.startsWith("..")) 
      throw new SyntaxException("Illegal backup in path: " + body);        
    names[numNames++] = name;
      
    // make array perfect size and use it for this file uri
    this.names = new String[numNames];
    // The buffer is trimmed to exactly the names found.
    System.arraycopy(names, 0, this.names, 0, numNames);
  }
  
  int skipSlash(String body, int ix)
  {  
    if (ix >= body.length()) return ix;
    if (body.charAt(ix) == '/')
      return ix+1;
    return ix;
  }                                                          

  void checkAuthority(String auth)
  {
    if (auth.isEmpty())
      throw new SyntaxException("Missing authority name: " + body);
    
    for (int i=0; i<auth.length(); ++i)
      if (!FilePath.isAuthority(auth.charAt(i)))
        throw new SyntaxException("Illegal char '" + auth.charAt(i) + "' in authority: " + body);
  }
       
////////////////////////////////////////////////////////////////
// Object Overrides
////////////////////////////////////////////////////////////////
                 
  public int hashCode() 
  { 
    // Uses the same scheme and body text as equals, so equal paths hash alike.
    return (scheme + ':' + body).hashCode(); 
  }
  
  public boolean equals(Object o)
  {                     
    if (!(o instanceof FilePath)) return false;
    if (!body.equals(((FilePath)o).body)) return false;
    if (!scheme.equals(((FilePath)o).scheme)) return false;
    return true;
  }
   
  public int compareTo(FilePath x)
  {                          
    // Always false for a typed argument; a null argument throws when its scheme is read.
    if (!(x instanceof FilePath)) return 0;
    if (!scheme.equals(x.scheme)) return scheme.compareTo(x.scheme);
    return body.compareTo(x.body);
  }

////////////////////////////////////////////////////////////////
// Validation
////////////////////////////////////////////////////////////////

  static boolean isName(int ch)
  {
    // Control characters below 32, DEL, and characters reserved in file names are rejected; ':' is
    // still allowed here.
    return
      ch                   >    31 &&
      ch                   !=  127 &&
      ch                   !=   34 &&
      ch                   !=   92 &&
      ch                   !=   60 &&
      ch                   !=   62 &&
      ch                   !=   63 &&
      ch                   !=   '*' &&
      ch                   !=   '/' &&      
      ch                   !=   '|';
  }                                                            
  
  static boolean isAuthority(int ch)
  {
    // Authorities are limited to ASCII letters, digits, '_', '.' and '-'.
    return
      (ch >= 'a' && ch <= 'z') ||
      (ch >= 'A' && ch <= 'Z') ||
      (ch >= '0' && ch <= '9') ||
      (ch == '_') || 
      (ch == '.') ||
      (ch == '-');
  }
    
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////     
    
  private final String scheme;     // never null
  private       String body;       // never null
  
  private int absMode;             // absolute mode
  private String authority;        // authority if absMode = AUTHORITY_ABSOLUTE
  private int backupDepth;         // number of "../" prefixes if relative
  
  private String[] names = NO_NAMES; // depth name parts
  private String fragment;             // #fragment or null
}
