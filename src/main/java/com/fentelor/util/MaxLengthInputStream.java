/*
 * Wraps a stream so that at most maxLen bytes can be read or skipped; after that, reads return end
 * of stream. If the underlying stream ends early, it throws IOException. close reaches the wrapped
 * stream only when allowExplicitClose is set.
 */
package com.fentelor.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Protects against exceeding a maximum length when reading from an
 * <code>InputStream</code>.
 */
public class MaxLengthInputStream extends FilterInputStream
{
   private int maxLen;
   private boolean allowExplicitClose;
   
   public MaxLengthInputStream(InputStream stream, int maxLen, boolean allowExplicitClose)
   {
      super(stream);
      this.maxLen = maxLen;
      this.allowExplicitClose = allowExplicitClose;
   }
   
   public int read(byte[] b, int off, int len) throws java.io.IOException
   {
      if (maxLen <= 0)
         return -1;
      
      // Example: with 10 bytes left, a request for 64 asks the wrapped stream for only 10.
      len = Math.min(len, maxLen);
      
      int n = in.read(b, off, len);

      if (n < 0)
         throw unexpectedEOF();
      
      maxLen -= n;
      return n;
   }
   
   public int read() throws java.io.IOException
   {
      if (maxLen <= 0)
         return -1;
      
      int val = in.read();
      
      if (val < 0)
         throw unexpectedEOF();
      
      maxLen--;
      return val;
   }
   
   public long skip(long count) throws java.io.IOException
   {
      // Skipping is capped by the remaining limit, so with 0 left it returns 0 without touching
      // the wrapped stream.
      count = Math.min(count, maxLen);

      if (count > 0)
      {
         int n = (int) in.skip(count);
         
         if (n < 0)
            throw unexpectedEOF();
         
         maxLen -= n;
         return n;
      }
      
      return 0;
   }
   

   public void close() throws java.io.IOException
   {
      // When not allowed, close does nothing, so code that closes this wrapper leaves the wrapped
      // stream open.
      if (this.allowExplicitClose)
      {
         super.close();
      }
   }
   
   private IOException unexpectedEOF()
   {
      return new IOException("MaxLengthInputStream should have "+
                                       maxLen+" bytes remaining but underlying stream returned EOF");
   }
   
}
