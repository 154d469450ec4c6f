/*
 * Runs the file-transfer loop for one side of a socket link: as master it drains a queue of
 * transfers, as slave it serves requests the master sent. add queues work and asks the controller
 * to connect, and onConnected stores the socket streams and sets isConnected, which run checks
 * before doing anything. The master sends a GET or PUT request through the controller and then
 * receives or sends the file; the slave learns of the request through onRequestFromMaster, which
 * records remoteTransfer and a pending state for run to pick up. Both sides use one wire format:
 * two header bytes, an eight-byte size, a 16-byte digest, the file data, and then a 16-byte digest
 * returned by the receiver. Progress and results go to the report listener, and when the master's
 * queue is empty it shuts both sides down.
 */
package com.dorraren.ultimatefiletransfer.transfer;

import android.os.Environment;
import android.util.Log;

import com.dorraren.ultimatefiletransfer.layer.SocketWrapper;
import com.dorraren.ultimatefiletransfer.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Thread doing the actual file transfers over the socket.
 */
public class TransferThread extends Thread {
	
	private static final String TAG = "TransferThread";
	/**
	 * Master and general states kept in transferState; the slave states below use values from 10
	 * up in the same field, so the two sets never overlap.
	 */
	public static final int STATE_IDLE = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_RECEIVE = 3;
	public static final int STATE_SEND = 4;
	public static final int STATE_SHUTTING_DOWN = 5;

	/**
	 * PENDING values are set by onRequestFromMaster and mean run has not started the work yet; run
	 * moves to the matching non-pending value before transferring, so one request is handled once.
	 */
	public static final int SLAVE_STATE_RECEIVE_PENDING = 10;
	public static final int SLAVE_STATE_SEND_PENDING = 11;
	public static final int SLAVE_STATE_SEND = 12;
	public static final int SLAVE_STATE_RECEIVE = 13;
	/**
	 * Compared with the transfer's retry count after a failed send.
	 */
	private static final int MAX_ALLOWED_RETRIES = 3;


	  // Fields
	volatile boolean isRunning;
	/**
	 * Volatile so that a change made from another thread is seen by the run loop without locking.
	 */
	volatile boolean isConnected;
	/**
	 * Set only in onConnected; it picks which branch of run executes.
	 */
	boolean isMaster; // true if master, false if slave
	/**
	 * Holds one of the STATE_ or SLAVE_STATE_ values; on the slave, run polls it to find pending
	 * work.
	 */
	volatile int transferState;
	
	/**
	 * Master's pending transfers in FIFO order, guarded by this object's monitor, which both add
	 * and run take.
	 */
	Queue<Transfer> transferQueue;
	Transfer.TransferControllerListener controllerListener;
	Transfer.TransferReportListener reportListener;
	/**
	 * Streams of the current socket, set by onConnected; sendFile and receiveFile report a socket
	 * error when either is null.
	 */
	OutputStream outputStream;
	InputStream inputStream;	
	SocketWrapper socket;
	
	/**
	 * Request codes that onRequestFromMaster switches on; any other code falls through and does
	 * nothing.
	 */
	public static final int GET_REQUEST = 0xbb;
	public static final int PUT_REQUEST = 0xaa;
	public static final int BYE_REQUEST = 0xcc;
	/**
	 * The transfer named in the master's last GET or PUT; the slave branch of run sends or
	 * receives it.
	 */
	private Transfer remoteTransfer;


	/**
	 * Constructor for the TransferThread
	 * @param reportListener - Receives transfer start, progress and completion reports
	 * @param controllerListener - Sets up the connection and sends requests to the remote side
	 */
	public TransferThread(Transfer.TransferReportListener reportListener, Transfer.TransferControllerListener controllerListener) {
		this.reportListener = reportListener;
		this.controllerListener = controllerListener;
		// isRunning starts true so the loop runs once the thread is started, though it still waits
		// for a connection.
		this.isRunning = true;
		this.transferQueue = new LinkedList<Transfer>();
	}
	public void forceConnect() {
		// Unlike add, this does not set STATE_CONNECTING, so calls made before a connection exists
		// can each call setupConnection.
		if ((!isConnected) && (transferState != STATE_CONNECTING)) {
			controllerListener.setupConnection();
		}
	}
	public void resetStateToIdle() {
		// Marks the link down so run idles until the next onConnected, and so the next add asks
		// for a new connection.
		isConnected = false;
		transferState = STATE_IDLE;
	}
	public void onConnected(boolean isMaster, SocketWrapper socket) {
		this.isMaster =isMaster;
		this.socket = socket;
		// If either stream cannot be obtained, isConnected stays false and the state is untouched,
		// so run keeps waiting.
		try {
			this.inputStream = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG,"InputStream failed!");
			this.isConnected = false;
			return;
		}
		try {
			this.outputStream = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG,"OutputStream failed!");
			this.isConnected = false;
			return;
		}
		isConnected = true;
		// A slave keeps a request that the master sent before this socket was ready.
		if (isMaster) transferState = STATE_IDLE;
	}
	/**
	 * Synchronized 
	 * @param transfer
	 */
	synchronized public void add(Transfer transfer) {
		transferQueue.add(transfer);
		Log.d(TAG, "Add transfer request status - "+(isConnected ? "connected" : "disconnected") +
				" state: " + transferState +" isRunning: "+this.isRunning()+" isMaster: "+isMaster);
		// Setting STATE_CONNECTING before setupConnection means several adds in a row trigger only
		// one connection attempt.
		if ((!isConnected) && (transferState != STATE_CONNECTING)) { 
			transferState = STATE_CONNECTING;
			controllerListener.setupConnection();
		}
	}
	
	public void onRequestFromMaster( int request, Transfer transfer) {
		// Only the slave acts on requests; this records the work and the run loop performs it. GET
		// means the slave must send remoteTransfer, PUT means it must receive it.
		if (isMaster) return;
		switch (request) {
		case BYE_REQUEST:
			Log.d(TAG, "Master requested shutdown!");
			// On the slave, performShutdown sends nothing back; it only stops the loop.
			this.performShutdown();
			break;
		case GET_REQUEST:
			this.remoteTransfer = transfer;
			this.transferState = SLAVE_STATE_SEND_PENDING;
			break;
		case PUT_REQUEST:
			this.remoteTransfer = transfer;
			this.transferState = SLAVE_STATE_RECEIVE_PENDING;
			break;

		}
	}

	/**
	 * Main Control loop 
	 * */
	public void run() {
		Log.d(TAG,"Transfer Loop is running...");
		while (isRunning && !isInterrupted()) {
			// Loops without pausing until onConnected sets isConnected.
			if (!isConnected) {
				continue;
			}
			if (!isMaster) {
				if (transferState == TransferThread.SLAVE_STATE_RECEIVE_PENDING) {
					
					// Checks for a file with the same base name in the destination folder and
					// tells the master before the data starts; for filename a/b.txt and
					// destination /x it checks /x/b.txt.
					boolean isFileExists = new File(remoteTransfer.destinationPath, new File(remoteTransfer.filename).getName()).exists();
					controllerListener.sendSlaveReadyRequest(remoteTransfer.transferId, isFileExists);
					// The state leaves PENDING before receiving, so the next pass does not repeat
					// this request.
					transferState = SLAVE_STATE_RECEIVE;
					boolean isSuccess = receiveFile(remoteTransfer);
					if (!isSuccess) {
						Log.d(TAG,"Slave Receive Failed");
					}
				}
				if (this.transferState == TransferThread.SLAVE_STATE_SEND_PENDING) {
					this.transferState = SLAVE_STATE_SEND;
					boolean isSuccess = sendFile(remoteTransfer);
					if (!isSuccess) {
						Log.d(TAG,"Slave Send Failed!");
					}
				}
				
				// The slave never touches the queue; it only waits for the next master request.
				continue;
			}
			Transfer currentTransfer;
			// Under the lock that add takes, so the queue is never changed by two threads at once
			// and no transfer is added between the empty check and the shutdown.
			synchronized (this) {
				if (this.transferQueue.isEmpty()) {
					// An empty queue ends the master's session: performShutdown tells the peer to
					// stop, and the return ends this thread, so the closing log line below is not
					// reached.
					performShutdown();
					return;
				}
				currentTransfer = this.transferQueue.poll();
			}
			if (currentTransfer.transferType == Transfer.TYPE_RECEIVE) { // incoming
				// The request goes out first so the peer knows to start sending; receiveFile then
				// blocks on the socket for the header.
				controllerListener.sendGetRequest(currentTransfer);
				transferState = STATE_RECEIVE;
				boolean isSuccess = receiveFile(currentTransfer);
				if (!isSuccess) {
					Log.d(TAG, "Error Receiving... should reschedule");
				}
			}
			if (currentTransfer.transferType == Transfer.TYPE_SEND) { // outgoing
				if (!controllerListener.sendPutRequest(currentTransfer)) {
					// The peer never got the request: nothing is sent, and the send is reported failed.
					TransferResult notSent = new TransferResult();
					notSent.transferId = currentTransfer.transferId;
					notSent.transferType = Transfer.TYPE_SEND;
					notSent.transferState = Transfer.STATE_FAILED;
					notSent.resultCode = Transfer.RESULT_SOCKET_ERROR;
					notSent.filename = currentTransfer.filename;
					reportListener.onTransferCompleted(notSent);
					continue;
				}
				// STATE_SEND is set only after the peer has accepted the PUT request.
				transferState = STATE_SEND;
				boolean isSuccess = sendFile(currentTransfer);
				if (!isSuccess) {
					Log.d(TAG, "Error Receiving... should reschedule");
					currentTransfer.retries++;
					if (currentTransfer.retries < MAX_ALLOWED_RETRIES) {
						//reschedule
					}
				}
			}
		}
		Log.d(TAG,"Transfer Loop is finished...");
	}
	/**
	 * Send file via Socket
	 * @param transfer
	 * @return true if the file was sent
	 */
	private boolean sendFile(Transfer transfer) {
		Log.d(TAG,"Send file...");
		// The result starts as FAILED, so each early return below reports failure without setting
		// the state again.
		TransferResult transferResult = new TransferResult();
		transferResult.transferType = Transfer.TYPE_SEND;
		transferResult.transferState = Transfer.STATE_FAILED;
		transferResult.filename = transfer.filename;
		transferResult.transferMethod = transfer.transferMethod;
		transferResult.transferGroup = transfer.transferGroup;
		transferResult.sourcePath = transfer.sourcePath;
		transferResult.destinationPath = transfer.destinationPath;
		if (inputStream == null || outputStream == null) {
			transferResult.resultCode = Transfer.RESULT_SOCKET_ERROR;
			reportListener.onTransferCompleted(transferResult);
			return false;
		}
		File fileToSend = new File(transfer.sourcePath, transfer.filename);
		Log.d(TAG,"File to send: "+fileToSend.getAbsolutePath());
		Log.d(TAG,"File "+(fileToSend.exists()?" does exists!":"doesn't exists"));
		TransferProgress transferProgress = new TransferProgress();
		transferProgress.transferMethod = transfer.transferMethod;
		transferProgress.sourcePath = transfer.sourcePath;
		transferProgress.destinationPath = transfer.destinationPath;
		transferProgress.filename = transfer.filename;
		// File.length gives 0 for a missing file, so the start report can show size 0 before the
		// open below fails with RESULT_FILE_NOT_FOUND.
		transferProgress.totalSizeInBytes = fileToSend.length();
		Log.d(TAG,"fileToSend size is: "+transferProgress.totalSizeInBytes);
		transferProgress.transferGroup = transfer.transferGroup;
		transferProgress.transferType = Transfer.TYPE_SEND;
		transferProgress.transferState = Transfer.STATE_PREPARING;
		reportListener.onTransferStart(transferProgress);
		// - Send file.
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(fileToSend);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			transferResult.resultCode = Transfer.RESULT_FILE_NOT_FOUND;
			reportListener.onTransferCompleted(transferResult);
			return false;
			
		}
		long transferStartTime = 0;
		try {
			// - Report to the user the file information.
			transferProgress.transferId = transfer.transferId;
			transferProgress.sourcePath = transfer.sourcePath;
			transferProgress.destinationPath = transfer.destinationPath;
			transferProgress.filename = transfer.filename;
			transferProgress.totalSizeInBytes = fileToSend.length();
			transferProgress.transferGroup = transfer.transferGroup;
			transferProgress.transferType = Transfer.TYPE_SEND;
			transferProgress.transferState = Transfer.STATE_STARTED;
			Log.d(TAG,"Filename: "+transferProgress.filename+" SourcePath: "+transferProgress.sourcePath);
			reportListener.onTransferProgress(transferProgress);
			// - First the header
			outputStream.write(Transfer.HEADER_MSB);
			outputStream.write(Transfer.HEADER_LSB);
			// - Now send the size of the file (long, 8 bytes)
			outputStream.write(Utils.longToByteArray((fileToSend.length())));
			Log.v(TAG,"file size in bytes: "+Utils.longToByteArray((fileToSend.length())).length);
			// - Send the digest (16 bytes)
			byte[] digest = Utils.getDigest(fileToSend);
			Log.d(TAG, "Sent digest (size): "+digest.length);
			outputStream.write(digest);
			// - Finally the file data in chunks
			transferProgress.transferState = Transfer.STATE_TRANSFERRING;
			transferStartTime = System.currentTimeMillis();
			reportListener.onTransferProgress(transferProgress);
			BufferedInputStream bytesRead = new BufferedInputStream(
					fileInputStream, Transfer.SENDER_BUFFER_SIZE);
			byte[] buffer = new byte[Transfer.SENDER_BUFFER_SIZE];
			long previousTransferSpeed = 0; // this is used for data smoothing
			int previousProgressPercentage = 0; // used to report only when the percentage changed
			int readNumBytes = 0;
			 
			// Each chunk is written as soon as it is read; for an empty file the loop body never
			// runs, so the size of zero is never divided by.
			while((readNumBytes = bytesRead.read(buffer))!=-1) {
				outputStream.write(buffer, 0, readNumBytes);
				transferProgress.bytesTransferred += readNumBytes;

				
				transferProgress.elapsedTime = System.currentTimeMillis() - transferStartTime;
				
				// The percentage is floored: 512 of 2048 bytes gives 25.0, so 25, and 2047 of 2048
				// still gives 99.
				double progress = (((double) transferProgress.bytesTransferred / 
												(double) transferProgress.totalSizeInBytes)) * 100;
				
				transferProgress.percentage = (int)Math.floor(progress);
				previousTransferSpeed = transferProgress.transferSpeedInBytes;
				if (transferProgress.elapsedTime > 0) {
					// Bytes per second with integer division before the multiply: 5000 bytes in
					// 2000 ms gives 5000/2000 = 2, then 2000. The next line keeps 90 percent of
					// the old value, so previous 1000 and new 2000 give 1100.
					transferProgress.transferSpeedInBytes =  transferProgress.bytesTransferred / transferProgress.elapsedTime * 1000;
					transferProgress.transferSpeedInBytes =  Math.round(0.9f *previousTransferSpeed + (1 - 0.9f) * transferProgress.transferSpeedInBytes);
				}
				// Reports only when the floored percentage differs from the last chunk's, so the
				// listener does not get one report per chunk.
				if (transferProgress.percentage != previousProgressPercentage) {
					Log.d(TAG, "PREV Transfer in Bytes: " + previousTransferSpeed);
					Log.d(TAG, "Transfer in Bytes: " + transferProgress.transferSpeedInBytes);
					reportListener.onTransferProgress(transferProgress);
				}
				previousProgressPercentage = transferProgress.percentage;
			}
			// The file is closed once all data is written, before waiting for the reply.
			fileInputStream.close();
			
			// - Finally get the return digest as confirmation
			outputStream.flush();
			Log.v(TAG,"Data sent.  Waiting for return digest as confirmation");
			transferProgress.transferState = Transfer.STATE_VALIDATING;
			reportListener.onTransferProgress(transferProgress);
			// Blocks until 16 bytes of the receiver's reply have arrived, reading one byte at a
			// time.
			byte[] returnDigest = new byte[16];
			byte[] tmpHeader = new byte[1];
			int counter = 0;
			while (true)
			{
				inputStream.read(tmpHeader,0, 1);
				returnDigest[counter++] =  tmpHeader[0];
				if (counter == 16) {
					break;
				}
			}

			// receiveFile echoes the sender's digest on a match and its own computed digest
			// otherwise, so any corruption shows up as a mismatch here.
			if (Utils.isDigestMatch(digest, returnDigest)) {
				Log.v(TAG,"Digest matched RESULT_OK.  Data was received RESULT_OK.");
				transferResult.resultCode = Transfer.RESULT_OK;
				transferResult.transferState = Transfer.STATE_COMPLETED;
			} else {
				Log.e(TAG,"Digest did not match.  Might want to resend.");
				transferResult.resultCode = Transfer.RESULT_CHECKSUM_FAILED;
				transferResult.transferState = Transfer.STATE_FAILED;
			}
			transferResult.bytesTransferred = transferProgress.bytesTransferred;
			transferResult.totalSizeInBytes = transferProgress.totalSizeInBytes;
			transferResult.transferGroup = transferProgress.transferGroup;
			transferResult.transferId = transferProgress.transferId;
			transferResult.transferMethod = transferProgress.transferMethod;
			transferResult.transferredFile = fileToSend;
			transferResult.elapsedTime = System.currentTimeMillis() - transferStartTime;
			// A transfer finished within the same millisecond has an elapsed time of 0 and gets
			// speed 0 instead of a division by zero.
			transferResult.speedInBytes = transferProgress.elapsedTime > 0
					? transferProgress.bytesTransferred / transferProgress.elapsedTime * 1000 : 0;
			Log.v(TAG,"NEED TO Closing the client socket.");
			outputStream.flush();
		} catch (Exception e) {
			// Any failure after the file is opened, such as a socket that breaks midway, closes
			// the file and reports a socket error.
			Log.e(TAG,e.toString());
			try {
				fileInputStream.close();
			} catch (IOException ignored) {
			}
			transferResult.transferState = Transfer.STATE_FAILED;
			transferResult.resultCode = Transfer.RESULT_SOCKET_ERROR;
			reportListener.onTransferCompleted(transferResult);
			return false;
		}
		// Elapsed time is measured again so that it includes the final flush.
		transferResult.elapsedTime = System.currentTimeMillis() - transferStartTime;
		transferResult.filename = transferProgress.filename;
		transferResult.transferredFile = fileToSend;
		reportListener.onTransferCompleted(transferResult);
		return true;
	}
	private boolean receiveFile(Transfer transfer) {
		Log.d(TAG,"Receive file...");
		TransferResult transferResult = new TransferResult();
		transferResult.transferId = transfer.transferId;
		transferResult.transferMethod = transfer.transferMethod;
		transferResult.transferType = Transfer.TYPE_RECEIVE;
		// Stays FAILED unless the digest matches; only that path sets COMPLETED and RESULT_OK.
		transferResult.transferState = Transfer.STATE_FAILED;
		transferResult.filename = transfer.filename;
		transferResult.transferGroup = transfer.transferGroup;
		transferResult.sourcePath = transfer.sourcePath;
		transferResult.destinationPath = transfer.destinationPath;
		TransferProgress transferProgress = new TransferProgress();
		transferProgress.transferId = transfer.transferId;
		transferProgress.transferMethod = transfer.transferMethod;
		transferProgress.transferState = Transfer.STATE_PREPARING;
		transferProgress.transferGroup = transfer.transferGroup;
		transferProgress.transferType = Transfer.TYPE_RECEIVE;
		transferProgress.filename = transfer.filename;
		transferProgress.sourcePath = transfer.sourcePath;
		transferProgress.destinationPath = transfer.destinationPath;
		if (inputStream == null || outputStream == null) {
			transferResult.resultCode = Transfer.RESULT_SOCKET_ERROR;
			reportListener.onTransferCompleted(transferResult);
			return false;
		}
		
		// Display message for preparation stage.
		reportListener.onTransferStart(transferProgress);
		int readNumBytes = 0;
		boolean headerAcquired = false;
		long transferStartTime = 0;
		int percentage = 0;
		int tmpPercent = -1;
		OutputStream tempFileStream = null;
		try {
			byte[] buffer = new byte[Transfer.TRANSMISSION_HEADER_SIZE];
			byte[] digest = new byte[16];
			byte[] sizeBuffer;
			// - Receive header, file size and digest.  First read the header
			byte[] tmpHeader = new byte[1];
			int counter = 0;
			// Create a temporary file to store the received content.
			
			File tempFile = File.createTempFile(new File(transfer.filename).getName()+"_"+Long.toString(System.currentTimeMillis()),".part", 
					new File(Environment.getExternalStorageDirectory() +"/download/"));

			// The file was created in the download folder of external storage, with the base
			// filename plus the current milliseconds as prefix and .part as suffix; createTempFile
			// adds a unique part to the name. On success this temp file is reported as
			// transferredFile.
			Log.d(TAG,"Created temp file -> "+tempFile.getAbsolutePath());
			tempFileStream = new BufferedOutputStream(new FileOutputStream(tempFile));
			byte[] data = new byte[Transfer.RECEIVER_BUFFER_SIZE];

			transferStartTime = System.currentTimeMillis();

			transferProgress.transferState = Transfer.STATE_STARTED;
			// Second start report, now STARTED, sent once the temp file is open.
			reportListener.onTransferStart(transferProgress);
			while(true)
			{
				if (!headerAcquired) {

					// The header is read one byte per pass of the loop and is only checked once
					// counter reaches TRANSMISSION_HEADER_SIZE.
					inputStream.read(tmpHeader,0, 1);

					buffer[counter++] =  tmpHeader[0];
					
					if (counter == Transfer.TRANSMISSION_HEADER_SIZE) {
						// Wrong marker bytes mean the stream is not at the start of a transfer, so
						// the receive stops with RESULT_INVALID_HEADER.
						if ((buffer[0] != Transfer.HEADER_MSB) || (buffer[1] != Transfer.HEADER_LSB)) {
							Log.e(TAG, "Did not receive correct header.  Closing socket");
							tempFileStream.close();
							transferResult.resultCode = -1;
							transferResult.elapsedTime = System.currentTimeMillis() - transferStartTime;
							transferResult.resultCode = Transfer.RESULT_INVALID_HEADER;
							reportListener.onTransferCompleted(transferResult);
							return false;
						} else {
							Log.v(TAG, "Valid Header Received.  Now obtaining file length");
							
							// Bytes 2 to 9 hold the size and the rest, up to the header size, the
							// digest, in the order sendFile writes them.
							sizeBuffer = Arrays.copyOfRange(buffer, 2, 10);
							
							digest = Arrays.copyOfRange(buffer, 10, Transfer.TRANSMISSION_HEADER_SIZE);
							
							// Compute remaining number of bytes to be received.
							headerAcquired = true;
							transferProgress.totalSizeInBytes = Utils.byteArrayToLong(sizeBuffer);
							Log.v(TAG, "Data size: "+transferProgress.totalSizeInBytes);
							// remainingSizeInBytes drives the rest of the loop: each chunk
							// subtracts from it, and reaching zero ends the receive.
							transferProgress.remainingSizeInBytes = transferProgress.totalSizeInBytes;
							reportListener.onTransferProgress(transferProgress);

						}
					}
				} else {
					transferProgress.elapsedTime = System.currentTimeMillis()  - transferStartTime;
					// - loopy: trying to receive data, never past the end of the file
					int receiveBufferSize = transferProgress.remainingSizeInBytes < data.length
							? (int) transferProgress.remainingSizeInBytes : data.length;
					// Asks for at most what is left: with 100 bytes remaining and a larger buffer
					// it asks for 100, so bytes after this file stay unread. For an empty file it
					// asks for 0, gets 0 back, and the check below finishes at once.
					readNumBytes = inputStream.read(data, 0, receiveBufferSize);
					transferProgress.remainingSizeInBytes -= readNumBytes;
					transferProgress.bytesTransferred += readNumBytes;
				
					tempFileStream.write(data,0, readNumBytes);
					
					// Same floored percentage as in sendFile; for a zero-size file 0/0 is NaN,
					// which the int cast turns into 0.
					percentage = (int) Math.floor((((double)transferProgress.bytesTransferred) / ((double)transferProgress.totalSizeInBytes))*100.0);
					
					long previousTransferSpeed = transferProgress.transferSpeedInBytes;
					transferProgress.percentage = percentage;
					float SMOOTHING_FACTOR = 0.9f;
					if (transferProgress.elapsedTime > 0) {
						transferProgress.transferSpeedInBytes =   transferProgress.bytesTransferred / transferProgress.elapsedTime * 1000;
						transferProgress.transferSpeedInBytes = Math.round(previousTransferSpeed*SMOOTHING_FACTOR+(1-SMOOTHING_FACTOR)*transferProgress.transferSpeedInBytes);
					}
					// tmpPercent starts at -1, so the first chunk reports even at 0 percent; after
					// that a report is sent only when the percentage rises.
					if (tmpPercent < transferProgress.percentage) {
						tmpPercent = transferProgress.percentage;
						// Send percentage info only if it has changed
						reportListener.onTransferProgress(transferProgress);
					}

					if (transferProgress.remainingSizeInBytes <= 0) {
						tempFileStream.flush();
						tempFileStream.close();
						transferProgress.transferState = Transfer.STATE_VALIDATING;
						reportListener.onTransferProgress(transferProgress);
						Log.v(TAG, "Expected data has been received. elapsed: "+transferProgress.elapsedTime+"ns");
						
						transferResult.elapsedTime = System.currentTimeMillis() - transferStartTime;
						transferResult.bytesTransferred = transferProgress.bytesTransferred;
						
						
						// Compares the sender's digest with one computed over the temp file, which
						// is already closed so all the data is on disk.
						String srcMD5 = Utils.getDigestAsString(digest);
						String calcMD5 = Utils.getDigestAsString(Utils.getDigest(tempFile));
						Log.d(TAG, "Source MD5: "+srcMD5);
						Log.d(TAG, "Calculated MD5: "+calcMD5);
						// We can do this even when the amount matches as transfer might corrupted
						if (srcMD5.equals(calcMD5)) {
							Log.v(TAG,"Digest matches RESULT_OK.");
							transferResult.transferState = Transfer.STATE_COMPLETED;
							transferResult.resultCode = Transfer.RESULT_OK;
							transferResult.transferredFile = tempFile;
							
							Log.v(TAG,"Sending back digest for confirmation");
							
							// Echoing the sender's own digest is what makes the sender's check
							// succeed.
							outputStream.write(digest);
							outputStream.flush();
						} else {
							Log.e(TAG,"Digest did not match.  Corrupt transfer?");
							transferResult.transferState = Transfer.STATE_FAILED;
							transferResult.resultCode = Transfer.RESULT_CHECKSUM_FAILED;
							// The sender waits for a digest either way; this one tells it the data differs.
							outputStream.write(Utils.getDigest(tempFile));
							outputStream.flush();
	                    }
						Log.v(TAG, "NEED TO Closing server socket");
						break;
					} else { // Received something but not complete yet, Maybe the sender is dead ?
						// A zero-byte read before the full size arrives is taken as a dead sender:
						// the partial temp file is closed and the receive fails with
						// RESULT_UNDEFINED.
						if (readNumBytes == 0) {
							Log.d(TAG, "received zero bytes!");
							Log.d(TAG, "Remaining size in bytes is: "+transferProgress.remainingSizeInBytes);
							tempFileStream.flush();
							tempFileStream.close();
							transferResult.transferState = Transfer.STATE_FAILED;
							transferResult.bytesTransferred = transferProgress.bytesTransferred;
							transferResult.elapsedTime = System.currentTimeMillis() - transferStartTime;
							transferResult.resultCode = Transfer.RESULT_UNDEFINED;
							reportListener.onTransferCompleted(transferResult);
							return false;
						}
					}
					
				}
			}
		} catch (Exception e) {
			// Any exception, including failure to create the temp file, closes whatever was opened
			// and reports a socket error.
			e.printStackTrace();
			try {
				if (tempFileStream != null) tempFileStream.close();
			} catch (IOException ignored) {
			}
			transferResult.resultCode = Transfer.RESULT_SOCKET_ERROR;
			transferResult.transferState = Transfer.STATE_FAILED;
			reportListener.onTransferCompleted(transferResult);
			Log.d(TAG,e.toString());
			return false;
		}
		reportListener.onTransferCompleted(transferResult);
		// Completion was reported on both digest outcomes; only a match returns true.
		return transferResult.resultCode == Transfer.RESULT_OK;
	}
	public boolean isRunning() {
		return isRunning;
	}

	private void performShutdown() {
		// Clearing isRunning ends the run loop after its current pass. Only the master asks the
		// controller to send a shutdown request; the slave gets here by receiving BYE_REQUEST.
		isConnected = false;
		transferState = STATE_SHUTTING_DOWN;
		if (isRunning) {
			isRunning = false;			
		}
		if (isMaster) {
			controllerListener.sendShutdownRequest();
		}
	}

}
