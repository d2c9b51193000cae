package com.tridium.data;

/**
 * DataCodec marks the classes that read and write the binary encoding
 * of data tables (DataTableEncoder and DataTableDecoder).
 */
public interface DataCodec
{
}
