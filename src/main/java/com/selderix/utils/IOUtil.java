package com.selderix.utils;

import android.os.Environment;

import com.selderix.log.LogFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class IOUtil {

    public static final String TAG = "IOUtils===>";

    // The key files hold secrets, so they live in the app's own files folder, which EmvNfcKernelApi
    // gives from its context (setRootPath), never on shared storage. Until then they point into the
    // system's data folder, where an app can neither write nor read, so no key is kept.
    public static String PATH_PUBLIC_KEY, PATH_PRIVATE_KEY, PATH_ROM_KEY, PATH_COUNTER_KEY;

    static {
        setRootPath(Environment.getDataDirectory().getAbsolutePath());
    }

    public static void setRootPath(String rootPath) {
        PATH_PUBLIC_KEY     = rootPath + "/com.selderix.rsa/public_key.txt";
        PATH_PRIVATE_KEY    = rootPath + "/com.selderix.rsa/private_key.txt";
        PATH_ROM_KEY       = rootPath + "/com.selderix.rsa/rom_key.txt";
        PATH_COUNTER_KEY    = rootPath + "/com.selderix.rsa/counter.txt";
    }

    /**
     * read the file content
     * @param filePath filePath
     * @return file content
     * @throws IOException
     */
    public static String readFileContent(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.isFile()) {
            LogFile.printLog(TAG + " IOUtils -> file not exist, filePath:" + filePath);
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        StringBuffer sb = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
        closeStream(reader);
        return sb.toString();
    }

    /**
     * save file and write file content
     * @param filePath     filePath
     * @param fileContent  fileContent
     * @return write file result
     */
    public static boolean writeContentIntoFile(String filePath, String fileContent) {
        LogFile.printLog(TAG + "save file path:" + filePath);
        try {
            File file = new File(filePath);
            // whether file is existing
            if (!file.isFile()) {
                // "This file is not exists, make directory and create file."
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            FileWriter fw = new FileWriter(file);
            fw.write(fileContent);
            fw.flush();
            closeStream(fw);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            LogFile.printLog(TAG + "IOUtils -> write content into file failed:" + e.getMessage());
            return false;
        }
    }

    /**
     * create root path
     * @param rootPath
     */
    public static void createRootPath(String rootPath) {
        File file = new File(rootPath);
        if (!file.isFile()) {
            file.mkdirs();
        }
    }

    /**
     * copy file from source file to destination file
     * @param scrFile   source file
     * @param destFile  destination file path
     * @throws IOException
     */
    public static void copyFile(File scrFile, String destFile) throws IOException {
        File df = new File(destFile);
        // Determine if the destination file exists
        if (!df.isFile()) {
            df.getParentFile().mkdirs();
            df.createNewFile();
        }
        BufferedInputStream  bis = new BufferedInputStream(new FileInputStream(scrFile));
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(df));
        int len = -1;
        byte[] buf = new byte[1024];
        while ((len = bis.read(buf)) != -1) {
            bos.write(buf, 0, len);
            bos.flush();
        }
        closeStream(bos, bis);
    }


    /**
     * read the whole file into a byte array
     * @param file file to read
     * @return file content, or null on failure
     */
    public static byte[] getBytesByFile(File file) {
        if (file == null || !file.isFile()) {
            LogFile.printLog(TAG + "file is null or not exist");
            return null;
        }
        byte[] bytes = null;
        FileInputStream in = null;
        ByteArrayOutputStream bos = null;
        try {
            in = new FileInputStream(file);
            bos = new ByteArrayOutputStream(1024 * 2);
            byte[] cache = new byte[1024 * 2];
            int length = -1;
            while ((length = in.read(cache)) > 0) {
                bos.write(cache, 0, length);
            }
            bos.flush();
            bytes = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            LogFile.printLog(TAG + "converse file to bytes array failed:" + e.getMessage());
        } finally {
            closeStream(bos, in);
        }

        return bytes;
    }

    /**
     * write byte arrays to file of filePath
     * @param   bytes      data to be written to a file
     * @param   filePath   file path
     * @param   fileName   file name
     * @return  write file result
     */
    public static boolean saveFileFromBytes(byte[] bytes, String filePath, String fileName) {
        if (isEmpty(filePath) || isEmpty(fileName)) {
            LogFile.printLog(TAG +"filePath or fileName is null");
            return false;
        }
        BufferedOutputStream bos = null;
        try {
            File file = new File(filePath);
            // Determine whether the path exists
            if (!file.exists() && !file.isDirectory()) {
                file.mkdirs();
            }
            String absolutePath = filePath + File.separator + fileName;
            bos = new BufferedOutputStream(new FileOutputStream(new File(absolutePath)));
            bos.write(bytes);
        } catch (IOException e) {
            LogFile.printLog(TAG + "write byte arrys to file found Exception:" + e.getMessage());
            return false;
        } finally {
            closeStream(bos);
        }
        return true;
    }

    /**
     * write byte array to file located at absolutePath
     * @param bytes         data to be written to a file
     * @param absolutePath  file absolutePath
     * @return write file result
     */
    public static boolean saveFileFromBytes(byte[] bytes, String absolutePath) {
        if (isEmpty(absolutePath)) {
            LogFile.printLog(TAG + "the absolutePath is null");
            return false;
        }
        File file = new File(absolutePath);
        BufferedOutputStream bos = null;
        try {
            if (!file.isFile()) {
                File pfile = file.getParentFile();
                if (!pfile.exists() && !pfile.isDirectory()) {
                    pfile.mkdirs();
                }
                file.createNewFile();
            }
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(bytes);
        } catch (IOException e) {
            LogFile.printLog(TAG + "write byte arrys to file found Exception:" + e.getMessage());
            return false;
        } finally {
            closeStream(bos);
        }
        return true;
    }

    /**
     * delete file
     * @param filePath file path
     * @return delete file result
     */
    public static boolean delFile(String filePath) {
        if (isEmpty(filePath)) {
            LogFile.printLog(TAG + "filePath is null");
            return false;
        }
        File file = new File(filePath);
        if (!file.isFile()) {
            LogFile.printLog(TAG + "The file to be deleted dose not exist");
            return false;
        }
        return file.delete();
    }

    public static boolean fileIsExist(String filePath) {
        if (isEmpty(filePath)) {
            LogFile.printLog(TAG + "filePath is null");
            return false;
        }
        File file = new File(filePath);
        return file.isFile();
    }

    /**
     * append write data to file specified by absolutePath
     * @param absolutePath abosulutePath
     * @param data         data
     */
    public static void appendWriteData(String absolutePath, String data) {
        File file = new File(absolutePath);
        PrintWriter pw = null;
        try {
            if (!file.isFile()) {
                File pfile = file.getParentFile();
                if (!pfile.exists() && !pfile.isDirectory()) {
                    pfile.mkdirs();
                }
                file.createNewFile();
            }
            pw = new PrintWriter(new FileWriter(file, true));
            pw.println(data);
            pw.flush();
        } catch (IOException e) {
            LogFile.printLog(TAG + "Append write data exception:" + e.getMessage());
        } finally {
            closeStream(pw);
        }
    }

    /**
     * close stream
     * @param io Closeable io
     */
    public static void closeStream(Closeable... io) {
        for (Closeable closeable : io) {
            if (closeable == null) continue;
            try {
                closeable.close();
            } catch (IOException e) {
                LogFile.printLog(TAG + "IOUtils -> close stream failed:" + e.getMessage());
            }
        }
    }

    public static boolean isEmpty(String str) {
        if (str == null || str.length() == 0) {
            return true;
        }
        return false;
    }

}
