package com.tridium.collection;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.collection.Tables;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * This ord scheme resolves a single cell of a table (BITable).
 *
 */
public class BCellScheme
  extends BOrdScheme
{
  /**
   * Shared instance of the scheme.
   */
  public static final BCellScheme INSTANCE = new BCellScheme();
  
  public static final Type TYPE = Sys.loadType(BCellScheme.class);
  
  private static final Lexicon lex = Lexicon.make(BCellScheme.class);

  private static final String KEY_PARAM_EXCEPTION = "cellscheme.incorrectparameters";
  private static final String KEY_UNDEFINED_COL = "cellscheme.undefinedcolumn";

  
  private static final String CELL_SCHEME = "cell";
  
  /**
   * Gets the scheme's type.
   */
  public Type getType() 
  { 
    return TYPE; 
  }

  /**
   * Constructor.
   */
  public BCellScheme()
  {
    super(CELL_SCHEME);
  }
  
  /**
   * Resolves a cell from within a table.  The ord body consists of
   * the column (index or name) and the row, separated by a comma.
   * Targets that are not tables are passed through unchanged.
   */
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    String body = query.getBody();
    BObject table = base.get();
    // Only a table has cells; any other target comes back unchanged, not as an error.
    if(table instanceof BITable)
    {
      // The body is "column,row", for example "2,5" or "name,5"; any other number of parts is a
      // syntax error.
      String[] params = TextUtil.split(body, ',');
      if(params.length != 2)
      {
        throw new SyntaxException(lex.getText(KEY_PARAM_EXCEPTION, new Object[]{body}));
      }
  
      BITable theTable = (BITable)table;
  
      // get the column
      ColumnList list = theTable.getColumns();
      Column column = null;
      try
      {
        // A numeric first part is taken as a column index and anything else as a column name, so a
        // column whose name is all digits can't be chosen by name.
        int colIndex = Integer.parseInt(params[0]);
        column = list.get(colIndex); 
      }
      catch(NumberFormatException e)
      {
        column = list.get(params[0]);
      }
  
      // A name lookup that matches nothing gives null; an out-of-range index is left to the column
      // list, and EmptyColumnList throws IndexOutOfBoundsException.
      if(null ==  column)
        throw new UnresolvedException(lex.getText(KEY_UNDEFINED_COL, new Object[]{params[0]})); 
  
      // get the row
      BObject cell = null;
      try
      {
        int rowIndex = Integer.parseInt(params[1]);
        cell = Tables.get(theTable, rowIndex, column).as(BObject.class);
      }
      catch(NumberFormatException e)
      {
        // non-numeric row: cursor through the whole table,
        // keeping the cell of the last row.
        TableCursor<?> rowCursor = theTable.cursor();
        // For "col,x" the cell of the last row is returned, and on an empty table the target holds
        // null.
        for( ; rowCursor.next(); )
        {
          BIObject ccell = rowCursor.cell(column);
          cell = ccell.as(BObject.class);
        }
      }
      
      return new OrdTarget(base, cell);
    }
    else
    {
      return new OrdTarget(base, table);
    }
  }
}
