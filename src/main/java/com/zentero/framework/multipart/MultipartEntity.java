/*
 * Builds a multipart/form-data request body for Apache HttpClient. Text parameters and streams are
 * serialized at once into an in-memory buffer, while files are kept as FileParam objects with
 * prebuilt headers and read from disk only during writing. writeTo emits the buffer, then each
 * file part in the order added, then the closing boundary, and reports the running byte count
 * against getContentLength to the optional ProgressListener. Because buffered parts always come
 * before file parts, the body order can differ from the order of the add calls.
 */
package com.zentero.framework.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

import com.zentero.framework.Logger;

class MultipartEntity implements HttpEntity {
   private static final byte[] CRLF = "\r\n".getBytes();
   private static final byte[] contentTransferHeader = "Content-Transfer-Encoding: 8bit\r\n".getBytes();
   private List<FileParam> fileParams;
   private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
   /**
    * A new random UUID for each entity; getContentType advertises it, and every part's opening
    * line and the closing line are built from it.
    */
   private String boundary = UUID.randomUUID().toString();
   private byte[] closingBoundary;
   private byte[] boundaryLine;
   private ProgressListener progressListener;
   /**
    * Cumulative bytes reported so far; writeTo resets it to zero so that each full write reports
    * from the start.
    */
   private int sentBytes;
   private int totalBytes;


   MultipartEntity( ProgressListener progressListener ) {
      this.fileParams = new ArrayList<FileParam>();
      this.boundaryLine = ( "--" + this.boundary + "\r\n" ).getBytes();
      this.closingBoundary = ( "--" + this.boundary + "--\r\n" ).getBytes();
      this.progressListener = progressListener;
   }


   /**
    * Adds count to the running total and passes that total and the expected total to the listener,
    * if there is one.
    */
   private void updateProgress( int count ) {
      this.sentBytes += count;
      if( this.progressListener != null ) {
         this.progressListener.sendRequestProgressMessage( this.sentBytes, this.totalBytes );
      }

   }


   private byte[] contentTypeHeader( String contentType ) {
      return ( "Content-Type: " + contentType + "\r\n" ).getBytes();
   }


   private byte[] contentDispositionHeader( String name ) {
      return ( "Content-Disposition: form-data; name=\"" + name + "\"\r\n" ).getBytes();
   }


   private byte[] contentDispositionFileHeader( String name, String fileName ) {
      return ( "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n" ).getBytes();
   }


   /**
    * A file part whose header is fixed at construction but whose contents are read only when
    * written; getLength reads the file size again on each call, so the file must keep that size
    * between getContentLength and writeTo.
    */
   private class FileParam {
      private File file;
      private byte[] headerBytes;


      public FileParam( String name, File file, String fileName, String contentType ) {
         this.headerBytes = this.createHeader( name, fileName, contentType );
         this.file = file;
      }


      /**
       * Boundary line, disposition, type, 8bit encoding, then a blank line. The header is built
       * once, so getLength and writeTo count the same bytes.
       */
      private byte[] createHeader( String name, String fileName, String contentType ) {
         ByteArrayOutputStream header = new ByteArrayOutputStream();

         try {
            header.write( MultipartEntity.this.boundaryLine );
            header.write( MultipartEntity.this.contentDispositionFileHeader( name, fileName ) );
            header.write( MultipartEntity.this.contentTypeHeader( contentType ) );
            header.write( MultipartEntity.contentTransferHeader );
            header.write( MultipartEntity.CRLF );
         } catch ( IOException e ) {
            Logger.e( "HttpMultipartEntity", "FileParam createHeader to RequestParamBufferStream exception", e );
         }

         return header.toByteArray();
      }


      /**
       * This must equal what writeTo writes: header, file bytes and the trailing CRLF. It feeds
       * Content-Length.
       */
      public long getLength() {
         // For example, a 1000-byte file with a 150-byte header gives 1000 + 2 + 150 = 1152.
         return this.file.length() + MultipartEntity.CRLF.length + this.headerBytes.length;
      }


      public void writeTo( OutputStream out ) throws IOException {
         out.write( this.headerBytes );
         MultipartEntity.this.updateProgress( this.headerBytes.length );
         // The header is written and counted before the file is opened, so a missing file fails
         // after its header is already in the output.
         FileInputStream input = new FileInputStream( this.file );
         byte[] chunk = new byte[ 4096 ];


         try {
            while( true ) {
               int read = input.read( chunk );
               if( read == -1 ) {
                  out.write( MultipartEntity.CRLF );
                  MultipartEntity.this.updateProgress( MultipartEntity.CRLF.length );
                  out.flush();

                  try {
                     input.close();
                  } catch ( IOException e ) {
                     Logger.w( "HttpMultipartEntity", "Cannot close input stream", e );
                  }

                  return;
               }

               out.write( chunk, 0, read );
               MultipartEntity.this.updateProgress( read );
            }
         } finally {
            // Also closes the file if writing throws; on the normal path the stream was already
            // closed above.
            input.close();
         }
      }
   }


   void addFile( String name, File file, String fileName, String contentType ) {
      this.fileParams.add( new FileParam( name, file, fileName, contentType ) );
   }


   void addParam( String name, String value ) {
      this.addParamWithType( name, value, "text/plain; charset=UTF-8" );
   }


   /**
    * Reads the whole stream into memory now, so its bytes are counted in buffer.size() and the
    * entity stays repeatable; the stream is closed at its end. Any failure, including IOException,
    * is rethrown unchecked.
    */
   void addStream( String name, String fileName, InputStream input, String contentType ) {
      try {
         this.buffer.write( this.boundaryLine );
         this.buffer.write( this.contentDispositionFileHeader( name, fileName ) );
         this.buffer.write( this.contentTypeHeader( contentType ) );
         this.buffer.write( contentTransferHeader );
         this.buffer.write( CRLF );
         byte[] chunk = new byte[ 4096 ];


         while( true ) {
            int read = input.read( chunk );
            if( read == -1 ) {
               this.buffer.write( CRLF );
               this.buffer.flush();

               try {
                  input.close();
               } catch ( IOException e ) {
                  Logger.w( "HttpMultipartEntity", "Cannot close input stream", e );
               }

               return;
            }

            this.buffer.write( chunk, 0, read );
         }
      } catch ( Throwable t ) {
         throw rethrow( t );
      }
   }


   /**
    * Unlike file parts, no Content-Transfer-Encoding line is written. The value is encoded as
    * UTF-8, and a null value throws NullPointerException, which the IOException catch does not
    * catch.
    */
   void addParamWithType( String name, String value, String contentType ) {
      try {
         this.buffer.write( this.boundaryLine );
         this.buffer.write( this.contentDispositionHeader( name ) );
         this.buffer.write( this.contentTypeHeader( contentType ) );
         this.buffer.write( CRLF );
         this.buffer.write( value.getBytes( "UTF-8" ) );
         this.buffer.write( CRLF );
      } catch ( IOException e ) {
         Logger.e( "HttpMultipartEntity", "addParam to RequestParamBufferStream exception", e );
      }

   }


   public void consumeContent() {}


   /**
    * Builds the whole body in memory through writeTo, which resets the counters and fires progress
    * callbacks.
    */
   @Override
   public InputStream getContent() {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      this.writeTo( body );
      return new ByteArrayInputStream( body.toByteArray() );
   }


   @Override
   public Header getContentEncoding() {
      return null;
   }


   @Override
   public long getContentLength() {
      long length = this.buffer.size();

      long partLength;
      FileParam fileParam;
      // The loop's update step copies the running sum back into length: with a 300-byte buffer and
      // file parts of 1152 and 500 bytes, length goes 300, 1452, 1952, and then the closing
      // boundary is added. Any negative part length makes the whole result -1.
      for( Iterator<FileParam> iterator = this.fileParams.iterator(); iterator.hasNext(); length = partLength ) {
         fileParam = iterator.next();
         partLength = fileParam.getLength();
         if( partLength < 0L ) {
            Logger.w( "HttpMultipartEntity", "get FileParam length failed." );
            return -1L;
         }

         partLength += length;
      }

      return length + this.closingBoundary.length;
   }


   @Override
   public Header getContentType() {
      return new BasicHeader( "Content-Type", "multipart/form-data; boundary=" + this.boundary );
   }


   public boolean isChunked() {
      return false;
   }


   /**
    * True because the buffered bytes are kept and the files are reopened on every write.
    */
   @Override
   public boolean isRepeatable() {
      return true;
   }


   public boolean isStreaming() {
      return false;
   }


   @Override
   public void writeTo( OutputStream out ) {
      try {
         this.sentBytes = 0;
         // totalBytes is computed before any bytes are written, so every progress callback in this
         // pass uses the same expected total.
         this.totalBytes = ( int )this.getContentLength();
         // ByteArrayOutputStream.writeTo leaves the buffer intact, so the same bytes can be
         // written again.
         this.buffer.writeTo( out );
         this.updateProgress( this.buffer.size() );
         Iterator<FileParam> iterator = this.fileParams.iterator();


         while( iterator.hasNext() ) {
            FileParam fileParam = iterator.next();
            fileParam.writeTo( out );
         }

         out.write( this.closingBoundary );
         this.updateProgress( this.closingBoundary.length );
      } catch ( Throwable t ) {
         throw rethrow( t );
      }
   }

   // Rethrows any throwable, checked or not, without declaring it.
   private static< T extends Throwable > RuntimeException rethrow( Throwable t ) throws T {
      // The unchecked cast to T lets a checked exception such as IOException leave writeTo and
      // addStream unchanged even though they declare no throws clause; the method never returns,
      // and throw rethrow(t) only satisfies the compiler.
      throw (T)t;
   }
}
