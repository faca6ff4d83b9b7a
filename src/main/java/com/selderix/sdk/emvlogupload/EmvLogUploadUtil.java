/*
 * Collects trace files and a fresh full logcat dump from the UROPE folder, zips them and posts the
 * zip with an AES-encrypted JSON form field as one multipart request. uploadEmvLog drives the
 * whole path: it builds a file-name suffix, finds the folder, gathers trace and logcat files,
 * dumps logcat, zips everything, adds the zip's MD5 to the JSON, encrypts the JSON and sends it
 * asynchronously. After the upload, success deletes the uploaded trace files and all logcat files,
 * while failure keeps only the newest logcat files. Every path reports its outcome through the
 * same callback object.
 */
package com.selderix.sdk.emvlogupload;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.selderix.file.logfile;
import com.selderix.sdk.emvlogupload.listener.LogUploadCallBack;
import com.selderix.sdk.emvlogupload.model.LogUploadResponse;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.DateUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class EmvLogUploadUtil {
    private static final String TAG = "EmvLogUploadUtil===>";
    /**
     * Upper bound for each logcat_ file; larger files are cut so that only their last 10 MiB
     * remain.
     */
    private static final long MAX_LOGCAT_FILE_SIZE_BYTES = 10L * 1024 * 1024;
    /**
     * After a failed upload, at most this many logcat_ files are kept, chosen newest first by
     * last-modified time.
     */
    private static final int MAX_LOGCAT_KEEP_COUNT_ON_FAILURE = 20;
    private static final String LOGCAT_FILE_PREFIX = "logcat_";
    private static final String ZIP_FILE_PREFIX = "EMVLog_";
    /**
     * Hex text turned into raw key bytes by BytesUtil.hexString2Bytes for aesEncrypt.
     */
    private static final String KEY = "B24E64DB5DDDD14C9531C58D6E56EC49";

    /**
     * The callback runs on the caller's thread for validation errors and for exceptions thrown
     * while preparing the request. For network results it runs on the OkHttp callback thread, so
     * receivers must not assume the UI thread.
     */
    public static void uploadEmvLog(Context context,String url,String logDate,
                                    JSONObject requestJson,
                                    LogUploadCallBack callBack){
        logfile.printLog(TAG + "uploadEmvLog:url=" + url + ", logDate=" + logDate);
        if (TextUtils.isEmpty(url)){
            if(callBack != null){
                LogUploadResponse response  = new LogUploadResponse();
                response.setCode(-1);
                response.setMsg("The URL is empty!");
                callBack.callBack(response);
            }
            return;
        }
        // A null JSON object is rejected here; an empty object still passes, because its text is
        // "{}".
        if (requestJson == null || TextUtils.isEmpty(requestJson.toString())){
            if(callBack != null){
                LogUploadResponse response  = new LogUploadResponse();
                response.setCode(-1);
                response.setMsg("The parameter is empty!");
                callBack.callBack(response);
            }
            return;
        }
        logfile.printLog(TAG +"requestJson:" + requestJson.toString());

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        File zipFile = null;
        File logFileDir = null;
        try {
            // These steps must run in this order: the suffix names both the logcat dump and the
            // zip, and the trace scan runs before the new dump is written.
            String terminalTimeSuffix = buildTerminalTimeSuffix(requestJson);
            // The folder is never created here; if it is missing, each later step yields null, no
            // zip is built, and only the "data" part is sent.
            logFileDir = getUropeDirectory(context, false);
            File[] emvLogFiles = collectEmvLogFile(logFileDir, logDate);
            File allLogcatFile = collectAllLogcatFile(logFileDir, terminalTimeSuffix);
            zipFile = getLogZip(logFileDir, emvLogFiles, allLogcatFile, terminalTimeSuffix);
            final File finalLogFileDir = logFileDir;
            final File finalZipFile = zipFile;
            // With no zip, the request carries no "file" part and the JSON gets no fileMd5 key.
            if(zipFile != null && zipFile.exists()){
                //添加文件
                builder.addFormDataPart("file", zipFile.getName(),
                        RequestBody.create(zipFile, MediaType.parse("application/zip")));
                String fileMd5 =  getFileMd5Value(zipFile);
                logfile.printLog(TAG +"fileMd5:" + fileMd5);
                requestJson.put("fileMd5",fileMd5);
            }
            logfile.printLog(TAG +"requestJson:" + requestJson.toString());
            //加密数据
            byte[] encryptionData = aesEncrypt(BytesUtil.hexString2Bytes(KEY), requestJson.toString().getBytes());
            logfile.printLog(TAG +"encryptionData=" + BytesUtil.bytes2HexString(encryptionData));
            // aesEncrypt returns null on any cipher error; the zip is not deleted on this early
            // return.
            if (encryptionData == null || encryptionData.length <= 0){
                callbackFailureUploadResult(callBack, -1, "Failed to encrypt data!");
                return;
            }
            //添加数据
            builder.addFormDataPart("data", BytesUtil.bytes2HexString(encryptionData));
            // multipart请求体
            RequestBody requestBody = builder.build();
            // 创建请求对象
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            //异步请求
            OkHttpClient client = new OkHttpClient();
            Call call = client.newCall(request);
            // The zip must stay on disk until the request body has been streamed, so it is only
            // deleted inside these callbacks.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    logfile.printLog(TAG + "onFailure: " + e.getMessage());
                    handleUploadResultLogs(finalLogFileDir, emvLogFiles, false);
                    deleteFileSafely(finalZipFile, "zipFile");
                    callbackFailureUploadResult(callBack, -1, "IOException: " + e.getMessage());
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    LogUploadResponse uploadResponse;
                    int code = response.code();
                    final String json =response.body().string();
                    logfile.printLog(TAG +"onResponse: code=" + code + "\nbody:"+json);
                    // Only HTTP 200 is parsed as JSON; any other status becomes a response whose
                    // code is the HTTP status and whose message names it.
                    if(response.code() == 200){
                        if(!TextUtils.isEmpty(json)){
                            try {
                                uploadResponse =  new Gson().fromJson(json, LogUploadResponse.class);
                            } catch (RuntimeException e) {
                                uploadResponse =  new LogUploadResponse();
                                uploadResponse.setMsg("The server response is malformed");
                            }
                        }else {
                            uploadResponse =  new LogUploadResponse();
                            uploadResponse.setMsg("The server response is empty");
                        }
                    }else {
                        uploadResponse =  new LogUploadResponse();
                        uploadResponse.setCode(code);
                        uploadResponse.setMsg("Network error:"+code);
                    }

                    // Success means the server's own code field is 0, not just HTTP 200; for
                    // example, a 200 reply whose code is 1 still counts as failure.
                    boolean uploadSuccess = uploadResponse != null && uploadResponse.getCode() == 0;
                    handleUploadResultLogs(finalLogFileDir, emvLogFiles, uploadSuccess);
                    deleteFileSafely(finalZipFile, "zipFile");

                    if(callBack != null){
                        callBack.callBack(uploadResponse);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // No file list is passed because it may not exist yet, so only the failure path
            // (logcat retention) can run here.
            handleUploadResultLogs(logFileDir, null, false);
            deleteFileSafely(zipFile, "zipFile");
            callbackFailureUploadResult(callBack, -1, "Exception: " + e.getMessage());
        }
    }

    /**
     * Appending "" turns a null message into the text "null" rather than passing null on.
     */
    private static void callbackFailureUploadResult(LogUploadCallBack callBack, int code, String msg) {
        LogUploadResponse uploadResponse = new LogUploadResponse();
        uploadResponse.setCode(code);
        uploadResponse.setMsg(msg + "");
        if (callBack != null) {
            callBack.callBack(uploadResponse);
        }
    }
    /**
     * 查文件
     */
    private static File[] collectEmvLogFile(File logFileDir, String logDate){
        // Returns null when the folder is missing or listing fails; otherwise returns the array
        // from listFiles, with oversized logcat files already trimmed.
        logfile.printLog(TAG + "collectEmvLogFile: logDate=" + logDate);
        try{
            if (logFileDir != null && logFileDir.exists()){
                logfile.printLog(TAG + "logFileDir:" + logFileDir.getPath());
                // An empty logDate falls back to today's date as formatted by
                // DateUtil.getDateTime3, matching how the trace files are named.
                final String finalLogDate = TextUtils.isEmpty(logDate) ? DateUtil.getDateTime3(new Date()) : logDate;
                File[] files = logFileDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Trace files match only the chosen date, but every logcat_ file matches
                        // whatever its date, so older dumps left by failed uploads are sent again.
                        return name.startsWith("Trace_" + finalLogDate)
                                || name.startsWith("TraceCL_" + finalLogDate)
                                || name.startsWith(LOGCAT_FILE_PREFIX);
                    }
                });
                // Trimming happens before zipping, so no logcat file larger than the limit goes
                // into the zip.
                ensureLogcatFilesMaxSize(files);
                return files;
            }else {
                logfile.printLog(TAG + "the UROPE folder does not exist");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 采集全机Android logcat日志，包括应用日志、系统日志、Crash日志等。
     * 同一个终端时间戳只生成一个logcat文件。
     */
    private static File collectAllLogcatFile(File logFileDir, String terminalTimeSuffix){
        // Returns null when the folder is missing, when logcat produces no lines, or on any error;
        // in the last two cases any partly written file is deleted.
        logfile.printLog(TAG + "collectAllLogcatFile");
        Process process = null;
        File logcatFile = null;
        try {
            if (logFileDir == null || !logFileDir.exists()){
                logfile.printLog(TAG + ">>collectAllLogcatFile: UROPE dir is unavailable");
                return null;
            }
            logfile.printLog(TAG + "logFileDir:" + logFileDir.getPath());
            // The same suffix gives the same name, and FileOutputStream truncates, so a repeat
            // call with the same terminalTime overwrites the earlier dump.
            logcatFile = new File(logFileDir, LOGCAT_FILE_PREFIX + terminalTimeSuffix + ".txt");

            int totalLineCount = 0;
            logfile.printLog(TAG + ">>collectAllLogcatFile: start");
            // -d dumps the current buffers and exits, -b all reads every buffer, and -v threadtime
            // gives each line a date and time prefix.
            process = Runtime.getRuntime().exec(new String[]{
                    "logcat", "-d", "-b", "all", "-v", "threadtime"
            });
            try (BufferedWriter bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(logcatFile), "UTF-8"));
                 BufferedReader bufferedReader = new BufferedReader(
                         new InputStreamReader(process.getInputStream(), "UTF-8"))) {

                String readLine;
                // Output is copied line by line until the stream ends, which happens once logcat
                // exits after the dump.
                while ((readLine = bufferedReader.readLine()) != null) {
                    totalLineCount++;
                    bufferedWriter.write(readLine);
                    bufferedWriter.newLine();
                }
            }
            // waitFor comes after the output has been read completely, so the process cannot block
            // on a full output pipe.
            process.waitFor();
            logfile.printLog(TAG + ">>collectAllLogcatFile: totalLineCount=" + totalLineCount);
            // A zero-line dump is deleted, so it is never added to the zip.
            if(totalLineCount > 0){
                enforceLogcatFileMaxSize(logcatFile);
                logfile.printLog(TAG + ">>collectAllLogcatFile: fileSize=" + logcatFile.length());
                return logcatFile;
            }
            deleteFileSafely(logcatFile, "logcatFile");
        } catch (Exception e) {
            e.printStackTrace();
            logfile.printLog(TAG + ">>collectAllLogcatFile exception:" + e.getMessage());
            deleteFileSafely(logcatFile, "logcatFile");
        }finally {
            if (process != null){
                process.destroy();
            }
        }
        return null;
    }

    /**
     * 获取压缩之后的文件
     */
    private static File getLogZip(File logFileDir, File[] fileList, File allLogcatFile, String terminalTimeSuffix) throws IOException {
        // Returns null when there is nothing to zip; otherwise the zip is named from the same
        // suffix as the logcat dump.
        Log.e(TAG,"getLogZip");
        List<File> zipInputFiles = new ArrayList<>();
        if(fileList != null && fileList.length > 0){
            zipInputFiles.addAll(Arrays.asList(fileList));
        }
        // The contains check stops the same file being added twice, because duplicate entry names
        // make ZipOutputStream throw.
        if(allLogcatFile != null && allLogcatFile.exists() && !zipInputFiles.contains(allLogcatFile)){
            zipInputFiles.add(allLogcatFile);
        }
        if(zipInputFiles.isEmpty()){
            logfile.printLog(TAG + ">>getLogZip: no trace/logcat files found");
            return null;
        }
        File zipFile = new File(logFileDir, ZIP_FILE_PREFIX + terminalTimeSuffix + ".zip");
        zipFiles(zipInputFiles, zipFile);
        return zipFile;
    }

    /**
     * Each entry is stored under the file's simple name with no folder path, so two inputs with
     * the same name would clash.
     */
    public static void zipFiles(List<File> fileList, File zipFile) throws IOException {
        //声明一个压缩文件输出流对象
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File fileToZip : fileList) {
                // Null or missing inputs are skipped, so the zip may hold fewer entries than the
                // list.
                if(fileToZip == null || !fileToZip.exists()){
                    continue;
                }
                try (FileInputStream fis = new FileInputStream(fileToZip)) {
                    ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                    zos.putNextEntry(zipEntry);
                    byte[] bytes = new byte[1024];
                    int length;
                    while ((length = fis.read(bytes)) >= 0) {
                        zos.write(bytes, 0, length);
                    }
                    zos.closeEntry();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // a partial zip is not kept; the caller gets the error
            deleteFileSafely(zipFile, "zipFile");
            throw e;
        }
    }

    /**
     * Tries the app's internal files folder first, then UROPE on external storage; with
     * createIfMissing false, a folder is only returned if it already exists.
     */
    private static File getUropeDirectory(Context context, boolean createIfMissing) {
        File logFileDir;
        logFileDir = new File(context.getFilesDir(), "UROPE");
        if (logFileDir.exists() || (createIfMissing && logFileDir.mkdirs())) {
            return logFileDir;
        }
        logFileDir = new File(Environment.getExternalStorageDirectory().getPath() + "/UROPE/");
        if (logFileDir.exists() || (createIfMissing && logFileDir.mkdirs())) {
            return logFileDir;
        }
        return null;
    }

    /**
     * Returns the epoch time of a threadtime log line, or -1 if the line is shorter than 18
     * characters or cannot be parsed.
     */
    private static long parseThreadTimeToMillis(String logLine, SimpleDateFormat simpleDateFormat,
                                                int currentYear, long currentTimeMillis) {
        if (TextUtils.isEmpty(logLine) || logLine.length() < 18) {
            return -1;
        }
        // The first 18 characters are prefixed with the given year and a dash before parsing,
        // because the line itself carries no year.
        String threadTime = logLine.substring(0, 18);
        try {
            Date currentDate = simpleDateFormat.parse(currentYear + "-" + threadTime);
            if (currentDate == null) {
                return -1;
            }
            long currentLogTimeMillis = currentDate.getTime();
            // A time more than one day ahead of now must belong to the previous year; for example,
            // a December 31 line read on January 1 parses as next December and is parsed again
            // with currentYear - 1.
            if (currentLogTimeMillis - currentTimeMillis > 24 * 60 * 60 * 1000) {
                Date lastYearDate = simpleDateFormat.parse((currentYear - 1) + "-" + threadTime);
                if (lastYearDate != null) {
                    return lastYearDate.getTime();
                }
            }
            return currentLogTimeMillis;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Uses terminalTime from the JSON, or today's DateUtil.getDateTime3 text if it is absent, as a
     * file-name suffix.
     */
    private static String buildTerminalTimeSuffix(JSONObject requestJson) {
        String terminalTime = "";
        if (requestJson != null) {
            terminalTime = requestJson.optString("terminalTime", "");
        }
        if (TextUtils.isEmpty(terminalTime)) {
            terminalTime = DateUtil.getDateTime3(new Date());
        }
        // Characters other than letters, digits, "_" and "-" are removed, so "12:30:05" becomes
        // "123005"; if nothing remains, the current millis are used instead.
        String safeTimestamp = terminalTime.replaceAll("[^0-9A-Za-z_-]", "");
        if (TextUtils.isEmpty(safeTimestamp)) {
            safeTimestamp = String.valueOf(System.currentTimeMillis());
        }
        logfile.printLog(TAG + ">>terminalTimeSuffix:" + safeTimestamp);
        return safeTimestamp;
    }

    /**
     * Deleting never throws here; the result is only logged, so a file that could not be deleted
     * stays on disk without notice.
     */
    private static void deleteFileSafely(File file, String tag) {
        if (file != null && file.exists()) {
            boolean deleted = file.delete();
            logfile.printLog(TAG + ">>" + tag + " " + file.getName() + " .delete:" + deleted);
        }
    }

    private static void deleteFilesSafely(File[] files, String tag) {
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            deleteFileSafely(file, tag);
        }
    }

    /**
     * A null folder skips all cleanup, which happens when the folder lookup failed.
     */
    private static void handleUploadResultLogs(File logFileDir, File[] uploadedFiles, boolean uploadSuccess) {
        if (logFileDir == null) {
            return;
        }
        if (uploadSuccess) {
            // On success the folder is listed again rather than the uploaded array being reused,
            // so logcat files written since the scan are removed too.
            deleteFilesSafely(collectManagedLogFiles(logFileDir, uploadedFiles), "managedLogFile");
        } else {
            // On failure no trace file is deleted; only the logcat files are reduced to the newest
            // ones.
            keepLatestLogcatFiles(logFileDir, MAX_LOGCAT_KEEP_COUNT_ON_FAILURE);
        }
    }

    // The trace files that went into the uploaded zip (those of its date) and the logcat files
    private static File[] collectManagedLogFiles(File logFileDir, final File[] uploadedFiles) {
        // Matching relies on File.equals comparing paths, so an uploaded file only matches when it
        // is listed from the same folder path.
        final List<File> uploaded = uploadedFiles == null ? new ArrayList<File>() : Arrays.asList(uploadedFiles);
        return logFileDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return uploaded.contains(new File(dir, name)) || name.startsWith(LOGCAT_FILE_PREFIX);
            }
        });
    }

    /**
     * Sorts newest first and deletes every file from index keepCount on; for example, with 25
     * files and a keepCount of 20, the 5 oldest are removed.
     */
    private static void keepLatestLogcatFiles(File logFileDir, int keepCount) {
        File[] logcatFiles = logFileDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(LOGCAT_FILE_PREFIX);
            }
        });
        if (logcatFiles == null || logcatFiles.length <= keepCount) {
            return;
        }
        Arrays.sort(logcatFiles, new Comparator<File>() {
            @Override
            public int compare(File fileA, File fileB) {
                return Long.compare(fileB.lastModified(), fileA.lastModified());
            }
        });
        for (int i = keepCount; i < logcatFiles.length; i++) {
            deleteFileSafely(logcatFiles[i], "expiredLogcatFile");
        }
    }

    /**
     * Only names starting with logcat_ are trimmed; trace files are never cut, whatever their
     * size.
     */
    private static void ensureLogcatFilesMaxSize(File[] files) {
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            if (file != null && file.getName().startsWith(LOGCAT_FILE_PREFIX)) {
                enforceLogcatFileMaxSize(file);
            }
        }
    }

    /**
     * Keeps the tail of the file, which holds the latest output: a 12 MiB file has its first 2 MiB
     * skipped and its last 10 MiB copied to a temp file, which then replaces the original.
     */
    private static void enforceLogcatFileMaxSize(File file) {
        if (file == null || !file.exists() || file.length() <= MAX_LOGCAT_FILE_SIZE_BYTES) {
            return;
        }
        File tempFile = new File(file.getParentFile(), file.getName() + ".trim_tmp");
        long skipBytes = file.length() - MAX_LOGCAT_FILE_SIZE_BYTES;
        try (FileInputStream fileInputStream = new FileInputStream(file);
             FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
            long remaining = skipBytes;
            // skip may skip fewer bytes than asked, so it is repeated until the full amount is
            // gone; a zero result is treated as an error to avoid an endless loop.
            while (remaining > 0) {
                long skipped = fileInputStream.skip(remaining);
                if (skipped <= 0) {
                    throw new IOException("failed to skip oversized part");
                }
                remaining -= skipped;
            }
            byte[] buffer = new byte[4096];
            int readLength;
            while ((readLength = fileInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, readLength);
            }
            fileOutputStream.flush();
            // The original is deleted before the rename because renameTo may fail when the target
            // exists; if the rename still fails, the temp file is dropped and the log is gone.
            deleteFileSafely(file, "oversizedLogcatFile");
            boolean renamed = tempFile.renameTo(file);
            logfile.printLog(TAG + ">>enforceLogcatFileMaxSize.renameTo:" + renamed + ", file:" + file.getName());
            if (!renamed) {
                deleteFileSafely(tempFile, "trimTempFile");
            }
        } catch (Exception e) {
            // On any error both the temp file and the oversized original are deleted, so no file
            // over the limit is left behind.
            logfile.printLog(TAG + ">>enforceLogcatFileMaxSize exception:" + e.getMessage());
            deleteFileSafely(tempFile, "trimTempFile");
            deleteFileSafely(file, "invalidOversizedLogcatFile");
        }
    }

    // AES加密
    private static byte[] aesEncrypt(byte[] aesKey, byte[] sourceData) {
        // Returns null on any error, which the caller reports as an encryption failure.
        logfile.printLog(TAG + "aesEncrypt sourceData:" + BytesUtil.bytes2HexString(sourceData));
        try {
            //明文填充
            byte[] data;
            // Always pads with 1 to 16 bytes, each equal to the pad length: 30 bytes of input get
            // two 0x02 bytes, and 32 bytes get a whole block of sixteen 0x10 bytes.
            int paddLen = 16 - sourceData.length % 16;
            byte[] paddData = new byte[paddLen];
            Arrays.fill(paddData, (byte) (paddLen & 0xff));
            data = new byte[sourceData.length + paddLen];
            System.arraycopy(sourceData, 0, data, 0, sourceData.length);
            System.arraycopy(paddData, 0, data, sourceData.length, paddData.length);
            logfile.printLog(TAG + "aesEncrypt data:" + BytesUtil.bytes2HexString(data));
            SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
            // Padding is done by hand above, so the cipher runs without its own padding, on input
            // whose length is an exact multiple of 16.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the file in 1 KiB chunks into the digest and returns the 16-byte result as 32
     * lowercase hex characters.
     */
    public static String getFileMd5Value(File file) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                md5.update(buffer, 0, len);
            }
        }
        byte[] md5Bytes = md5.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : md5Bytes) {
            // OR-ing with 0x100 forces three hex digits so that a leading zero is kept; for
            // example, byte 0x0A becomes "10a", and substring(1, 3) gives "0a".
            sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1, 3));
        }
        return sb.toString();
    }
}
