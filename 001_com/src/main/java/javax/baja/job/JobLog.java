package javax.baja.job;

import com.tridium.util.ThrowableUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.baja.sys.BAbsTime;
import javax.baja.util.BFormat;

/**
 * JobLog is a container for log items.
 *
 * Item ids used here: 0 message, 1 started, 3 success, 4 failed.
 */
public final class JobLog
{
  public JobLog()
  {
    // With -1, the first added item gets sequence number 0.
    this(-1);
  }

  public JobLog(long initialSequenceNumber)
  {
    sequenceNumber = initialSequenceNumber;
    // The initial sequence number is the number the first added item will get, one past the
    // constructor argument.
    this.initialSequenceNumber = initialSequenceNumber+1; 
  }

  public int size() { return items.size(); }
  public JobLogItem getItem(int i) { return items.get(i); }
  public JobLogItem[] getItems() { return items.toArray(new JobLogItem[0]); }

  public void setLimit(int limit) 
  { 
    this.limit = limit; 
    // A negative limit means unlimited; a lower limit trims the oldest items at once.
    if (this.limit > -1)
    {
      while (items.size() > limit) items.remove(0);
    }
  }

  public int getLimit() { return limit; }

/////////////////////////////////////////////////////////////////
// Convenience utilities
////////////////////////////////////////////////////////////////
  /**
   * Start a job.
   */
  public void start(String message)
  {
    add(new JobLogItem(1, message));
  }
  
  public void start(String message, String lexCategory, String[] messageArgs)
  {
    add(new JobLogItem(1, message, lexCategory, messageArgs));
  }

  /**
   * Success - mark the current log item as success and append the message.
   */
  public void endSuccess(String message)
  {
    end(3, message, null);
  }

  public void endSuccess(String message, String lexCategory, String[] messageArgs)
  {
    end(3, message, lexCategory, messageArgs, null);
  }
  
  /**
   * Success - Mark the current log item as SUCCESS.
   */
  public void endSuccess()
  {
    end(3, null, null);
  }
  
  /**
   * Failed - mark the current log item as failed. and append the message.
   */
  public void endFailed(String message, Throwable t)
  {
    end(4, message, t);
  }
  
  /**
   * Failed - mark the current log item as failed. and append the message localized with the provided category.
   */
  public void endFailed(String message, String lexCategory, String[] messageArgs, Throwable t)
  {
    end(4, message, lexCategory, messageArgs, t);
  }
  
  /**
   * Failed - mark the current log item as failed.
   */
  public void endFailed(Throwable t)
  {
    end(4, null, t);
  }

  /**
   * Failed - mark the current log item as failed. and append the message.
   */
  public void endFailed(String message)
  {
    end(4, message, null);
  }

  /**
   * Failed - mark the current log item as failed. and append the message localized with the provided pattern and category.
   */
  public void endFailed(String message, String lexPattern, String[] subs)
  {
    end(4, message, lexPattern, subs, null);
  }
  
  /**
   * End - mark the current log item with the set state and append the message.
   */
  public void end(int id, String message, Throwable t)
  {
    // Ends only the most recent item; on an empty log the call does nothing.
    JobLogItem item = items.isEmpty() ? null : items.get(items.size()-1);
    if (item == null) return;    
    
    //set the id and timestamp
    item.id = id;
    item.timestamp = BAbsTime.make();
    
    //append the message
    if (message != null && !message.isEmpty()) item.message = item.message + "; " + message;
    
    //set the details
    if (t != null) item.details = ThrowableUtil.dumpToString(t);
  }  
  
  /**
   * End - mark the current log item with the set state and append the message localized using the provided pattern and category. 
   */
  public void end(int id, String message, String lexPattern, String[] subs, Throwable t)
  {
    JobLogItem item = items.isEmpty() ? null : items.get(items.size()-1);
    if (item == null) return;    
    
    //set the id and timestamp
    item.id = id;
    item.timestamp = BAbsTime.make();
    
    //append the message
    if (message != null && !message.isEmpty())
    {
      // The lexicon pattern is used for the appended text only; the existing text is kept as it
      // is.
      String msg = BFormat.getLexiconPattern(message, lexPattern, subs);
      item.message = item.message + "; " + msg;
    }
    
    //set the details
    if (t != null) item.details = ThrowableUtil.dumpToString(t);
  } 
  
  /**
   * message method is for setting a general message for the log item
   * @param message String log message
   */
  public void message(String message)
  {
    add(new JobLogItem(0, message));
  }
  
  public void message(String message, String lexCategory, String[] messageArgs)
  {
    add(new JobLogItem(0, message, lexCategory, messageArgs));
  }

  public void message(String message, String lexCategory, String messageArg)
  {
    add(new JobLogItem(0, message, lexCategory, new String[] {messageArg}));
  }
    
  public void message(String message, String lexCategory)
  {
    add(new JobLogItem(0, message, lexCategory, null));
  }
  
  /**
   * message method is for setting a general message for a successful log item.
   * @param message String log message
   */
  public void success(String message)
  {
    add(new JobLogItem(3, message));
  }
  
  /**
   * success method is a convenience method for adding a translatable success message.
   * @param message The message pattern to display.
   * @param lexCategory The category to translate the message pattern.
   * @param messageArg A single formatting parameter.
   */
  public void success(String message, String lexCategory, String messageArg)
  {
    add(new JobLogItem(3, message, lexCategory, new String[] {messageArg}));
  }

  /**
   * success method is a convenience method for adding a successful log item with static message.
   * @param message The static message for the log item.  No arguments. 
   * @param lexCategory The category to translate the message pattern.
   */
  public void success(String message, String lexCategory)
  {
    add(new JobLogItem(3, message, lexCategory, null));
  }

  public void success(String message, String lexCategory, String[] messageArgs)
  {
    add(new JobLogItem(3, message, lexCategory, messageArgs));
  }
  
  /**
   * failed method shortcut to add a new failed jobLogItem.
   * @param message String details of the failure.
   */
  public void failed(String message)
  {
    add(new JobLogItem(4, message));
  }

  /**
   * failed method shortcut to add a new failed jobLogItem.
   * @param message String details of the failure.
   * @param lexCategory String lexicon category for the message pattern.
   * @param subs String array of substitution options for the message pattern.
   */
  public void failed(String message, String lexCategory, String[] subs)
  {
    add(new JobLogItem(4, message, lexCategory, subs));
  }
  
  /**
   * failed method shortcut to add a new failed jobLogItem.
   * @param message String details of the failure.
   * @param lexCategory String lexicon category for the message pattern.
   * @param sub1 String substitution for the message pattern.
   */
  public void failed(String message, String lexCategory, String sub1)
  {
    add(new JobLogItem(4, message, lexCategory, new String[] {sub1}));
  }  

  /**
   * failed method shortcut to add a new failed jobLogItem.
   * @param message String details of the failure.
   * @param lexCategory String lexicon category for the message pattern.
   */
  public void failed(String message, String lexCategory)
  {
    add(new JobLogItem(4, message, lexCategory, null));
  }
  
  /**
   * failed method shortcut to add a new failed jobLogItem.
   * @param message String details of the failure.
   * @param cause Throwable that caused the failure.
   */
  public void failed(String message, Throwable cause)
  {
    add(new JobLogItem(4, message, cause));
  }

  /**
   * failed method shortcut to add a new failed jobLogItem.
   * @param message String details of the failure.
   * @param lexCategory String lexicon category for the message pattern.
   * @param subs String array of substitution options for the message pattern.
   * @param cause Throwable that caused the failure.
   */
  public void failed(String message, String lexCategory, String[] subs, Throwable cause)
  {
    add(new JobLogItem(4, message, lexCategory, subs, cause));
  }

  /**
   * failed method shortcut to add a new failed jobLogItem.
   * @param message String details of the failure.
   * @param lexCategory String lexicon category for the message pattern.
   * @param sub1 String substitution for the message pattern.
   * @param cause Throwable that caused the failure.
   */
  public void failed(String message, String lexCategory, String sub1, Throwable cause)
  {
    add(new JobLogItem(4, message, lexCategory, new String[] {sub1}, cause));
  }
  
  /**
   * failed method shortcut to add a new failed jobLogItem.
   * @param message String details of the failure.
   * @param lexCategory String lexicon category for the message pattern.
   * @param cause Throwable that caused the failure.
   */
  public void failed(String message, String lexCategory,  Throwable cause)
  {
    add(new JobLogItem(4, message, lexCategory, null, cause));
  }  
  
  /**
   * Add a pre-constructed item.
   */
  public void add(JobLogItem item)
  {   
    items.add(item);
    // The sequence number counts every add, including items later trimmed, so it always matches
    // the newest item.
    sequenceNumber++;

    if (limit > -1)
    {
      while (items.size() > limit) items.remove(0);
    }
  }

  /**
   * encode returns a string representation of the logitems with a \n delimiter.
   */
  public String encode()
  {
    StringBuffer sb = new StringBuffer();
    for(int i=0; i<size(); i++) sb.append(getItem(i).encode()).append('\n');
    
    return sb.toString(); 
  }
                                                     
  /**
   * decode converts a string representation of the job log into a jobLog object. The string 
   * representation will have encoded logItems delimited by a \n.
   */
  public static JobLog decode(String train)
    throws Exception
  {
    JobLog jl = new JobLog();
    
    // Items are split on newlines, so an encoded item must not contain a raw newline; empty lines
    // are skipped.
    StringTokenizer st = new StringTokenizer(train, "\n");
    while (st.hasMoreTokens()) jl.add(JobLogItem.decode(st.nextToken()));
    
    return jl;
  }

  void setJob(BJob job) { this.job = job; }
  
  BJobLogSequence getSequenceFrom(long seqNum)
  {
    // A request past the newest number returns empty, keeping initialSequenceNumber so callers can
    // detect a reset.
    if ((size() == 0) || (seqNum > sequenceNumber))
    {
      return new BJobLogSequence(new JobLogItem[0], initialSequenceNumber, -1, -1);
    }

    JobLogItem[] items = getItemsFrom(seqNum);

    // Numbers are contiguous, so the first returned item is the newest number minus count plus
    // one; e.g. 3 items ending at 9 start at 7.
    long start = this.sequenceNumber - (items.length-1);
    long end = sequenceNumber;

    return new BJobLogSequence(items, initialSequenceNumber, start, end);
  }

  private long firstSequenceNumber()
  {
    int sz = size();

    if (sz == 0)
    {
      return -1;
    }

    // Numbers of retained items run contiguously up to sequenceNumber; e.g. 4 items ending at 10
    // start at 7.
    return sequenceNumber - (sz-1);
  }

  private JobLogItem[] getItemsFrom(long seqNum)
  {
    long firstSeqNum = firstSequenceNumber();

    // if there are no items then do nothing
    if (firstSeqNum > -1)
    {

      // e.g. first = 5  seq = 3  i = max(3, 5) - 5 = 5 - 5 = 0
      // e.g. first = 5  seq = 7  i = max(7, 5) - 5 = 7 - 5 = 2
      int i = (int)(Math.max(seqNum, firstSeqNum)-firstSeqNum);

      int size = items.size();

      // An index equal to size yields an empty array rather than an error.
      if (i >= 0 && i <= size)
      {
        JobLogItem[] itemsFrom = new JobLogItem[size-i];
        items.subList(i, size).toArray(itemsFrom);
        return itemsFrom;
      }
    }

    return new JobLogItem[0];
  }

////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  /**
   * The list of log items associated with the log.
   */
  List<JobLogItem> items = new ArrayList<JobLogItem>();

  /**
   * If the limit is set (zero or greater), then the size of the log is truncated
   * on adding items.
   */
  int limit = -1;

  /**
   * The sequence number, increases each time a new log item is added.
   */
  long sequenceNumber;

  /**
   * The sequence number of the first item added to this log.
   */
  long initialSequenceNumber;

  BJob job;
  
}
