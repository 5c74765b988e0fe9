/*
 * Plain file helpers. folderSize adds up file lengths under a directory, recursing into
 * subdirectories. formatSize renders a byte count with B, KB, MB or G. copyFile copies one file to
 * another path, creates missing parent directories, and reports success as a boolean.
 */
package com.fenbera.safephotopro.jutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class FileUtil {
    public static long folderSize(File file) {
        long size = 0;
        // A null argument or a plain file gives 0.
        if (file != null && file.isDirectory()) {
            File[] fileList = file.listFiles();
            for (File aFileList : fileList) {
                if (aFileList.isFile()) {
                    size = size + aFileList.length();
                } else if (aFileList.isDirectory()) {
                    // Adds the length that the file system reports for the directory entry itself,
                    // as well as the size of its contents.
                    size = size + aFileList.length()
                            + folderSize(aFileList);
                }
            }
        }
        return size;
    }

    public static String formatSize(long size) {
        // Example: 1536 gives 1.50KB and 5242880 gives 5.00MB. Values below 1024 print as whole
        // bytes with no decimals.
        if (size < 1024) {
            return size + "B";
        }

        double doubleValue = size / 1024.0;
        String unit = "KB";
        if (size >= 1048576) {
            doubleValue = size / 1048576.0;
            unit = "MB";
            if (size >= 1073741824) {
                doubleValue = size / 1073741824.0;
                unit = "G";
            }
        }

        // The pattern #.00 always shows exactly two decimal places.
        DecimalFormat df = new DecimalFormat("#.00");
        return df.format(doubleValue) + unit;
    }

    public static boolean copyFile(String old, String target) {
        try {
            File file = new File(target);
            File parentFile = file.getParentFile();

            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            InputStream inputStream;
            OutputStream outputStream;
            int byteShort;
            inputStream = new FileInputStream(old);
            outputStream = new FileOutputStream(target);
            byte[] buffer = new byte[1024];

            // Reads up to 1024 bytes at a time and writes exactly the number read, until read
            // returns -1 at the end of the file.
            while ((byteShort = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, byteShort);
            }

            inputStream.close();
            outputStream.close();
            return true;
        } catch (Exception e) {
        }

        // Any exception is swallowed here and reported as false. This includes a missing source
        // and a failure to create the target.
        return false;
    }
}
