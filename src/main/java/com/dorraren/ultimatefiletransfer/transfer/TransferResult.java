package com.dorraren.ultimatefiletransfer.transfer;

import java.io.File;

/**
 * The outcome sent as PROGRESS_COMPLETED; resultCode takes the Transfer.RESULT_ values.
 */
public class TransferResult extends Transfer{

    public int resultCode;
    /**
     * For a receive, this points to the final file only after a successful rename.
     */
    public File transferredFile;
    public long totalSizeInBytes=0,bytesTransferred=0;
    // TODO -> MAKE IT INT!
    public long elapsedTime=0,speedInBytes=0;
}
