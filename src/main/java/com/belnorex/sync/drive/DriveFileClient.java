/*
 * Wraps the Drive v2 REST API for a sync layer: metadata lookups and title searches, downloads,
 * deletes, folder creation and file uploads. Each call opens a fresh HttpURLConnection with a
 * Bearer token, treats a non-success status as failure, and raises a checked exception carrying
 * the error body plus the status code. Successful JSON replies are read into a string by
 * readStream and mapped to DriveFile by parseFile. The uploadFile entry point sends files up to
 * 15728640 bytes as one multipart request. Larger files go through a resumable session: the caller
 * keeps the returned session URI and passes it back to continue a partial upload.
 */
package com.belnorex.sync.drive;

import android.util.Pair;

import com.belnorex.crypto.NetworkUtils;
import com.belnorex.crypto.ThreadSafeFlag;
import com.belnorex.license.Logger;
import com.belnorex.sync.error.AbortedException;
import com.belnorex.sync.error.DriveFileNotFoundException;
import com.belnorex.sync.error.FileUploadedException;
import com.belnorex.sync.error.NullTokenException;
import com.belnorex.sync.error.OperationException;
import com.belnorex.sync.error.SyncFailureException;
import com.belnorex.sync.error.SyncMessageException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and no mutable state is held between calls, so every request is built
 * from its arguments alone.
 */
public class DriveFileClient {
    /**
     * The Drive address; the system property drive.url points it elsewhere (a local Drive stand-in).
     */
    private static String baseUrl() {
        // When the property is unset the default host is used; every URL in the class, upload and
        // metadata alike, is built on this value.
        return System.getProperty("drive.url", "https://www.googleapis.com");
    }

    /**
     * Log tag for every Logger call below; it resolves to the simple class name, DriveFileClient.
     */
    private static final String TAG = DriveFileClient.class.getSimpleName();

    /**
     * Copies only the keys present in the reply, so fields of an absent key keep DriveFile's
     * defaults. Drive v2 key names differ from the field names: title fills name, createdDate
     * fills createdTime and modifiedDate fills modifiedTime.
     */
    private static DriveFile parseFile(JSONObject jsonObject) throws JSONException {
        DriveFile driveFile = new DriveFile();

        if (jsonObject.has("id"))
            driveFile.id = jsonObject.getString("id");
        if (jsonObject.has("kind"))
            driveFile.kind = jsonObject.getString("kind");
        if (jsonObject.has("mimeType"))
            driveFile.mimeType = jsonObject.getString("mimeType");
        if (jsonObject.has("title"))
            driveFile.name = jsonObject.getString("title");
        if (jsonObject.has("createdDate"))
            driveFile.createdTime = jsonObject.getString("createdDate");
        if (jsonObject.has("modifiedDate"))
            driveFile.modifiedTime = jsonObject.getString("modifiedDate");
        if (jsonObject.has("fileSize"))
            driveFile.size = jsonObject.getLong("fileSize");
        // An empty parents array leaves driveFile.parents unset instead of producing a zero-length
        // array.
        if (jsonObject.has("parents")) {
            JSONArray jsonArray = jsonObject.getJSONArray("parents");
            if (jsonArray != null && jsonArray.length() > 0) {
                int len = jsonArray.length();
                driveFile.parents = new String[len];
                for (int i = 0; i < len; i++) {
                    // Each element is read as a string, so this expects parents given as plain
                    // IDs, not the {"id": ...} objects sent in requests.
                    driveFile.parents[i] = jsonArray.getString(i);
                }
            }
        }

        return driveFile;
    }

    /**
     * Streams the file's content (alt=media) straight to targetFilePath, overwriting any existing
     * file. It returns true on success and throws on any non-200 status; the error text is the
     * error body plus the code when a body exists, else "Unknown, response code=N".
     */
    public static boolean downloadFile(String accessToken, String fileId, String targetFilePath) throws IOException,
            SyncFailureException, NullTokenException {
        if (accessToken == null)
            throw new NullTokenException();
        String url = baseUrl() + "/drive/v2/files/".concat(fileId);
        url = NetworkUtils.toAsciiUrl(url);
        // The query string is appended after the ASCII conversion, so only the path part passes
        // through toAsciiUrl.
        url = url + "?alt=media";

        URL urlObj = new URL(url);
        HttpURLConnection connection = openApiConnection(urlObj, "GET", accessToken);
        connection.connect();

        // Only exactly 200 counts as success here, unlike isSuccessCode, which accepts the whole
        // 2xx range.
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            String errorMsg = "Unknown, response code=" + responseCode;
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                errorMsg = readStream(errorStream);
                errorMsg += (", response code=" + responseCode);
                Logger.logDebug(TAG, "downloadFile, errorMsg=" + errorMsg);
            }
            throw new SyncFailureException(errorMsg);
        }

        InputStream is = new BufferedInputStream(connection.getInputStream());
        File targetFile = new File(targetFilePath);
        File targetFileParent = targetFile.getParentFile();
        // Missing parent directories are created first, because FileOutputStream cannot open a
        // file inside a directory that does not exist.
        if (targetFileParent != null && !targetFileParent.exists())
            targetFileParent.mkdirs();

        FileOutputStream fos = new FileOutputStream(targetFile);
        int read;
        byte[] buffer = new byte[2048];
        // Copies in 2048-byte chunks until read returns -1; a 5000-byte body takes three writes of
        // 2048, 2048 and 904 bytes.
        while ((read = is.read(buffer)) != -1) {
            fos.write(buffer, 0, read);
        }

        fos.flush();
        fos.close();
        is.close();

        return true;
    }

    /**
     * Fetches one file's metadata by ID and maps the JSON reply with parseFile; like downloadFile
     * it requires exactly HTTP 200.
     */
    public static DriveFile getFile(String accessToken, String fileId) throws IOException, SyncFailureException, JSONException, NullTokenException {
        if (accessToken == null)
            throw new NullTokenException();
        String url = baseUrl() + "/drive/v2/files/".concat(fileId);
        url = NetworkUtils.toAsciiUrl(url);

        URL urlObj = new URL(url);
        HttpURLConnection connection = openApiConnection(urlObj, "GET", accessToken);
        connection.connect();

        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            String errorMsg = "Unknown, response code=" + responseCode;
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                errorMsg = readStream(errorStream);
                if (errorMsg == null || errorMsg.trim().length() < 1) {
                    errorMsg += (", response code=" + responseCode);
                }
                Logger.logDebug(TAG, "getFile, errorMsg=" + errorMsg);
            }
            throw new SyncFailureException(errorMsg);
        }

        InputStream is = new BufferedInputStream(connection.getInputStream());
        // The full reply is buffered as a string before parsing, and a malformed body surfaces as
        // JSONException from the JSONObject constructor.
        String result = readStream(is);

        Logger.logDebug(TAG, "getFile, result=" + result);

        JSONObject jsonObject = new JSONObject(result);

        return parseFile(jsonObject);
    }

    /**
     * Runs a Drive v2 list query and maps every entry of the reply's items array. A null or empty
     * q lists without a filter, and the q text is passed through toAsciiUrl together with the rest
     * of the URL.
     */
    private static DriveFile[] searchFiles(String accessToken, String q) throws IOException, SyncFailureException,
            JSONException, DriveFileNotFoundException, NullTokenException {
        if (accessToken == null)
            throw new NullTokenException();
        String url = baseUrl() + "/drive/v2/files";
        String path = url;
        // The base-only path is kept when q is empty, so no dangling "?q=" is ever sent.
        if (q != null && q.length() > 0) {
            path = NetworkUtils.toAsciiUrl(baseUrl() + "/drive/v2/files?q=" + q);
        }

        URL urlObj = new URL(path);
        HttpURLConnection connection = openApiConnection(urlObj, "GET", accessToken);
        connection.connect();

        int responseCode = connection.getResponseCode();
        if (!isSuccessCode(responseCode)) {
            String errorMsg = "Unknown, response code=" + responseCode;
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                errorMsg = readStream(errorStream);
                errorMsg += (", response code=" + responseCode);
                Logger.logDebug(TAG, "searchFiles, errorMsg=" + errorMsg);
            }
            throw new SyncFailureException(errorMsg);
        }

        InputStream is = new BufferedInputStream(connection.getInputStream());
        String result = readStream(is);

        Logger.logDebug(TAG, "searchFiles, result=" + result);

        JSONObject jsonObject = new JSONObject(result);
        // A reply without an items key makes getJSONArray throw JSONException before the emptiness
        // check below.
        JSONArray jsonArray = jsonObject.getJSONArray("items");
        // No match throws DriveFileNotFoundException instead of returning an empty array, so callers
        // never receive zero-length results.
        if (jsonArray == null || jsonArray.length() <= 0)
            throw new DriveFileNotFoundException(q);
        int len = jsonArray.length();
        DriveFile[] ret = new DriveFile[len];
        for (int i = 0; i < len; i++) {
            ret[i] = parseFile(jsonArray.getJSONObject(i));
        }

        return ret;
    }

    /**
     * Matches non-trashed items whose title equals name exactly and that list folderParent among
     * their parents; both values are escaped before being placed inside the single-quoted
     * literals.
     */
    public static DriveFile[] findFilesInFolder(String accessToken, String name,
                                                String folderParent) throws NullTokenException,
            SyncFailureException, DriveFileNotFoundException, JSONException, IOException {
        String q = "trashed != true and title = '" + escapeQueryValue(name) + "' and '"
                + escapeQueryValue(folderParent) + "' in parents";
        return searchFiles(accessToken, q);
    }

    /**
     * Issues a DELETE for the file ID and returns true on any 2xx status; failures raise
     * SyncMessageException rather than SyncFailureException.
     */
    public static boolean deleteFile(String accessToken, String fileId) throws IOException,
            SyncMessageException, NullTokenException {
        if (accessToken == null)
            throw new NullTokenException();
        String url = baseUrl() + "/drive/v2/files/".concat(fileId);

        URL urlObj = new URL(url);
        HttpURLConnection connection = openApiConnection(urlObj, "DELETE", accessToken);
        connection.connect();

        int responseCode = connection.getResponseCode();
        if (!isSuccessCode(responseCode)) {
            String errorMsg = "Unknown, response code=" + responseCode;
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                errorMsg = readStream(errorStream);
                errorMsg += (", response code=" + responseCode);
                Logger.logDebug(TAG, "deleteFile, errorMsg=" + errorMsg);
            }
            throw new SyncMessageException(errorMsg);
        }

        // A successful delete may return an empty body, in which case readStream yields "" and
        // only the log line uses the result.
        InputStream is = new BufferedInputStream(connection.getInputStream());
        String result = readStream(is);

        Logger.logDebug(TAG, "deleteFile, result=" + result);

        return true;
    }

    /**
     * Only folders directly under the Drive root are matched, by folder MIME type and exact title,
     * excluding trashed items.
     */
    public static DriveFile[] findFolders(String accessToken, String name) throws
            NullTokenException, SyncFailureException, DriveFileNotFoundException, JSONException, IOException {
        String q = "trashed != true and title = '" + escapeQueryValue(name)
                + "' and mimeType = 'application/vnd.google-apps.folder' and " +
                "'root' in parents";
        return searchFiles(accessToken, q);
    }

    // Escapes a value placed inside a single-quoted Drive query string
    private static String escapeQueryValue(String value) {
        // A null value stays null, and string concatenation in the callers then puts the four
        // characters null inside the quotes.
        if (value == null)
            return null;
        // Backslashes are doubled before quotes are escaped so that the backslashes added for
        // quotes are not doubled again: O'Brien becomes O\'Brien, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Runs one resumable upload attempt and returns the session URI paired with the uploaded
     * file's metadata, or paired with null when the transfer failed. Returning the URI even on
     * failure lets the caller pass it back in later and continue from the server-reported offset.
     */
    private static Pair<String, DriveFile> uploadLargeFile(ThreadSafeFlag abortFlag, String accessToken, String srcFile,
                                                           String fileId, String folderParent, String driveFileResumeUri)
            throws IOException, OperationException, JSONException, NullTokenException, FileUploadedException {

        Logger.logWarning(TAG, "uploadLargeFile, path=" + srcFile + ", fileId=" + fileId
                + ", resumeUrl=" + driveFileResumeUri);

        File srcFileObj = new File(srcFile);
        long len = srcFileObj.length();
        // With no stored URI a new session is opened first; its progress is still queried below,
        // and a new session normally reports nothing stored, so the upload starts at byte 0.
        if (driveFileResumeUri == null || driveFileResumeUri.length() < 1) {
            driveFileResumeUri = initiateResumableSession(accessToken, srcFileObj.getName(), fileId, folderParent);
        }

        long uploadedIdx;
        // A 404 means the session expired: a new one is opened. Any other failure while querying
        // progress falls back to 0, and the upload restarts from the first byte on the same URI.
        try {
            uploadedIdx = queryUploadedBytes(accessToken, driveFileResumeUri, len);
        } catch (DriveFileNotFoundException e) {
            driveFileResumeUri = initiateResumableSession(accessToken, srcFileObj.getName(), fileId, folderParent);
            uploadedIdx = 0;
        } catch (Exception e) {
            e.printStackTrace();

            uploadedIdx = 0;
        }

        Logger.logWarning(TAG, "uploadLargeFile, uploadedIdx=" + uploadedIdx);

        // The -1 case means the server already answered 200 or 201 for the session, so no bytes
        // are sent and the caller gets the URI inside FileUploadedException.
        if (uploadedIdx == -1) // Has been uploaded
            throw new FileUploadedException(driveFileResumeUri);
        else if (uploadedIdx == 0) // Upload from beginning
        {
            // Any failure during the transfer, including AbortedException from the abort flag, is
            // caught here, so abort and errors both come back as a null DriveFile instead of an
            // exception.
            try {
                DriveFile uploadedFile = uploadLargeFileFromStart(abortFlag, accessToken, driveFileResumeUri, srcFile);
                return new Pair<>(driveFileResumeUri, uploadedFile);
            } catch (Exception e) {
                e.printStackTrace();

                return new Pair<>(driveFileResumeUri, null);
            }
        } else // Resuming last upload
        {
            try {
                // queryUploadedBytes returns the index of the last stored byte, so sending resumes
                // at the next one: a reported range ending at 999 restarts at byte 1000.
                DriveFile uploadedFile = resumeUploadingFile(abortFlag, accessToken, driveFileResumeUri, uploadedIdx + 1,
                        srcFile);
                return new Pair<>(driveFileResumeUri, uploadedFile);
            } catch (Exception e) {
                e.printStackTrace();

                return new Pair<>(driveFileResumeUri, null);
            }
        }
    }

    /**
     * Creates a folder named name under folderParent by POSTing folder-typed JSON metadata with no
     * content, and returns the created folder's metadata.
     */
    public static DriveFile createFolder(String accessToken, String name, String folderParent) throws IOException,
            OperationException, IllegalStateException, JSONException, NullTokenException {
        if (accessToken == null)
            throw new NullTokenException();
        String url = baseUrl() + "/drive/v2/files?uploadType=multipart";
        url = NetworkUtils.toAsciiUrl(url);

        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("title", name);
        jsonRequest.put("mimeType", "application/vnd.google-apps.folder");

        // Drive v2 takes parents as references: [{"id": ...}].
        JSONArray jsonFolderParent = new JSONArray();
        jsonFolderParent.put(new JSONObject().put("id", folderParent));
        jsonRequest.put("parents", jsonFolderParent);

        String jsonString = jsonRequest.toString();

        URL urlObj = new URL(url);
        HttpURLConnection connection = openApiConnection(urlObj, "POST", accessToken);
        // Output must be enabled before connect so the JSON body can be written after the
        // connection is opened.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.connect();


        BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new OutputStreamWriter(bos,
                    "UTF-8"), true);
            // Closing the PrintWriter in the finally also closes the connection's output stream,
            // which completes the request body before the status is read.
            pw.print(jsonString);
            pw.flush();
        } finally {
            if (pw != null)
                pw.close();
        }

        int responseCode = connection.getResponseCode();
        if (!isSuccessCode(responseCode)) {
            String errorMsg = "Unknown, response code=" + responseCode;
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                errorMsg = readStream(errorStream);
                errorMsg += (", response code=" + responseCode);
                Logger.logDebug(TAG, "uploadFile, errorMsg=" + errorMsg);
            }
            throw new OperationException(errorMsg);
        }

        InputStream is = new BufferedInputStream(connection.getInputStream());
        String result = readStream(is);

        Logger.logDebug(TAG, "uploadFile, result=" + result);

        JSONObject jsonObject = new JSONObject(result);

        return parseFile(jsonObject);
    }

    // folderParent is used for creating a new file if there is no fileId
    // only use Resumable Upload API if the file is larger than 15728640 bytes
    public static Pair<String, DriveFile> uploadFile(ThreadSafeFlag abortFlag, String accessToken, String srcFile, String fileId,
                                                     String folderParent, String driveFileResumeUri) throws FileUploadedException, NullTokenException,
            OperationException, JSONException, IOException, AbortedException {
        // The returned pair's first element is the resumable session URI on the large-file path
        // and null on the multipart path, so callers only need to persist it when it is non-null.
        File srcFileObj = new File(srcFile);
        // The comparison is strict: a file of exactly 15728640 bytes still goes multipart, and one
        // byte more switches to the resumable path.
        if (srcFileObj.length() > 15728640L) {
            return uploadLargeFile(abortFlag, accessToken, srcFile, fileId, folderParent, driveFileResumeUri);
        } else {
            DriveFile ret = uploadMultipart(abortFlag, accessToken, srcFile, fileId, folderParent);
            return new Pair<>(null, ret);
        }
    }

    /**
     * Builds a multipart/related request whose first part is the JSON metadata and whose second
     * part is the raw file bytes. With a fileId it PUTs to replace that file's content; without
     * one it POSTs a new file under folderParent.
     */
    private static DriveFile uploadMultipart(ThreadSafeFlag abortFlag, String accessToken, String srcFile, String fileId,
                                             String folderParent) throws IOException, OperationException,
            IllegalStateException, JSONException, NullTokenException, AbortedException {
        Logger.logDebug(TAG, "uploadFile, path=" + srcFile + ", fileId=" + fileId + ", folderId=" + folderParent);

        // An empty token is rejected here as well as null, unlike the metadata calls, which only
        // reject null.
        if (accessToken == null || accessToken.length() <= 0)
            throw new NullTokenException();
        // The boundary text is written both into the Content-Type header and between the parts, so
        // all three uses must stay identical.
        final String boundaryString = "*****";

        File srcFileObj = new File(srcFile);
        long len = srcFileObj.length();
        Logger.logDebug(TAG, "uploadFile, file length=" + len);

        // Multipart header without the json metadata, used for the content length
        StringBuilder headerBuilder = new StringBuilder();

        // Boundary: 1
        headerBuilder.append("").append("--").append(boundaryString).append("\r\n");

        // Json meta data: 2
        headerBuilder.append("Content-Type: application/json; charset=UTF-8\r\n");
        // Json meta data: 3
        headerBuilder.append("\r\n");

        // Json meta data: 4
        headerBuilder.append("\r\n");
        // This pair of CRLFs stands for the two written after the JSON text, one ending the
        // metadata and one blank line before the next boundary.
        headerBuilder.append("\r\n");

        // Boundary: 5
        headerBuilder.append("--").append(boundaryString).append("\r\n");

        // File data: 6
        headerBuilder.append("Content-Type: application/octet-stream\r\n");
        // File data: 7
        headerBuilder.append("\r\n");

        // Footer: \r\n--boundaryString--\r\n
        StringBuilder bodyBuilder = new StringBuilder();
        // The footer's leading CRLF ends the file bytes before the closing boundary, which carries
        // the trailing double dash.
        bodyBuilder.append("\r\n");
        bodyBuilder.append("--").append(boundaryString).append("--").append("\r\n");
        String footer = bodyBuilder.toString();


        // Json metadata
        JSONObject jsonRequest = new JSONObject();
        // Only the title is always sent; an existing file keeps its parents because the parents
        // array is added only when a new file is created.
        jsonRequest.put("title", srcFileObj.getName());

        if (fileId==null || fileId.length()<1) {
            JSONArray jsonArray = new JSONArray();
            JSONObject parent = new JSONObject();
            parent.put("id", folderParent);
            jsonArray.put(parent);
            jsonRequest.put("parents", jsonArray);
        }

        String jsonString = jsonRequest.toString();

        // Content-Length is the header, footer, JSON metadata and file lengths added together, and
        // must equal what is written below. The header is 113 bytes and the footer 13, so 20 bytes
        // of UTF-8 metadata and a 1000-byte file give 126 + 20 + 1000 = 1146.
        long totalLen = headerBuilder.length() + footer.length() + len + jsonString.getBytes("UTF-8").length;

        // The /upload/ prefix is required for requests that carry file content; metadata-only
        // calls use /drive/v2/files without it.
        URL url = new URL(baseUrl() + "/upload/drive/v2/files?uploadType=multipart");
        if (fileId!= null && fileId.length() > 0) {
            String urlStr = baseUrl() + "/upload/drive/v2/files/" + fileId + "?uploadType=multipart";
            url = new URL(urlStr);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setReadTimeout(60000);
        connection.setConnectTimeout(75000);
        // PUT to the file's own URL replaces its content, while POST to the collection creates a
        // new file.
        if (fileId!= null && fileId.length() > 0) {
            connection.setRequestMethod("PUT");
        } else {
            connection.setRequestMethod("POST");
        }
        connection.addRequestProperty("Content-Type", "multipart/related; boundary=" + boundaryString);
        connection.addRequestProperty("Content-Length", "" + totalLen);
        connection.addRequestProperty("Authorization", "Bearer " + accessToken);

        // Fixed-length streaming is only used when the length still fits in an int
        int intLen = (int) totalLen;
        // uploadFile only routes files of at most 15728640 bytes here, so on that path the total,
        // file plus headers, stays far below the int limit and the cast keeps its full value.
        if (intLen >= 0) {
            connection.setFixedLengthStreamingMode(intLen);
        }
        connection.connect();

        // Compile the request
        BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
        // The PrintWriter and the raw byte writes share the same BufferedOutputStream, so text and
        // file bytes end up in one request body in the order written.
        PrintWriter pw = null;
        // The file is opened before the try, so if it cannot be opened the connection has already
        // been opened and the error propagates without a body being sent.
        FileInputStream fileInputStream = new FileInputStream(srcFileObj);
        try {
            pw = new PrintWriter(new OutputStreamWriter(bos,
                    "UTF-8"), true);
            // Write json part
            pw.append("--").append(boundaryString).append("\r\n");
            pw.append("Content-Type: application/json; charset=UTF-8\r\n");
            pw.append("\r\n");
            pw.append(jsonString);
            pw.append("\r\n");
            // The writer must be flushed before raw file bytes go to bos; otherwise the buffered
            // part headers would be written after the file content.
            pw.append("\r\n").flush();

            // Write file part header
            pw.append("--").append(boundaryString).append("\r\n");
            pw.append("Content-Type: application/octet-stream\r\n");
            // This flush closes the text section, so the file part's Content-Type header and blank
            // line reach bos ahead of the first data chunk.
            pw.append("\r\n").flush();

            // Write body
            try {
                byte[] buff = new byte[2048];
                int c;
                while ((c = fileInputStream.read(buff)) > 0) {
                    // The abort flag is checked once per 2048-byte chunk after it is read, so an
                    // abort stops the body mid-stream and the request is left incomplete.
                    if (abortFlag != null && abortFlag.getFlag())
                        throw new AbortedException();
                    bos.write(buff, 0, c);
                }
                bos.flush();
            } finally {
                try {
                    fileInputStream.close();
                } catch (IOException ex) {
                }
            }

            // Write footer
            pw.append("\r\n").flush();
            // Closing the writer in the finally flushes this closing boundary and ends the
            // fixed-length body before the response code is read.
            pw.append("--").append(boundaryString).append("--").append("\r\n");
        } finally {
            if (pw != null)
                pw.close();
        }

        // Reading the status after the body is written is what actually waits for the server's
        // reply to the whole multipart request.
        int responseCode = connection.getResponseCode();
        if (!isSuccessCode(responseCode)) {
            String errorMsg = "Unknown, response code=" + responseCode;
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                errorMsg = readStream(errorStream);
                errorMsg += (", response code=" + responseCode);
                Logger.logDebug(TAG, "uploadFile, errorMsg=" + errorMsg);
            }
            throw new OperationException(errorMsg);
        }

        InputStream is = new BufferedInputStream(connection.getInputStream());
        String result = readStream(is);

        Logger.logDebug(TAG, "uploadFile, result=" + result);

        JSONObject jsonObject = new JSONObject(result);

        return parseFile(jsonObject);
    }

    /**
     * PUTs the whole file to an existing resumable session URI in one request of fixed length len.
     * The parsed reply is the metadata of the finished file.
     */
    private static DriveFile uploadLargeFileFromStart(ThreadSafeFlag abortFlag, String accessToken, String uri, String srcFile) throws
            NullTokenException, OperationException, JSONException, IOException, AbortedException {
        Logger.logWarning(TAG, "uploadLargeFileFromStart, path=" + srcFile
                + ", resumeUrl=" + uri);

        if (accessToken == null || accessToken.length() < 1) {
            throw new NullTokenException();
        }

        // The length is read once and used for both the header and streaming mode, so the file
        // must not change size while it is being sent.
        File srcFileObj = new File(srcFile);
        long len = srcFileObj.length();

        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setReadTimeout(60000);
        connection.setConnectTimeout(75000);
        connection.setRequestMethod("PUT");
        connection.addRequestProperty("Authorization", "Bearer " + accessToken);
        connection.addRequestProperty("Content-Length", "" + len);
        // Fixed-length streaming keeps HttpURLConnection from buffering the whole file in memory
        // to compute its size.
        connection.setFixedLengthStreamingMode(len);
        connection.connect();

        // Compile the request
        BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
        FileInputStream fileInputStream = new FileInputStream(srcFileObj);
        // Write body
        try {
            byte[] buff = new byte[2048];
            int c;
            // Chunks are 2048 bytes and the abort flag is polled before each write, matching the
            // multipart path.
            while ((c = fileInputStream.read(buff)) > 0) {
                if (abortFlag != null && abortFlag.getFlag())
                    throw new AbortedException();
                bos.write(buff, 0, c);
            }
            bos.flush();
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException ex) {
            }
        }

        // A 2xx status here means the session completed; a partial transfer surfaces as
        // IOException or another status, which uploadLargeFile catches.
        int responseCode = connection.getResponseCode();
        if (!isSuccessCode(responseCode)) {
            String errorMsg = "Unknown, response code=" + responseCode;
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                errorMsg = readStream(errorStream);
                errorMsg += (", response code=" + responseCode);
                Logger.logDebug(TAG, "uploadFile, errorMsg=" + errorMsg);
            }
            throw new OperationException(errorMsg);
        }

        InputStream is = new BufferedInputStream(connection.getInputStream());
        String result = readStream(is);

        Logger.logDebug(TAG, "uploadFile, result=" + result);

        JSONObject jsonObject = new JSONObject(result);

        return parseFile(jsonObject);
    }

    /**
     * Sends the tail of the file, from startingIdx through the last byte, to an existing session.
     * Content-Range tells the server where the chunk belongs.
     */
    private static DriveFile resumeUploadingFile(ThreadSafeFlag abortFlag, String accessToken, String uri, long startingIdx,
                                                 String srcFile) throws NullTokenException,
            IOException, OperationException, JSONException, AbortedException {

        Logger.logWarning(TAG, "resumeUploadingFile, startingIdx=" + startingIdx + ", path=" + srcFile
                + ", resumeUrl=" + uri);

        if (accessToken == null || accessToken.length() < 1) {
            throw new NullTokenException();
        }

        File srcFileObj = new File(srcFile);
        long len = srcFileObj.length();

        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setReadTimeout(60000);
        connection.setConnectTimeout(75000);
        connection.setRequestMethod("PUT");
        connection.addRequestProperty("Authorization", "Bearer " + accessToken);
        // For a 20000000-byte file resumed at 1000 this sends Content-Length 19999000 and
        // Content-Range "bytes 1000-19999999/20000000".
        connection.addRequestProperty("Content-Length", "" + (len - startingIdx));
        connection.addRequestProperty("Content-Range", "bytes " + startingIdx + "-"
                + (len - 1) + "/" + len);
        connection.setFixedLengthStreamingMode((int) (len - startingIdx));
        connection.connect();

        // Compile the request
        BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
        RandomAccessFile randomAccessFile = new RandomAccessFile(srcFileObj, "r");
        // Seeking to startingIdx makes the bytes sent line up with the range start declared in the
        // header.
        randomAccessFile.seek(startingIdx);
        // Write body
        try {
            byte[] buff = new byte[2048];
            int c;
            // Reading stops at end of file, so exactly len - startingIdx bytes are written,
            // matching the fixed streaming length.
            while ((c = randomAccessFile.read(buff)) > 0) {
                if (abortFlag != null && abortFlag.getFlag())
                    throw new AbortedException();
                bos.write(buff, 0, c);
            }
            bos.flush();
        } finally {
            try {
                randomAccessFile.close();
            } catch (IOException ex) {
            }
        }

        // As with the full upload, success returns the final file metadata parsed from the reply.
        int responseCode = connection.getResponseCode();
        if (!isSuccessCode(responseCode)) {
            String errorMsg = "Unknown, response code=" + responseCode;
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                errorMsg = readStream(errorStream);
                errorMsg += (", response code=" + responseCode);
                Logger.logDebug(TAG, "uploadFile, errorMsg=" + errorMsg);
            }
            throw new OperationException(errorMsg);
        }

        InputStream is = new BufferedInputStream(connection.getInputStream());
        String result = readStream(is);

        Logger.logDebug(TAG, "uploadFile, result=" + result);

        JSONObject jsonObject = new JSONObject(result);

        return parseFile(jsonObject);
    }

    // Query the uploaded bytes
    // Return <code>-1</code> if the file has been uploaded
    // Return <code>0</code> if it is necessary to start from the beginning
    // Return the last byte index reported as uploaded otherwise
    private static long queryUploadedBytes(String accessToken, String uri, long len) throws DriveFileNotFoundException, NullTokenException, IOException {
        if (accessToken == null || accessToken.length() < 1) {
            throw new NullTokenException();
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setReadTimeout(60000);
        connection.setConnectTimeout(75000);
        connection.setRequestMethod("PUT");
        connection.addRequestProperty("Authorization", "Bearer " + accessToken);
        connection.addRequestProperty("Content-Length", "0");

        if (len > 0)
            connection.addRequestProperty("Content-Range", "bytes */" + len);
        else
            connection.addRequestProperty("Content-Range", "bytes */*");

        connection.connect();

        int responseCode = connection.getResponseCode();
        // Status 200 or 201 means the session already finished, which the caller reads as the -1
        // sentinel.
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == 201) { //Created
            return -1;
        } else if (responseCode == 404) {
            throw new DriveFileNotFoundException(uri);
        } else if (responseCode == 308) { //Resume Incomplete
            // A 308 without a Range header means nothing is stored yet, and the method falls
            // through to return 0.
            String range = connection.getHeaderField("Range");

            if (range != null) {
                // The substring drops the six-character "bytes=" prefix, so "bytes=0-999" becomes
                // "0-999", splits into "0" and "999" and returns 999.
                range = range.trim().substring(6);
                String[] items = range.split("-");
                if (items != null && items.length > 1) {
                    String rangeEnd = items[1].trim();
                    try {
                        // A reported range ending at byte 0 also yields 0, so the caller treats it
                        // like an empty session and restarts from the first byte.
                        return Long.parseLong(rangeEnd);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            }
        }

        // Any other status, such as a 5xx, also yields 0 here rather than an exception.
        return 0;
    }

    // Initiate and retrieve the driveFileResumeUri
    private static String initiateResumableSession(String accessToken, String name,
                                                   String fileId, String folderParent) throws NullTokenException,
            JSONException, IOException, OperationException {
        // Opens a resumable upload session and returns its URI, which every later PUT for the
        // upload targets.
        if (accessToken == null || accessToken.length() < 1) {
            throw new NullTokenException();
        }

        // The metadata always includes title and parents, even when fileId names an existing file
        // to update.
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("title", name);

        JSONArray jsonArray = new JSONArray();
        JSONObject parent = new JSONObject();
        parent.put("id", folderParent);
        jsonArray.put(parent);
        jsonBody.put("parents", jsonArray);

        String jsonString = jsonBody.toString();

        URL url = new URL(baseUrl() + "/upload/drive/v2/files?uploadType=resumable");
        // With a fileId the session replaces that file's content via PUT; without one a new file
        // is created via POST.
        if (fileId != null && fileId.length() > 0) {
            String urlStr = baseUrl() + "/upload/drive/v2/files/" + fileId + "?uploadType=resumable";
            url = new URL(urlStr);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setReadTimeout(60000);
        connection.setConnectTimeout(75000);
        if (fileId != null && fileId.length() > 0) {
            connection.setRequestMethod("PUT");
        } else {
            connection.setRequestMethod("POST");
        }
        connection.addRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.addRequestProperty("Content-Length", "" + jsonString.length());
        connection.addRequestProperty("Authorization", "Bearer " + accessToken);

        connection.connect();

        BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new OutputStreamWriter(bos,
                    "UTF-8"), true);
            pw.print(jsonString);
            pw.flush();
        } finally {
            if (pw != null)
                pw.close();
        }

        // The session URI is only read after the body is fully sent and a 2xx status has been
        // confirmed.
        int responseCode = connection.getResponseCode();
        if (!isSuccessCode(responseCode)) {
            String errorMsg = "Unknown, response code=" + responseCode;
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                errorMsg = readStream(errorStream);
                errorMsg += (", response code=" + responseCode);
                Logger.logDebug(TAG, "uploadFile, errorMsg=" + errorMsg);
            }
            throw new OperationException(errorMsg);
        }

        // The session URI comes only from the Location header; the reply body is not read.
        String driveFileResumeUri = connection.getHeaderField("Location");
        // The connection is released right away because the session URI is all that is needed from
        // this reply.
        connection.disconnect();
        if (driveFileResumeUri == null || driveFileResumeUri.length() < 1) {
            throw new OperationException("Can not create resumable URI");
        }

        Logger.logWarning(TAG, "initiateResumableUploadSession, name=" + name
                + ", fileId=" + fileId
                + ", resumableURI=" + driveFileResumeUri);

        return driveFileResumeUri;
    }

    /**
     * Prepares but does not open a metadata-style request; each caller calls connect itself and
     * sets doOutput first when it sends a body.
     */
    private static HttpURLConnection openApiConnection(URL url, String requestMethod, String accessToken) throws IOException {
        // Read and connect timeouts are 60 and 75 seconds, the same values the upload paths set by
        // hand.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setReadTimeout(60000);
        connection.setConnectTimeout(75000);
        connection.setRequestMethod(requestMethod);
        // The JSON content type is set even for GET and DELETE requests that carry no body.
        connection.addRequestProperty("Content-Type", "application/json");
        connection.addRequestProperty("Authorization", "Bearer " + accessToken);
        return connection;
    }

    /**
     * Reads the whole stream as text and closes it. An IOException is printed and swallowed, so
     * callers get whatever was read so far.
     */
    private static String readStream(InputStream is) {
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            // readLine strips line breaks, so a multi-line reply is joined into one string; this
            // is harmless for JSON, whose whitespace between tokens is optional.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is), 1000);
            while ((line = rd.readLine()) != null) {
                builder.append(line);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An empty stream gives "", which makes new JSONObject in the callers throw JSONException.
        return builder.toString();
    }

    /**
     * Accepts any status from 200 through 299, so 201 Created and 204 No Content both count as
     * success.
     */
    private static boolean isSuccessCode(int responseCode) {
        return responseCode >= HttpURLConnection.HTTP_OK
                && responseCode < 300;
    }
}
