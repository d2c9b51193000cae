package com.tridium.file.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.function.Supplier;

import javax.baja.file.BAbstractFileStore;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BInputStreamFileStore is a read-only file store whose contents come from
 * a supplier of input streams, with the time and the permissions that it is
 * given.
 */
@NiagaraType
public class BInputStreamFileStore
  extends BAbstractFileStore
{
  /**
   * Make a store.
   *
   * @param path the path of the file
   * @param lastModified when the contents were last changed
   * @param permissions what every user may do with the file
   * @param in opens a stream of the contents
   */
  public BInputStreamFileStore(FilePath path, BAbsTime lastModified, BPermissions permissions, Supplier<InputStream> in)
  {
    // The store has no file space.
    super(null, path);
    this.lastModified = lastModified;
    this.permissions = permissions;
    this.in = in;
  }

  @Override
  public InputStream getInputStream()
  {
    // Each call returns a new stream from the supplier, which the caller must close.
    return in.get();
  }

  @Override
  public long getSize()
  {
    // The size is found by reading all of the contents, again on every call. So the supplier must
    // give a fresh stream from the start each time.
    try (InputStream s = in.get())
    {
      return s.transferTo(OutputStream.nullOutputStream());
    }
    catch (IOException e)
    {
      // getSize declares no checked exception, so a read failure is rethrown unchecked.
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public BAbsTime getLastModified() { return lastModified; }

  @Override
  public boolean isReadonly() { return true; }

  @Override
  public BPermissions getPermissions(BIFile file, Context cx) { return permissions; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInputStreamFileStore.class);

  private final BAbsTime lastModified;
  private final BPermissions permissions;
  private final Supplier<InputStream> in;
}
