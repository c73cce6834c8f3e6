/*
 * Runs archive extraction and compression jobs for clients that bind through a Messenger, taking
 * requests as numbered messages and answering on each request's replyTo. Password checks and
 * extractions queue on one single-thread executor, so they run one after another and share the
 * current path, password, folder and archive type fields; compression jobs run on a cached pool
 * and may overlap. Extraction tries the detected format (the archive object's own check, RAR, or
 * tar with optional gzip or bzip2) and falls back to 7-Zip, then replies with a result code. A
 * lock-guarded pendingRequests count, lowered when a job reports 100 percent or fails, decides
 * when an unbound service stops itself.
 */
package norvania.rarzip7ziptar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import norvania.b.d.i;
import norvania.b.e.m;
import norvania.rarzip7ziptar.log.AppLog;
import norvania.rarzip7ziptar.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import talmevex.study.sevenzip.ZipUtils;
import talmevex.study.unrar.RarFile;

public class FileService extends Service {
	
	final private static String logTag = FileService.class.getName();
	/**
	 * Both are created in onCreate and shut down and cleared in onDestroy; the single-thread one
	 * orders password checks and extractions, the cached one runs compression jobs.
	 */
	private static ExecutorService singleExecutor = null;
	private static ExecutorService cachedExecutor = null;
	/**
	 * Written by the running check or extraction task; extractZipWithPassword opens currentPath
	 * rather than its own path argument, so these must be set before it is called.
	 */
	private String currentPath;
	private String currentPassword;
	private String currentExtractFolder;
	
	/**
	 * Kept in fields so handleCancel can reach the extraction that is running.
	 */
	private norvania.b.a.c zipArchive;
	private norvania.b.f.a_2 progressTracker;
	private RarFile rarFile;
	private final Object lock = new Object();
	/**
	 * Codes used here and in ArchiveInfo: 1 RAR, 2 when the archive object's c() check passes, 4
	 * for .tar.gz, 5 for .tar.bz2, 6 for any other tar, 0 unset.
	 */
	private int archiveType = 0;
	private ProgressReporter progressReporter;
	/**
	 * Extraction-side stop flag: set by a cancel or when an extraction reports 100, it silences
	 * later extraction reports and ends tar loops; ProgressReporter.start and decompressTar clear
	 * it.
	 */
	private boolean stopped = false;
	/**
	 * Compression-side cancel flag: set by message 109, cleared by message 108 and by tarGzFiles.
	 */
	private boolean cancelled = false;
	/**
	 * True means no client is listening; it starts true, so reports from an unbound service are
	 * dropped and the service stops itself after the last job.
	 */
	private boolean unregister = true;
	/**
	 * Counts queued and running jobs; it is raised before each job is submitted and lowered on a
	 * 100 report or on failure, and never goes below zero.
	 */
	private int pendingRequests = 0;
	private String lastEntryName = "";
	/**
	 * When false, RAR archives skip native extraction and go straight to the 7-Zip fallback.
	 */
	private boolean showUnrarProcess = false;
	
	private final Messenger messenger = new Messenger(new MessageHandler());
	
	private void setShowUnrarProcess(Message msg){
		// A message without the key sets the flag to false.
		showUnrarProcess = Message.obtain(msg).getData().getBoolean("showUnrarProcess", false);
	}
	
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			AppLog.log(logTag, "what="+msg.what);
			switch (msg.what) {
			case 101:
				handleCheckPassword(msg);
				break;
			case 100:
				handleExtractRequest(msg);
				break;
			case 106:
				// Message 106: the client stops listening, so progress is no longer sent.
				unregister = true;
				break;
			case 105:
				handleCancel(msg);
				break;
			case 107:
				// Message 107: the client registers and also passes the RAR progress flag.
				unregister = false;
				setShowUnrarProcess(msg);
				break;
			case 108:
				// Cleared before queuing so a 109 left over from an earlier job does not skip the
				// new one.
				cancelled = false;
				handleZipExtraction(msg);
				break;
			case 109:
				cancelled = true;
				break;
			case 111:
				setShowUnrarProcess(msg);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every reply, progress or result goes to the replyTo of the message that made the
		// request.
		return messenger.getBinder();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		AppLog.log(logTag, "onCreate");
		singleExecutor = Executors.newSingleThreadExecutor();
		cachedExecutor = Executors.newCachedThreadPool();
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		progressReporter = new ProgressReporter();
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		AppLog.log(logTag, "onRebind");
	}
	
	@Override
	public void onDestroy() {
		// shutdown accepts no new tasks but lets tasks already submitted run to their end.
		singleExecutor.shutdown();
		singleExecutor = null;
		cachedExecutor.shutdown();
		cachedExecutor = null;
		AppLog.log(logTag, "onDestroy");
		stopForeground(true);
		super.onDestroy();
	}
	
	private void handleZipExtraction(final Message msg){
		// zipType defaults to 2, which builds a zip with the optional password; any other value
		// builds a .tar.gz and ignores the password.
		final Message request = Message.obtain(msg);
		final Bundle bundle = request.getData();
		final ArrayList<String> filePathArray = bundle.getStringArrayList("filePath");
		final String password = bundle.getString("password");
		final String extractedFolder = bundle.getString("extractedFolder");
		final int zipType = bundle.getInt("zipType", 2);

		final Runnable task = new Runnable() {
			@Override
			public void run() {
				boolean done;
				if(zipType == 2)
					done = zipFiles(filePathArray, password, extractedFolder, request);
				else
					done = tarGzFiles(filePathArray, extractedFolder, request);
				// A failed job is released and reported, so the client closes its progress.
				if(!done){
					synchronized (lock) {
						if(pendingRequests > 0)
							pendingRequests--;
					}
					Bundle results = new Bundle();
					results.putInt("resultCheckPassword", 1002);
					Message failed = Message.obtain(null, 102);
					failed.setData(results);
					try {
						request.replyTo.send(failed);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		synchronized (lock) {
			// Raised before the task is submitted, so a following extract request sees this job as
			// pending.
			pendingRequests++;
		}
		cachedExecutor.execute(task);
	}
	
	private void handleCancel(Message msg){
		// Runs once; because an extraction reaching 100 also sets stopped, a cancel after a
		// finished extraction returns here at once.
		if(stopped){
			return;
		}
		stopped = true;
		this.stopSelf();
		if(zipArchive != null){
			// Each halt call is made only when that kind of extraction has been started in this
			// service.
			zipArchive.a(false);
		}
		if(rarFile != null){
			rarFile.stopExtracting();
		}
	}
	
	private void handleCheckPassword(final Message msg) {
		// Only RAR files are probed, so every other file gets a needPassword of false in reply
		// 104.
		final Message request = Message.obtain(msg);
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				Bundle bundle = request.getData();
				currentPath = bundle.getString("filePath");
				currentPassword = bundle.getString("password");
				currentExtractFolder = bundle.getString("extractedFolder");
				boolean needPassword = false;
				try {
					if (RarFile.isRarFile(currentPath)) {
						archiveType = 1;
						
						needPassword = RarFile.nativeIsNeedPassword(currentPath);
					}
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				}
				
				Message reply = Message.obtain(null, 104);
				Bundle replyBundle = new Bundle();
				replyBundle.putBoolean("needPassword", needPassword);
				reply.setData(replyBundle);
				
				try {
					request.replyTo.send(reply);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
		singleExecutor.execute(task);
	}
	
	private void handleExtractRequest(final Message msg) {
		final Message request = Message.obtain(msg);
		Bundle bundle = request.getData();
		// Read on the handler thread; the task copies them into the shared current fields when it
		// starts running.
		final String filePath = bundle.getString("filePath");
		final String password = bundle.getString("password");
		final String extractedFolder = bundle.getString("extractedFolder");
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				currentPath = filePath;
				currentPassword = password;
				currentExtractFolder = extractedFolder;
				AppLog.log(logTag, "processExtractFileRequest, mPath=" + currentPath + ", password=" + (currentPassword != null && currentPassword.length() > 0 ? "***" : "")+", extracted folder="+currentExtractFolder+", mUnregister="+unregister);
				norvania.b.a.c zipArc = null;
				try {
					// A constructor failure leaves zipArc null, which moves detection on to the
					// RAR and tar checks.
					zipArc = new norvania.b.a.c(currentPath);
					if (currentPassword != null && currentPassword.length() > 0)
						zipArc.b(currentPassword);
				} catch (norvania.b.c.a_2 ex) {
					ex.printStackTrace();
					zipArc = null;
				}
				boolean needPassword = false;
				boolean extractSuccess = false;
				// Detection order: the archive object's c() check first, then anything that is not
				// RAR is treated as tar by its extension, and RAR comes last.
				if (zipArc != null && zipArc.c()) {
					archiveType = 2;
					try {
						needPassword = zipArc.b();
						extractSuccess = extractZipWithPassword(currentPath, currentPassword, currentExtractFolder, request);
					} catch (norvania.b.c.a_2 ex) {
						ex.printStackTrace();
					}
				}
				else if(!RarFile.isRarFile(currentPath)){
					File file = new File(currentPath);
					// Example: "a.tar.gz" gives 4 (gzip then tar), "a.tar.bz2" gives 5 (bzip2 then
					// tar), and any other name gives 6, read as plain tar.
					if(file.getName().endsWith(".tar.gz"))
						archiveType = 4;
					else if(file.getName().endsWith(".tar.bz2"))
						archiveType = 5;
					else
						archiveType = 6;
					
					extractSuccess = decompressTar(currentPath, currentExtractFolder, archiveType, request);
				}
				else {
					archiveType = 1;
					needPassword = RarFile.nativeIsNeedPassword(currentPath);
					
					// With the flag off, extractSuccess stays false and the 7-Zip fallback below
					// handles the RAR file.
					if(showUnrarProcess)
						extractSuccess = extractWithRar(currentPath, currentPassword, currentExtractFolder, request);
				}

				Bundle replyBundle = new Bundle();
				if (needPassword && !extractSuccess) {
					// Reply 110 tells the client a 7-Zip attempt is starting.
					Message tmpMsg = Message.obtain(null, 110);
					try {
						request.replyTo.send(tmpMsg);
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
					
					// start clears stopped and lastTotalProgress, so the fallback's 100 report is
					// delivered even if the first attempt already reported 100.
					progressReporter.start(filePath, request, false);

					if(currentPassword != null && currentPassword.length() > 0)
						replyBundle = extractUsing7Zip(filePath, extractedFolder, currentPassword, needPassword);
					else 
						replyBundle = extractUsing7Zip(filePath, extractedFolder, "", needPassword);
				} else if(!extractSuccess) {
					Message tmpMsg = Message.obtain(null, 110);
					try {
						request.replyTo.send(tmpMsg);
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
					
					progressReporter.start(filePath, request, false);
					// This branch passes an empty password and needPass false, so a 7-Zip failure
					// here maps to 1002.
					replyBundle = extractUsing7Zip(filePath, extractedFolder, "", false);
				}
				else 
					replyBundle.putInt("resultCheckPassword", 1003);
				
				// A successful extraction, 7-Zip's included, already lowered the pending count
				// through its 100 progress report, so only failures decrement it here.
				if(!extractSuccess && replyBundle.getInt("resultCheckPassword") != 1003){
					synchronized (lock) {
						pendingRequests--;
						if(pendingRequests < 0)
							pendingRequests = 0;
					}
				}

				Message reply = Message
						.obtain(null, 102);
				reply.setData(replyBundle);

				try {
					request.replyTo.send(reply);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
		
		// Warns the user that this archive waits behind jobs that are already queued or running.
		if(pendingRequests > 0){
			try{
				if(getApplicationContext() != null)
					Toast.makeText(getApplicationContext(), getString(R.string.warning_add_more_file_extract), Toast.LENGTH_LONG).show();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		synchronized (lock) {
			pendingRequests++;
		}
		singleExecutor.execute(task);
	}
	
	/**
	 * Result codes: 1003 success; on failure 1001 if a password was given, 1000 if none was given
	 * but one is needed, otherwise 1002.
	 */
	private Bundle extractUsing7Zip(String path, String extractedFolder, String password, boolean needPass){
		AppLog.log(logTag, "extractUsing7Zip, needPass="+needPass+", password="+(password != null && password.length() > 0 ? "***" : ""));
		Bundle replyBundle = new Bundle();
		String fileName = new File(path).getName();
		if(ZipUtils.extract(path, extractedFolder, password) == 0){
			replyBundle.putInt("resultCheckPassword", 1003);
			// The 100 report lowers pendingRequests, which is why handleExtractRequest does not
			// lower it again on 1003.
			progressReporter.reportProgress(fileName, 100, 100);
			AppLog.log(logTag, "Extract using 7zip successfully.");
		}
		else{
			if(password != null && password.length() > 0)
				replyBundle.putInt("resultCheckPassword", 1001);
			else if(needPass)
				replyBundle.putInt("resultCheckPassword", 1000);
			else 
				replyBundle.putInt("resultCheckPassword", 1002);
			
			AppLog.log(logTag, "Extract using 7zip fail.");
		}
		
		return replyBundle;
	}
	
	private boolean extractWithRar(String path, String password, String extractedFolder, Message request){
		try {
			progressReporter.start(path, request, false);
			// The native callback forwards each step and keeps the entry name, so the final report
			// can name the last entry.
			rarFile = new RarFile(path, password) {
				@Override
				protected void updateExtractingProgressCallbackFromNative(String entryName, int entryProgress, int totalProgress) {
					progressReporter.reportProgress(entryName, entryProgress,
							totalProgress);
					lastEntryName = entryName;
				}
			};
			boolean success = rarFile.extractFile(extractedFolder);
			// If the native side never reported 100, one last report lowers the pending count and
			// closes the client's progress, even when success is false.
			if (progressReporter.getLastTotalProgress() < 100) {
				progressReporter.reportProgress(lastEntryName, 100, 100);
			}
			return success;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	private boolean extractZipWithPassword(String path, String password, String extractedFolder, Message request){
		progressReporter.start(path, request, false);
		try {
			zipArchive = new norvania.b.a.c(currentPath);
			if (password != null && password.length() > 0)
				zipArchive.b(password);
			// The override forwards the tracker's d(), b() and c() to reportProgress as entry
			// name, entry progress and total progress after each a(long) call.
			progressTracker = new norvania.b.f.a_2() {
				@Override
				public void a(long bytes) {
					super.a(bytes);
					String entryName = progressTracker.d();
					int entryProgress = progressTracker.b();
					int totalProgress = progressTracker.c();
					progressReporter.reportProgress(entryName, entryProgress, totalProgress);
				}
			};
			
			zipArchive.a(progressTracker);
			zipArchive.a(extractedFolder);
			
			// As in extractWithRar, this guarantees one 100 report per extraction.
			if (progressTracker.c() < 100) {
				progressReporter.reportProgress(progressTracker.d(), 100, 100);
			}
			
			// Returning true keeps handleExtractRequest from trying 7-Zip; a library exception
			// returns false and starts the fallback.
			return true;
		} catch (norvania.b.c.a_2 ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	private boolean zipFiles(ArrayList<String> filePathArray, String password, String outputPath, Message request){
		boolean isCompressionSuccess = false;
		// Entry paths are the absolute paths with this prefix removed.
		String commonParent = findCommonParent(filePathArray);
		int commonParentLength = commonParent.length();
		AppLog.log(logTag, "zipFiles, outPath="+outputPath+", commonParent="+commonParent);
		m zipParameters = null;
		i outZip = null;
		InputStream in = null;
		File file = null;
		long totalBytes = 0;

		final ProgressReporter reporter = new ProgressReporter();
		// A reporter of its own with compressing true, so the shared extraction stopped flag does
		// not silence compression progress.
		reporter.start(outputPath, request, true);
		try {
			outZip = new i(new FileOutputStream(new File(outputPath)));
			// To create a zip file with encryption, you need to set the following parameters
			zipParameters = new m();
			// These two settings apply to every entry; the four in the block below are added only
			// when a password is given.
			zipParameters.a(8);
			zipParameters.c(5);
			if (password != null && password.length() > 0) {
				zipParameters.a(true);
				zipParameters.b(99);
				zipParameters.d(3);
				zipParameters.a(password);
			}
			byte[] readBuff = new byte[4096];
			int readLen = -1;
			String parentFolder = null;
			
			for (String filePath : filePathArray) {
				if(cancelled)
					continue;
				// The sum of the selected paths' sizes is the denominator for total progress.
				totalBytes += FileUtils.getSize(filePath);
			}
			
			AppLog.log(logTag, "zipFiles, total length = "+totalBytes);
			
			int numOfFiles = filePathArray.size();
			if(numOfFiles > 0){
				int prog = 0;
				long currentProg = 0;
				int currentTotalProg = 0;
				long totalProg = 0;
				// the list grows while directories are expanded, so its size is read on every pass
				for(int i=0; i<filePathArray.size(); i++){
					if(cancelled)
						continue;
					file = new File(filePathArray.get(i));

					if(!file.isDirectory()){
						long fileLength = file.length();
						// Example: with common parent "/sdcard/a", "/sdcard/a/sub/z.txt" gives
						// "/sub/z.txt" with parent "/sub", while "/sdcard/a/x.txt" gives parent
						// "/", so null is passed instead.
						File tmpFile = new File(file.getAbsolutePath().substring(commonParentLength));
						parentFolder = tmpFile.getParent();
						if(parentFolder != null && parentFolder.length() > 0 && !parentFolder.equals("/"))
							zipParameters.b(parentFolder);
						else
							zipParameters.b(null);

						// Set the file to be zipped
						outZip.a(file, zipParameters);
						in = new FileInputStream(file);
						currentProg = 0;
						prog = 0;
						reporter.reportProgress(filePathArray.get(i), prog, currentTotalProg);
						while ((readLen = in.read(readBuff)) != -1 && !cancelled) {
							outZip.write(readBuff, 0, readLen);
							currentProg += readLen;
							totalProg += readLen;
							boolean changedProg = false;
							// Example: 2048 bytes read of an 8192-byte file gives
							// (int)(100.0*2048/8192) = 25; a report is sent only when either
							// percentage rises.
							int tmpProg = (int) (100.0*currentProg/fileLength);
							if(tmpProg > prog){
								changedProg = true;
								prog = tmpProg;
							}
							int tmpTotalProg = (int)(100.0*totalProg/totalBytes);
							if(tmpTotalProg > currentTotalProg){
								changedProg = true;
								currentTotalProg = tmpTotalProg;
							}
							if(changedProg)
								reporter.reportProgress(filePathArray.get(i), prog, currentTotalProg);
						}

						outZip.flush();
						outZip.a();
						in.close();
					}
					else{
						// Children are appended to the end of the list and processed in later
						// passes; the contains check keeps a path from being added twice, and a
						// null listing adds nothing.
						File[] files = file.listFiles();
						if(files != null){
							for(File f : files){
								if(cancelled)
									break;
								if(!filePathArray.contains(f.getAbsolutePath()))
									filePathArray.add(f.getAbsolutePath());
							}
						}
					}
				}

				if(currentTotalProg < 100){
					// Names the last path in the list, which after expansion may be a file found
					// inside a directory.
					reporter.reportProgress(filePathArray.get(filePathArray.size()-1), 100, 100);
				}
			}
			outZip.b();
			outZip.close();
			isCompressionSuccess = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs on both success and failure; the stream may already be closed by then.
			if (outZip != null)
				try {
					outZip.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			if(in != null)
				try {
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
		}
		
		return isCompressionSuccess;
	}
	
	private boolean decompressTar(String path, String extractingFolder, int archiveType, Message request){
		boolean isSuccess = false;
		AppLog.log(logTag, "decompress, path="+path+", tarType="+archiveType);
		try{
			progressReporter.start(path, request, false);
			
			// The stream chain is chosen from the type: 4 adds gzip, 5 adds bzip2, and 6 reads the
			// file as plain tar.
			InputStream is = new FileInputStream(new File(path));
			if(archiveType == 4){
				is = new GZIPInputStream(is);
			}
			else if(archiveType == 5){
				is = new BZip2CompressorInputStream(is);
			}
			TarArchiveInputStream debInputStream = new TarArchiveInputStream(is); 
			TarArchiveEntry entry = null; 
			stopped = false;
			long totalLen = 0;
			// First pass reads only the entry headers to sum their sizes for total progress; the
			// stream cannot rewind, so it is closed and the file is opened again.
			while ((entry = debInputStream.getNextTarEntry()) != null ){
				if(stopped)
					break;
				totalLen += entry.getSize();
			}
			
			debInputStream.close();
			
			byte readBuff[] = new byte[4096];
			int readLen = -1;
			File outputFile = null;
			File outputDir = new File(extractingFolder);
			if (!outputDir.exists())
			{
				outputDir.mkdirs();
			}
			is = new FileInputStream(new File(path));
			if(archiveType == 4){
				is = new GZIPInputStream(is);
			}
			else if(archiveType == 5){
				is = new BZip2CompressorInputStream(is);
			}
			debInputStream = new TarArchiveInputStream(is);

			FileOutputStream out = null;
			int prog = 0;
			long totalProg = 0;
			long currentProg = 0;
			int currentTotalProg = 0;
			long entrySize = 0;
			while ((entry = debInputStream.getNextTarEntry()) != null && !stopped)
			{
				if (!entry.isDirectory())
				{
					prog = 0;
					currentProg = 0;
					entrySize = entry.getSize();
					progressReporter.reportProgress(entry.getName(), prog, currentTotalProg);
					outputFile = new File(outputDir, entry.getName());
					// Entries that resolve outside the output folder are skipped without writing
					// anything.
					if(!isInsideFolder(outputDir, outputFile)){
						continue;
					}
					if(!outputFile.getParentFile().exists()){
						outputFile.getParentFile().mkdirs();
					}
					out = new FileOutputStream(outputFile);
					while ((readLen = debInputStream.read(readBuff)) != -1 && !stopped)
					{
						out.write(readBuff, 0, readLen);
						currentProg += readLen;
						totalProg += readLen;
						boolean changedProg = false;
						// Example: 1000 of 4000 bytes gives 25 for the entry; the total percentage
						// uses the size summed in the first pass.
						int tmpProg = (int) (100.0*currentProg/entrySize);
						if(tmpProg > prog){
							changedProg = true;
							prog = tmpProg;
						}
						int tmpTotalProg = (int)(100.0*totalProg/totalLen);
						if(tmpTotalProg > currentTotalProg){
							changedProg = true;
							currentTotalProg = tmpTotalProg;
						}
						if(changedProg){
							progressReporter.reportProgress(entry.getName(), prog, currentTotalProg);
						}
					}
					out.close();
				}
				else{
					outputFile = new File(outputDir, entry.getName());
					if(!isInsideFolder(outputDir, outputFile)){
						continue;
					}
					if(!outputFile.exists()){
						outputFile.mkdirs();
					}
				}
			}
			
			String name = "";
			// After a normal end the loop leaves entry null, so the name is empty unless stopped
			// ended the loop early.
			if(entry != null)
				name = entry.getName();
			if(currentTotalProg < 100)
				progressReporter.reportProgress(name, 100, 100);
			
			debInputStream.close();
			isSuccess = true;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return isSuccess;
	}
	
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links before comparing. Example: folder
		// "/sdcard/out" and entry "../x" give "/sdcard/x", which is rejected; the added separator
		// also rejects "/sdcard/outside", whose path only starts with "/sdcard/out".
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	private boolean tarGzFiles(ArrayList<String> filePathArray, String outputPath, Message request){
		boolean isCompressionSuccess = false;
		String commonParent = findCommonParent(filePathArray);
		int commonParentLength = commonParent.length();
		AppLog.log(logTag, "tarGzFiles, outPath="+outputPath+", commonParent="+commonParent);
		cancelled = false;
				
		InputStream in = null;
		File file = null;
		long totalBytes = 0;
		TarArchiveOutputStream outTar = null;
		
		final ProgressReporter reporter = new ProgressReporter();
		reporter.start(outputPath, request, true);
		try {
			byte[] readBuff = new byte[4096];
			int readLen = -1;
			String mCurrentEntry = "";
			
			for (String filePath : filePathArray) {
				if(cancelled)
					continue;
				totalBytes += FileUtils.getSize(filePath);
			}
			
			AppLog.log(logTag, "tarGzFiles, total length = "+totalBytes);
			
			// Bytes pass through buffering, then gzip, then the tar format into the output file.
			outTar = new TarArchiveOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(outputPath))));
			int numOfFiles = filePathArray.size();
			if(numOfFiles > 0){
				int prog = 0;
				long currentProg = 0;
				int currentTotalProg = 0;
				long totalProg = 0;
				// the list grows while directories are expanded, so its size is read on every pass
				for(int i=0; i<filePathArray.size(); i++){
					if(cancelled)
						continue;
					mCurrentEntry = filePathArray.get(i);
					reporter.reportProgress(filePathArray.get(i), 0, currentTotalProg);
					file = new File(filePathArray.get(i));
					long fileLength = file.length();

					if(!file.isDirectory()){
						TarArchiveEntry entry = new TarArchiveEntry(mCurrentEntry.substring(commonParentLength));
						// The size goes into the tar header before any data is written, so it is
						// taken from the file length first.
						entry.setSize(fileLength);
						outTar.putArchiveEntry(entry);
						
						in = new FileInputStream(file);
						currentProg = 0;
						prog = 0;
						while ((readLen = in.read(readBuff)) != -1 && !cancelled) {
							outTar.write(readBuff, 0, readLen);
							currentProg += readLen;
							totalProg += readLen;
							boolean changedProg = false;
							int tmpProg = (int) (100.0*currentProg/fileLength);
							if(tmpProg > prog){
								changedProg = true;
								prog = tmpProg;
							}
							int tmpTotalProg = (int)(100.0*totalProg/totalBytes);
							if(tmpTotalProg > currentTotalProg){
								changedProg = true;
								currentTotalProg = tmpTotalProg;
							}
							if(changedProg)
								reporter.reportProgress(mCurrentEntry, prog, currentTotalProg);
						}

						outTar.flush();
						outTar.closeArchiveEntry();
						in.close();
					}
					else{
						File[] files = file.listFiles();
						if(files != null){
							for(File f : files){
								if(cancelled)
									break;
								if(!filePathArray.contains(f.getAbsolutePath()))
									filePathArray.add(f.getAbsolutePath());
							}
						}
					}
				}

				if(currentTotalProg < 100){
					reporter.reportProgress(mCurrentEntry, 100, 100);
				}
			}
			outTar.close();
			isCompressionSuccess = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return isCompressionSuccess;
	}
	
	/**
	 * Find common parent folder
	 */
	private String findCommonParent(List<String> filePathArray) {
		// Example: "/sdcard/ab.txt" and "/sdcard/ac.txt" share "/sdcard/a", which is cut at its
		// last slash to "/sdcard"; a single path returns its parent, and an empty or null list
		// returns null.
		if(filePathArray == null || filePathArray.size() < 1) 
			return null;
		if(filePathArray.size() == 1)
			return new File(filePathArray.get(0)).getParent();
		String result = null;
		int minLength = Integer.MAX_VALUE;
		for(String filePath : filePathArray) {
			minLength = Math.min(minLength, filePath.length());
		}
		StringBuffer resultBuff = new StringBuffer();
		for(int i=0; i<minLength; i++) {
			char c = filePathArray.get(0).charAt(i);
			boolean allEqual = true;
			for(String filePath : filePathArray) {
				if(filePath.charAt(i) != c){
					allEqual = false;
					break;
				}
			}
			// The shared prefix ends at the first position where the paths differ.
			if(!allEqual)
				break;
			resultBuff.append(c);
		}
		result = resultBuff.toString();
		int index = result.lastIndexOf("/");
		// With no slash in the shared prefix, the whole prefix is kept.
		if(index < 0) index = result.length();
		result = result.substring(0, index);
		return result;
	}
	
	/**
	 * Sends progress reply 103 for one job; extraction shares one instance, while each compression
	 * job creates its own.
	 */
	class ProgressReporter{
		String archiveName;
		Message request;
		String archivePath;
		final String extractingLabel = getString(R.string.extracting_with_colon);
		final String zipLabel = getString(R.string.zip_progress_text);
		boolean compressing = false;
		int lastTotalProgress = 0;
		int lastEntryProgress = 0;
		public void start(String path, Message request, boolean isCompressing){
			// Only extraction clears stopped, so starting a compression never undoes an
			// extraction's cancel.
			if(isCompressing == false)
				stopped = false;
			lastTotalProgress = 0;
			
			archiveName = new File(path).getName();
			this.request = request;
			this.archivePath = path;
			this.compressing = isCompressing;
		}
		
		public int getLastTotalProgress(){
			return lastTotalProgress;
		}
		
		public void reportProgress(String entryName, int entryProgress, int totalProgress){
			// Every call at or above 100 lowers the pending count, so each job is meant to report
			// 100 once; the paths above add a closing report only when the last one was below 100.
			if(totalProgress >= 100){
				synchronized (lock) {
					pendingRequests--;
					if(pendingRequests < 0)
						pendingRequests = 0;
				}
			}
			
			if((compressing == false && stopped) || unregister){
				// When no client listens, the service stops itself after the last pending job
				// finishes.
				if(unregister && totalProgress >= 100 && pendingRequests < 1){
					FileService.this.stopSelf();
				}
				lastTotalProgress = totalProgress;
				return;
			}
			if(totalProgress >= 100){
				// After an extraction reaches 100, later reports from it are dropped until start
				// is called again.
				if(compressing == false)
					stopped = true;
			}
			
			// A report whose two values repeat the previous ones is not sent.
			if(totalProgress != lastTotalProgress || lastEntryProgress != entryProgress){
				Message msg = Message.obtain(null, 103);
				Bundle data = new Bundle();
				data.putString("entryName", entryName);
				data.putInt("extractedEntryProgress", entryProgress);
				data.putInt("totalProgress", totalProgress);
				data.putString("filePath", archivePath);
				msg.setData(data);
				try {
					request.replyTo.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			lastTotalProgress = totalProgress;
			lastEntryProgress = entryProgress;
		}
	}
	
	/**
	 * Holds what detectArchive found, with type using the archiveType codes; the no-argument
	 * constructor means not recognized.
	 */
	public static class ArchiveInfo{
		public int type = 0;
		public boolean needPassword = false;
		public String extractPassword = null;
		
		public ArchiveInfo(){
			
		}
		
		public ArchiveInfo(int type, boolean needPassword){
			this.type = type;
			this.needPassword = needPassword;
		}
	}
	
	/**
	 * Checks are tried in order: the archive object's c() check, then RAR, then whether the file
	 * opens as a gzip stream, then the .tar and .tar.bz2 extensions.
	 */
	public static ArchiveInfo detectArchive(String path){
		norvania.b.a.c zipArchive = null;
		try {
			zipArchive = new norvania.b.a.c(path);
		} catch (norvania.b.c.a_2 ex) {
			ex.printStackTrace();
		}
		if (zipArchive != null && zipArchive.c()) {
			try {
				return new ArchiveInfo(2, zipArchive.b());
			} catch (norvania.b.c.a_2 ex) {
				ex.printStackTrace();
			}
		}
		else if(RarFile.isRarFile(path)){
			return new ArchiveInfo(1, RarFile.nativeIsNeedPassword(path));
		}
		else{
			try{
				// The gzip stream reads the header when it is built and throws on a file that is
				// not gzip, which sends detection on to the extension checks.
				new GzipCompressorInputStream(new FileInputStream(path));
				return new ArchiveInfo(4, false);
			}
			catch(Exception ex){
				 File file = new File(path);
				 if(file.getName().endsWith(".tar")){
					 return new ArchiveInfo(6, false);
				 }
				 else if(file.getName().endsWith(".tar.bz2")){
					 return new ArchiveInfo(5, false);
				 }
			}
		}
		
		// Reached when no format matched or when reading the password flag threw; the type is then
		// 0.
		return new ArchiveInfo();
	}
}
