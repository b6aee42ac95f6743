package com.zentero.framework.multipart;

/**
 * Hears how many bytes of a request body are written, against its total.
 */
public interface ProgressListener {
   /**
    * Both counts are bytes of the same body, held as int.
    */
   void sendRequestProgressMessage( int sent, int total );
}
