/*
 * Static helpers over java.io paths and streams: creating, sizing, counting, deleting, copying and
 * merging files and directories, plus string helpers that take a name or extension out of a path
 * or URL. Most path-taking methods treat null or blank input as failure and return false, -1 or an
 * empty string instead of throwing. createFile is the shared first step of the writers: it
 * prepares an empty target before copyFile, createFileFromInputStream or merge open it, and
 * deleteFile clears the destination before copyDir rebuilds it. Failures are mostly printed or
 * logged and turned into a false result.
 */
package com.valteza.comm.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件操作工具类
 */
public  class FileUtils {

    private static final String TAG = "FileUtils";

    private static Logger logger = LoggerFactory.getLogger(TAG);

    /**
     * Prepares destPath as an empty file (isFile true) or a directory (false) and reports whether
     * it now exists as asked. An existing file is deleted and recreated, so its content is lost;
     * an existing directory is accepted as is; a path that exists as the other kind gives false.
     */
    public static boolean createFile(String destPath, boolean isFile) {
        if (destPath == null || "".equals(destPath.trim())) {
            return false;
        }
        File file = new File(destPath);
        boolean result = true;
        if (file.exists()) {
            if (isFile && file.isFile()) {
                // If this delete fails, createNewFile finds the file still there and returns
                // false.
                file.delete();
                try {
                    result = file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            } else if (!isFile && file.isDirectory()) {
                //do nothing
            } else {
                result = false;
            }
        } else {
            if (isFile) {
                // Missing parent folders are made first, since createNewFile fails without them;
                // the mkdirs result is ignored because createNewFile reports the outcome.
                file.getAbsoluteFile().getParentFile().mkdirs();
                try {
                    result = file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            } else {
                // mkdirs also creates any missing parents and returns false when nothing could be
                // made.
                result = file.mkdirs();
            }
        }

        return result;
    }

    /**
     * Both streams are closed, whether the copy ends or read or write throws.
     */
    public static void createFileFromInputStream(InputStream in, String filePath) throws IOException {
        // If the target cannot be prepared, the method returns without reading from in.
        if (createFile(filePath, true)) {
            byte[] b = new byte[8 * 1024];
            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
            int len = 0;
            try {
                // Reads 8 KB per pass; a read of 0 or -1 ends the loop.
                while ((len = in.read(b)) > 0) {
                    fileOutputStream.write(b, 0, len);
                }
            } finally {
                fileOutputStream.close();
                in.close();
            }
        }
    }

    /**
     * 获取文件大小信息
     *
     * @param filePath 文件路径
     * @return 错误返回-1
     */
    public static long getFileSize(String filePath) {
        if (filePath == null || "".equals(filePath.trim())) {
            return -1;
        }
        // -1 stays the answer for a path that does not exist. A directory's size is the sum of
        // everything under it, so a folder with files of 10 and 20 bytes and an empty subfolder
        // gives 30, and an empty directory gives 0.
        long fileSize = -1;
        File file = new File(filePath);
        if (file.exists()) {
            if (file.isFile()) {
                fileSize = file.length();
            } else {
                fileSize = 0;
                String[] filePaths = file.list();
                // list returns null when the directory cannot be read; that is reported as -1.
                if (filePaths == null) {
                    return -1;
                }
                for (String tempFilePath : filePaths) {
                    fileSize += getFileSize(file.getPath() + File.separator + tempFilePath);
                }
            }
        }
        return fileSize;
    }

    /**
     * Shared pattern for formatFileSize(long): at most two decimals with trailing zeros dropped,
     * so 1.50 prints as 1.5.
     */
    private static DecimalFormat defaultDf = new DecimalFormat("0.##");

    public static String formatFileSize(long fileSize) {
        return formatFileSize(fileSize, defaultDf);
    }

    /**
     * 格式化文件大小
     *
     * @param fileSize 文件大小
     * @param pattern  格式化格式，如：0.00
     * @return 格式化后的文件大小
     */
    public static String formatFileSize(long fileSize, String pattern) {
        DecimalFormat df = new DecimalFormat(pattern);
        return formatFileSize(fileSize, df);
    }

    /**
     * 格式化文件大小
     */
    private static String formatFileSize(long fileSize, DecimalFormat df) {
        String fileSizeString = "";
        // Units step by 1024: bytes below 1024, KB below 1048576, MB below 1073741824, then G.
        // With the default pattern 1024 gives 1KB, 1536 gives 1.5KB and 1500000 gives 1500000 /
        // 1048576 = 1.43MB.
        if (fileSize < 1024) {
            fileSizeString = df.format((double) fileSize) + "B";
        } else if (fileSize < 1048576) {
            fileSizeString = df.format((double) fileSize / 1024) + "KB";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format((double) fileSize / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileSize / 1073741824) + "G";
        }
        return fileSizeString;
    }

    /**
     * Counts regular entries under dirPath, descending into each subdirectory; directories
     * themselves are not counted, so a folder holding two files and a subfolder with one file
     * gives 3. A path that is missing or not a directory gives -1, as does listFiles returning
     * null at the top level. Unlike the other helpers this needs an instance.
     */
    public long getFileCount(String dirPath) {
        if (dirPath == null || "".equals(dirPath.trim())) {
            return -1;
        }
        long fileCount = -1;
        File file = new File(dirPath);
        if (file.exists() && file.isDirectory()) {
            fileCount = 0;
            File[] files = file.listFiles();
            if (files == null) {
                return -1;
            }
            for (File tempFile : files) {
                if (tempFile.isDirectory()) {
                    fileCount += this.getFileCount(tempFile.getPath());
                } else {
                    fileCount++;
                }
            }
        } else {
            fileCount = -1;
        }
        return fileCount;
    }

    /**
     * Reads in one byte at a time until end of stream and returns everything read; in is left open
     * for the caller.
     */
    public static byte[] toBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1) {
            out.write(ch);
        }
        byte buffer[] = out.toByteArray();
        out.close();
        return buffer;
    }

    /**
     * 删除文件
     */
    public static boolean deleteFile(String filePath) {
        boolean result = false;

        if (filePath == null || "".equals(filePath.trim())) {
            return false;
        }
        File file = new File(filePath);

        // A path that already does not exist counts as deleted.
        if (!file.exists()) {
            result = true;
        } else {
            if (file.isFile()) {
                logger.debug("deleteFile()中执行删除文件" + file.getPath());
                result = file.delete();
            } else {
                // Contents go first because File.delete only removes empty directories. The first
                // child that fails stops the loop, the directory itself is then kept and false
                // returned; children removed before it stay removed.
                String[] filePaths = file.list();
                boolean breakWhile = false;
                // A null list means the directory could not be read; its own delete is still tried
                // and that result returned.
                if (filePaths != null) {
                    for (String tempFilePath : filePaths) {
                        if (!deleteFile(file.getPath() + File.separator + tempFilePath)) {
                            breakWhile = true;
                            break;
                        }
                    }
                }
                if (!breakWhile) {
                    logger.debug("deleteFile()中执行删除文件夹" + file.getPath());

                    result = file.delete();

                }
            }
        }
        return result;
    }

    /**
     * 复制文件
     *
     * @param srcPath  源文件地址
     * @param destPath 目标文件地址
     */
    public static boolean copyFile(String srcPath, String destPath) {
        boolean result = false;

        // Handles both a single file and a whole directory; blank paths and, below, a missing
        // source give false.
        if (srcPath == null || "".equals(srcPath.trim()) || destPath == null || "".equals(destPath.trim())) {
            return false;
        }

        File srcFile = new File(srcPath);

        if (srcFile.exists()) {
            if (srcFile.isFile()) { //文件复制
                File destFile = new File(destPath);
                try {
                    if (destFile.exists()) {
                        //判断文件是文件还是文件夹
                        //目标文件是文件，不做处理，文件夹则以文件名自动生成文件
                        if (!destFile.isFile()) {
                            destFile = new File(destFile.getPath(), srcFile.getName());
                        }
                        // createFile recreates an existing target empty, so the copy replaces its
                        // old content instead of appending.
                        if (createFile(destFile.getPath(), true)) {
                            result = copyFile(new FileInputStream(srcFile), new FileOutputStream(destFile));
                        }
                    } else { //不存在则需要判断目标文件路径是以/结尾还是其他，/结尾，则视为文件夹，以文件名自动生成文件，否则，以文件名生成文件
                        // Example: a.txt copied to "out/" lands at out/a.txt, with out made by
                        // createFile, while "out" without the separator becomes a file named out.
                        if (destPath.endsWith("/") || destPath.endsWith("\\")) {
                            if (createFile(destPath + srcFile.getName(), true)) {
                                destFile = new File(destPath + srcFile.getName());
                                result = copyFile(new FileInputStream(srcFile), new FileOutputStream(destFile));
                            }
                        } else {
                            if (createFile(destPath, true)) {
                                destFile = new File(destPath);
                                result = copyFile(new FileInputStream(srcFile), new FileOutputStream(destFile));
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    // A source or target that cannot be opened leaves result false.
                    e.printStackTrace();
                }

            } else { //文件夹复制

                File destFile = new File(destPath);
                if (destFile.exists()) {
                    if (!destFile.isFile()) { //必须是文件夹或者不存在，不能是文件
                        // copyDir deletes destFile first, so an existing directory's old content
                        // is replaced, not merged.
                        result = copyDir(srcFile, destFile);
                    }
                } else {
                    result = copyDir(srcFile, destFile);
                }
            }
        }

        return result;
    }

    /**
     * Rebuilds destDir as a copy of srcDir in two listFiles filter passes: the first recreates the
     * subdirectory tree, the second copies the files. In both filters an entry is accepted only to
     * mark a failure, its own or one found below it by recursing with the same filter, so success
     * means both returned arrays are empty. Each destination path comes from replacing the srcDir
     * path with the destDir path inside the source path.
     */
    public static boolean copyDir(final File srcDir, final File destDir) {
        boolean result = false;

        if (srcDir.exists() && srcDir.isDirectory()) {
            // Any existing destination is removed first; if it cannot be removed entirely, nothing
            // is copied and false is returned.
            if (deleteFile(destDir.getPath())) {
                if (createFile(destDir.getPath(), false)) {

                    File[] dir = srcDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            boolean result = false;
                            if (!pathname.isFile()) { //文件夹
                                //创建
                                if (!(new File(pathname.getPath().replace(srcDir.getPath(), destDir.getPath())).mkdirs())) {
                                    logger.debug("先建目录:" + pathname.getPath().replace(srcDir.getPath(), destDir.getPath()) + "失败");
                                    result = true;
                                } else {
                                    logger.debug("先建目录:" + pathname.getPath().replace(srcDir.getPath(), destDir.getPath()) + "成功");
                                    // Recursing with this filter creates the next level down; a
                                    // non-empty result means some deeper mkdirs failed.
                                    File[] dir = pathname.listFiles(this);
                                    result = (dir != null && dir.length != 0);
                                }
                            }
                            return result;
                        }
                    });


                    File[] file = srcDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            boolean result = true;
                            if (pathname.isFile()) {
                                try {
                                    logger.debug("在建文件:" + pathname.getPath().replace(srcDir.getPath(), destDir.getPath()));
                                    // Parent directories already exist from the first pass, and
                                    // the stream copy closes both streams. A copied file is
                                    // rejected, meaning success; a failed one is accepted.
                                    if (copyFile(new FileInputStream(pathname), new FileOutputStream(pathname.getPath().replace(srcDir.getPath(), destDir.getPath())))) {
                                        result = false;
                                    } else {
                                        result = true;
                                    }
                                } catch (FileNotFoundException e) {
                                    // A file that cannot be opened keeps result true and so counts
                                    // as a failure.
                                    e.printStackTrace();
                                }

                            } else {
                                File[] dir = pathname.listFiles(this);
                                result = !(dir == null || dir.length == 0);
                            }
                            return result;
                        }
                    });
                    // Null arrays, from an unreadable srcDir, are treated like empty ones.
                    if ((file == null || file.length == 0) && (dir == null || dir.length == 0)) {
                        result = true;
                    }

                }
            }
        }

        return result;
    }

    /**
     * Pumps 8 KB chunks until read returns 0 or -1, then closes both streams, so the caller hands
     * both over. Any IOException is printed and reported as false.
     */
    public static boolean copyFile(InputStream fileInputStream, OutputStream fileOutputStream) {
        boolean result = false;
        try {
            byte[] b = new byte[8 * 1024];
            int len = 0;
            while ((len = fileInputStream.read(b)) > 0) {
                fileOutputStream.write(b, 0, len);
            }
            fileInputStream.close();
            fileOutputStream.close();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String removeParam(String url) {
        if (url == null || "".equals(url.trim())) {
            return "";
        } else {
            // Cuts at the first '?', so "a/b.mp3?x=1" gives "a/b.mp3"; null or blank gives an
            // empty string.
            int index = url.indexOf('?');
            if (index != -1) {
                url = url.substring(0, index);
            }
            return url;
        }
    }

    public static String getFileName(String url) {
        if (url == null || "".equals(url.trim())) {
            return "";
        } else {
            // Keeps what follows the last '/'; with none, lastIndexOf gives -1 and the whole
            // string is returned. A query part is kept: "x/a.mp3?v=1" gives "a.mp3?v=1".
            return url.substring(url.lastIndexOf('/') + 1);
        }
    }

    public static String getFileNameWithoutSuffix(String url) {
        if (url == null || "".equals(url.trim())) {
            return "";
        } else {
            String filename = FileUtils.getFileName(url);
            // Splits at the last dot, so "x/b.tar.gz" gives "b.tar"; a name without a dot is
            // returned whole.
            int index = filename.lastIndexOf('.');
            if (index != -1) {
                filename = filename.substring(0, index);
            }
            return filename;
        }
    }

    public static String getFileSuffix(String url) {
        if (url == null || "".equals(url.trim())) {
            return "";
        } else {
            String filename = FileUtils.getFileName(url);
            // Same last dot: "x/b.tar.gz" gives "gz", and a name without a dot gives an empty
            // string.
            return (filename.lastIndexOf('.') == -1) ? "" : filename.substring(filename.lastIndexOf('.') + 1);
        }
    }

    public static String replaceEndWith(String filePath, String endwith) {
        if (filePath == null || "".equals(filePath.trim())) {
            //do nothing
        } else {
            // The name starts after the last '/', or at index 0 when there is none, so dots in
            // folder names are not taken as an extension.
            int nameStart = filePath.lastIndexOf('/') + 1;
            if (filePath.indexOf('.', nameStart) != -1) {
                // Cuts at the first dot of the file name, so "dir.v2/a.txt" becomes "dir.v2/a" plus
                // the new ending. The ending must carry its own dot here, while the other branch
                // adds one.
                filePath = filePath.substring(0, filePath.indexOf('.', nameStart)) + endwith;
            } else {
                // Example: "dir/a" with "txt" gives "dir/a.txt". Null or blank input is returned
                // as given.
                filePath = filePath.trim() + "." + endwith;
            }
        }
        return filePath;
    }

    public static boolean checkFileExists(String name) {
        if (name == null || "".equals(name.trim())) {
            return false;
        }
        return (new File(name)).exists();
    }

    public static void structureAdjust(String filePath, int[] structure) {

    }

    /**
     * 按顺序合并文件成一个文件
     */
    public static boolean merge(String destPath, String ... filePaths){
        boolean result = false;

        // createFile first creates or empties the target, so merging never appends to old content;
        // sources are then written in argument order.
        if(createFile(destPath, true)){

            byte[] b = new byte[8 * 1024];
            int len = 0;
            FileOutputStream fileOutputStream = null;
            InputStream in = null;
            try {
                fileOutputStream = new FileOutputStream(destPath);
                for (String filePath : filePaths) {
                    File  file = new File(filePath);
                    // Missing paths and directories are skipped without affecting the result, so
                    // merge("out", "a", "missing", "b") writes a then b and returns true.
                    if(file.exists() && file.isFile()){

                        try {
                            in = new FileInputStream(file);

                            while ((len = in.read(b)) > 0) {
                                fileOutputStream.write(b, 0, len);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            // A read failure stops the merge and ends it as a failure.
                            throw e;
                        }finally {
                            if(in!=null){
                                try {
                                    // Each source is closed before the next is opened; a failed
                                    // close is only printed.
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Reached only when every existing source was copied and no IOException escaped.
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if(fileOutputStream!=null){
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        // The target is deleted when it could not be created or opened, or a source failed to read.
        if(!result){
            deleteFile(destPath);
        }

        return result;
    }

}
