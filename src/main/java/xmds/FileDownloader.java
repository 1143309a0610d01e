package xmds;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;

import app.schedule.ScheduleInvalidEvent;
import app.schedule.LayoutDownloadedEvent;
import app.util.AppHelpers;
import app.webservice.HttpTransport;
import app.webservice.SoapClient;
import app.diagnostics.FileCache;
import app.stats.LogEntry;
import org.greenrobot.eventbus.EventBus;

/**
 * Downloads one file from the web service in chunks, appending each chunk to the local file, then
 * verifies the MD5 against the checksum the service supplied.
 */
public final class FileDownloader implements Runnable {
	public RequiredFile fileInfo;
	public Context context;
	public ErrorReporter syncLock;

	public FileDownloader(Context context, RequiredFile fileInfo) {
		this.context = context;
		this.fileInfo = fileInfo;
	}
	
	/**
	 * Layouts arrive in a single request, so one call marks them complete; other files move the
	 * offset on and shrink the last chunk to what is left, e.g. size 2500, chunk 1000 gives a
	 * final chunk of 500 at offset 2000.
	 */
	public void advanceChunk() {
		// If it's a layout then complete, otherwise move the chunk window on		
		if (fileInfo.type.equals("layout")) {
			fileInfo.ready = true;
		} else {
			// If we aren't done download the next chunk.
			fileInfo.partialSize = fileInfo.partialSize + fileInfo.chunkSize;
			// An offset equal to the file size means every byte has been fetched, so only a
			// strictly larger size continues.
			if (fileInfo.size > fileInfo.partialSize) {
				// Work out if the chunk size is greater than the remaining bit of file...
				long remaining = fileInfo.size - fileInfo.partialSize;
				if (remaining < fileInfo.chunkSize) {
					fileInfo.chunkSize = remaining;
				}
			} else {
				// We've finished
				fileInfo.ready = true;
			}
		}
	}
	
	public void downloadChunk() throws Exception {
		byte[] fileContent = null;	
		SoapClient soapClient = AppHelpers.soapClient(context);

		String filePath;
				
		// API version 3 addresses files by path; older versions send the numeric file id as text.
		if (soapClient.apiVersion() == 3) {
			filePath = fileInfo.path;
		} else {
			filePath = fileInfo.id + "";
		}
		
		String fileType = fileInfo.type;
		long chunkOffset = fileInfo.partialSize;
		long chunkSize = fileInfo.chunkSize;
		
		switch (soapClient.protocolVersion) {
			default:
				SoapObject request = new SoapObject("", "getFile");
				request.addProperty("serverKey", soapClient.serverKey);
				request.addProperty("hardwareKey", AppSettings.hardwareKey);
				request.addProperty("version", 3);
				request.addProperty("filePath", filePath);
				request.addProperty("fileType", fileType);
				request.addProperty("chunkOffset", chunkOffset + "");
				// The property name is spelled as the service expects; renaming it changes the
				// request.
				request.addProperty("chuckSize", chunkSize + "");
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.setOutputSoapObject(request);
				int errors = 0;
				while (true) {
					try {
						String url = soapClient.address + "?v=" + soapClient.apiVersion() + "&method=getFile";
						HttpTransport transport = new HttpTransport(url);
						transport.call("", envelope);
						// A completed call resets the shared failure streak even before the
						// response body is checked.
						InstallationState.consecutiveFailures = 0;
						Object responseObj = envelope.bodyIn;
						if (responseObj instanceof SoapFault) {
							throw (SoapFault) responseObj;
						}
						SoapObject response = (SoapObject) responseObj;

						String encodedFile = response.getPropertyAsString("file").toString();
						fileContent = Base64.decode(encodedFile, Base64.DEFAULT);

						break;
					}

					catch (SoapFault | HttpResponseException se) {
						throw se;
					}

					catch (Exception e) {
						errors++;
						// Other errors get one retry after half a second; the second failure bumps
						// the failure count and rethrows.
						if (errors < 2) {
							Thread.sleep(500);
						} else {
							InstallationState.incrementFailureCount();
							throw e;
						}
					}
				}
				break;
				
			case 0:
				SoapObject request1 = new SoapObject("", "getFile");
				request1.addProperty("serverKey", soapClient.serverKey);
				request1.addProperty("hardwareKey", AppSettings.hardwareKey);
				request1.addProperty("fileId", filePath + "");
				request1.addProperty("fileType", fileType);
				request1.addProperty("chunkOffset", chunkOffset + "");
				request1.addProperty("chuckSize", chunkSize + "");
				SoapSerializationEnvelope envelope1 = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope1.setOutputSoapObject(request1);
				int errors1 = 0;
				while (true) {
					try {
						String url = soapClient.address + "?v=" + soapClient.apiVersion() + "&method=getFile";
						HttpTransport transport = new HttpTransport(url);
						transport.call("", envelope1);
						InstallationState.consecutiveFailures = 0;
						SoapObject response = (SoapObject) envelope1.bodyIn;
						String encodedFile = response.getPropertyAsString("file");
						fileContent = Base64.decode(encodedFile, Base64.DEFAULT);
						break;
					}
					catch (SoapFault | HttpResponseException se) {
						throw se;
					}

					catch (Exception e) {
						errors1++;
						if (errors1 < 2) {
							Thread.sleep(500);
						} else {
							InstallationState.incrementFailureCount();
							throw e;
						}
					}
				}
		}

		// Any request that produced no bytes stops the download rather than appending nothing and
		// moving on.
		if (fileContent.length == 0) {
			throw new Exception("Empty response from web service");
		}

		File file = FileCache.getFile(context, fileInfo.path);
		// Opened in append mode, so chunks must be written in offset order and a stale partial
		// file would be extended, not replaced.
		try (FileOutputStream fos = new FileOutputStream(file, true)) {
			fos.write(fileContent);
		}
	}

	@Override
	public void run() {
		Thread.currentThread();

		// Wait for any holder of the sync lock to release it
		synchronized (this.syncLock) {}

		fileInfo.downloading = true;

		try {
			// Attempt to retrieve the file.
			while (!fileInfo.ready) {
				downloadChunk();
				advanceChunk();
			}

			// Set downloading to false now we are complete.
			fileInfo.downloading = false;

			// Md5 check the downloaded file
			String md5 = RequiredFile.md5Of(FileCache.getFile(context, fileInfo.path));

			// Get a reference to the database helper
			FileCache dbh = FileCache.getInstance(context);

			// Only a matching checksum is recorded, so a mismatch leaves the file to be fetched
			// again on a later pass.
			if (md5.equalsIgnoreCase(fileInfo.md5)) {
				fileInfo.ready = true;
				dbh.putChecksum(fileInfo.path, fileInfo.md5);
			} else {
				// Log an error.
				ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:GetFile", "MD5 error for downloaded file: " + fileInfo.path + ". [Calculated: " + md5 + "] [Xmds: " + fileInfo.md5 + "]"), true);

				// Delete the local file
				dbh.delete(fileInfo.path);

				// And allow marking it as not complete, so that we try to download again
				fileInfo.ready = false;
			}

			// close the database
			dbh.saveState(context);
		}
		catch (SoapFault se) {
			// Log an error
			ErrorReporter.sendLog(new LogEntry(context, "XFA:GetFile", se.getMessage()), true);
		}
		catch (Exception e) {
			// A failure in any chunk abandons the whole file, leaving whatever was already
			// appended on disk.
			ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:GetFile", e.getMessage()), true);
		}

		// If we were getting a layout, dispatch an event.
		if (AppSettings.dispatchLayoutEvents && fileInfo.type.equals("layout")) {
			// Non-numeric ids for layouts are skipped silently, so no event is posted for them.
			try {
				// Dispatch an event of which layout to process.
				EventBus.getDefault().post(new LayoutDownloadedEvent(Integer.parseInt(fileInfo.id)));
			}
			catch (NumberFormatException ignored) {}
		}

		// Set downloading to false either way.
		fileInfo.downloading = false;

		// Take off the counter.
		int remaining;
		synchronized (FileCache.lock) {
			// Every run decrements the shared counter exactly once, whether the download succeeded
			// or not, and reads it under the same lock, so only the last one sees zero.
			FileCache.pendingCount--;
			remaining = FileCache.pendingCount;
		}

		if (remaining <= 0) {
			FileCache.reportInventory(context);
			EventBus.getDefault().post(new ScheduleInvalidEvent());
		}
	}
	
}
