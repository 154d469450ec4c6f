package com.dorraren.ultimatefiletransfer.transfer;

/**
 * A snapshot of a running transfer, carried to the report handler as PROGRESS_START or
 * PROGRESS_UPDATE.
 */
public class TransferProgress extends Transfer {
    public long totalSizeInBytes=0;
    public long bytesTransferred=0;
    public int percentage;
    public long remainingSizeInBytes=0;
    public long transferSpeedInBytes =0;
    /**
     * Shadows Transfer.retries, so which field is read depends on the variable's type.
     */
    public int retries=0;
	public long timeLeft=0,elapsedTime=0;
}
