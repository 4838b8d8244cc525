/*
 * Extracts a zip archive into a folder, and packs chosen files under a root folder into a new zip,
 * reporting success as a boolean instead of throwing. Extraction walks every entry, resolves its
 * target against the destination by canonical path, and skips any entry that would land outside
 * it. Each file entry goes to a private copy routine, and all copies share one buffer. Packing
 * checks the archive path and the root, keeps only existing inputs inside the root, drops
 * duplicates, and writes each input as an entry named by its path relative to the root. Progress
 * goes to a debug logger and errors go to printStackTrace.
 */
package com.valteza.comm.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title: 压缩包解压工具类</p>
 */
public class ZipUtils {
    /**
     * Debug-level logger for progress and per-entry messages; exceptions themselves are printed
     * with printStackTrace.
     */
    private static Logger logger = LoggerFactory.getLogger(ZipUtils.class.getName());

    /**
     * <p>Title:解压zip压缩包  </p>
     * <p>@param zipPath 压缩包路径 </p>
     * <p>@param destPath 解压路径 </p>
     * <p>@return </p>
     */
    public static boolean unzipFile(String zipPath, String destPath){
        // Stays false on every early exit and is set true only after all entries are walked with
        // no copy failure.
        boolean flag = false;
        //如果解压路径存在并且是文件
        File destFile = new File(destPath);
        // An existing regular file at the destination makes extraction impossible, so the method
        // stops before opening the archive; a missing destination is fine because folders are
        // created per entry.
        if(destFile.exists() && destFile.isFile()){
            return false;
        }
        logger.debug(zipPath + "压缩包开始解压！------>");
        ZipFile zipFile = null;
        try {
        	//如果压缩包存在并且可读
            zipFile = new ZipFile(zipPath);
            // Reference folder for the containment check; getCanonicalPath drops the trailing
            // separator, so isWithinDirectory adds it back.
            File baseDir = new File(destPath + File.separator);
            // One 4 KB buffer is reused for every entry; copies run one after another, so no two
            // use it at once.
            byte[] buffer = new byte[4096];
            boolean failed = false;
            //遍历zip压缩包输出每个文件
            Enumeration<? extends ZipEntry> entrys = zipFile.entries();

            while(entrys.hasMoreElements()){  
                ZipEntry entry = entrys.nextElement();
                //以目录形式输出包里每个文件
                String msg = "entry.getName() = " + entry.getName() 
                    + ";/n类型 = " + (entry.isDirectory() ? "文件夹" : "文件" ) + ";\n";
                //根据解压路径和文件名称创建文件
                File targetFile = new File(destPath + File.separator + entry.getName());
                // An entry whose name climbs out of the destination, e.g. "../x" under /out
                // resolving to /x, is logged and skipped, and skipping does not mark the run as
                // failed.
                if(!isWithinDirectory(baseDir, targetFile)){
                    msg += targetFile.getCanonicalPath() + " 不在解压路径内，跳过" + ";\n";
                    logger.debug(msg);
                    continue;
                }
                // A folder entry only gets its folders created; a mkdirs failure is logged but
                // does not fail the run.
                if(entry.isDirectory()){
                	//如果目标文件不存在
                    if(!targetFile.exists()){
                        if(targetFile.mkdirs()){
                            msg += targetFile.getCanonicalPath() + " 创建成功" + ";\n";
                        }else{
                            msg += targetFile.getCanonicalPath() + " 创建失败" + ";\n";
                        }
                    }else{
                        msg += targetFile.getCanonicalPath() + " 已存在且是个" + (targetFile.isDirectory() ? "文件夹" : "文件" ) + ";\n";
                    }
                }else{
                    // An existing target is only noted here; the copy routine deletes and
                    // recreates a file, or refuses if the target is a folder.
                    if(targetFile.exists()){
                        msg += targetFile.getCanonicalPath() + " 已存在且是个" + (targetFile.isDirectory() ? "文件夹" : "文件" ) + ";\n";
                    }
                    try {
                        // A failure on one entry is logged and the walk goes on, but the outer
                        // method then returns false.
                        if(unzipFile(zipFile.getInputStream(entry),targetFile, buffer)){
                            msg += "成功解压到 " + targetFile.getCanonicalPath() + ";\n";
                        }else{
                            msg += "解压缩失败！;\n";
                            failed = true;
                        }
                    } catch (IOException e) {
                        msg += "解压缩失败！;\n";
                        failed = true;
                        e.printStackTrace();
                    }
                }
                logger.debug(msg);
            }
            // Returning here still runs the finally block, so the archive is closed.
            if(failed){
                return flag;
            }
        } catch (IOException e) {
            // Reached when the archive cannot be opened or a canonical path cannot be resolved.
            logger.debug(zipPath + "压缩包解压失败！------>");
            e.printStackTrace();
            return flag;
        } finally {
            // zipFile is still null if the ZipFile constructor threw.
            if(zipFile != null){
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        logger.debug(zipPath + "压缩包解压成功！------>");
        flag = true;
        return flag;
    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved first, and the base
     * itself counts as inside. A separator is appended before the prefix test so that base /out
     * rejects /outside/a, which shares the text prefix, while /out/a passes.
     */
    private static boolean isWithinDirectory(File baseDir, File targetFile) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = targetFile.getCanonicalPath();
        if(targetPath.equals(basePath)){
            return true;
        }
        if(!basePath.endsWith(File.separator)){
            basePath += File.separator;
        }
        return targetPath.startsWith(basePath);
    }

    /**
     * Copies one entry stream into targetFile and returns whether the whole copy finished;
     * failures become false instead of exceptions.
     */
    private static boolean unzipFile(InputStream inputStream, File targetFile, byte[] buffer) {
        boolean flag = false;
        // An existing folder cannot be replaced by a file, so it is refused; an existing file is
        // deleted so that createNewFile below can succeed.
        if(targetFile.exists()){
            if(targetFile.isDirectory()){
                return false;
            }
            targetFile.delete();
        }
        // 创建上级文件夹
        boolean mkdirs = targetFile.getParentFile().exists() ? !targetFile.getParentFile().isFile() : targetFile.getParentFile().mkdirs();
        if(!mkdirs){
            return false;
        }

        try {
            // False when something is still at the path, for example if the delete above did not
            // succeed.
            if(!targetFile.createNewFile()){
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        
        OutputStream outputStream = null;
        InputStream in = null;
        try {
            outputStream = new BufferedOutputStream( new FileOutputStream(targetFile) );
            in = new BufferedInputStream(inputStream);
            int count;
            while( ( count = in.read(buffer) ) != -1 ){
                outputStream.write(buffer,0,count);
            }
            flag = true;
        } catch (IOException e) {
            e.printStackTrace();
            targetFile.delete();
        } finally {
            try {
                // Closing the wrapper also closes the entry stream taken from the ZipFile.
                if(in != null){
                    in.close();
                }
                if(outputStream != null){
                    outputStream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return flag;
    }
    
    /**
     * <p>Title: 将指定文件打包 </p>
     * <p>@param zipPath：压缩包路径 </p>
     * <p>@param rootPath ：根路径，压缩包内文件相对目录</p>
     * <p>@param filePaths：需要压缩的文件，可以传入文件夹路径是zip存包的根路径</p>
     * <p>@return</p>
	 */
    public static boolean zipFile(String zipPath, String rootPath, String[] filePaths){
    	logger.debug(String.format("zipFile(%s, %s, %s)", zipPath, rootPath, Arrays.toString(filePaths)));
    	
    	// 压缩包所在路径检测
    	File zip = new File(zipPath);
		// An existing file at zipPath is never overwritten; the call returns false instead.
		if(zip.exists()){
			logger.debug(String.format("压缩包路径%s，已存在文件，停止压缩", zipPath));
			return false;
		}
		// The mkdirs result is ignored; the isDirectory test afterwards covers both a newly
		// created parent and one that already existed.
		zip.getAbsoluteFile().getParentFile().mkdirs();
		if(!zip.getAbsoluteFile().getParentFile().isDirectory()){
			logger.debug(String.format("压缩包路径%s，无法创建其父目录，停止压缩", zipPath));
			return false;
		}
		try {
			// The empty file only proves the path is writable; the FileOutputStream below
			// truncates and rewrites it.
			zip.createNewFile();
		} catch (IOException e2) {
			e2.printStackTrace();
			logger.debug(String.format("压缩包路径%s，无法创建文件，停止压缩", zipPath));
			return false;
		}
		try {
			zipPath = zip.getCanonicalPath();
		} catch (IOException e2) {
			e2.printStackTrace();
			logger.debug(String.format("压缩包路径%s，getCanonicalPath()失败，停止压缩", zipPath));
			return false;
		}
		logger.debug(String.format("压缩包路径%s有效", zipPath));
    	
		// 根路径开头检测
    	File root = new File(rootPath);
    	if(!root.isDirectory()){
    		logger.debug(String.format("根路径%s，其不是一个目录，停止压缩", rootPath));
    		return false;
    	}
    	try {
			// The trailing separator lets startsWith below reject sibling folders and lets
			// substring strip the whole root prefix.
			rootPath = root.getCanonicalPath() + File.separator;
		} catch (IOException e2) {
			e2.printStackTrace();
			logger.debug(String.format("根路径%s，getCanonicalPath()失败，停止压缩", rootPath));
			return false;
		}
		logger.debug(String.format("根路径%s有效", rootPath));
    	
		// 压缩文件列表
    	List<String> filePathList = new ArrayList<String>();
    	// Missing paths, paths outside the root and paths whose canonical form fails are dropped
    	// without notice. A folder gets a trailing separator, so root /data/ and folder /data/a
    	// give an entry named a followed by the separator.
    	for(String filePath : filePaths){
    		File tempFile = new File(filePath);
    		if(tempFile.exists()){
				try {
					filePath = tempFile.getCanonicalPath();
					if(filePath.startsWith(rootPath)){
						if(tempFile.isDirectory()){
							filePath += File.separator;
						}
						filePathList.add(filePath);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	// Duplicates are removed through a HashSet, so the entry order in the zip follows hash
    	// order, not the order given.
    	Set<String>set=new HashSet<String>(filePathList);
    	filePathList.clear();
    	filePathList.addAll(set);
    	filePaths = filePathList.toArray(new String[filePathList.size()]);
    	logger.debug(String.format("被压缩的文件%s", Arrays.toString(filePaths)));
    	
    	try {  
		ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zipPath));
		BufferedOutputStream bufferedOutput = new BufferedOutputStream(output);
		
		for (String filePath : filePaths) {  
		    File file = new File(filePath);  
		    try {
				// The entry name is the path relative to the root: root /data/root/ and file
				// /data/root/a/b.txt give a/b.txt. A folder adds only its own entry, and its
				// contents are added only if they are listed themselves.
				ZipEntry entry = new ZipEntry(filePath.substring(rootPath.length()));
				output.putNextEntry(entry);
		    
				if (file.isFile()) {  
					FileInputStream fileInput = new FileInputStream(file);
					BufferedInputStream bufferedInput = new BufferedInputStream(fileInput);
				    
					int oneByte;
					while((oneByte = bufferedInput.read()) != -1) {  
						bufferedOutput.write(oneByte);
					}  
				    
					// Flushing pushes the buffered bytes into the current entry before the next
					// putNextEntry switches entries.
					bufferedOutput.flush();
					bufferedInput.close();
					fileInput.close();  
				}
				logger.debug(String.format("添加一个压缩文件%s到压缩包%s中成功", filePath, zipPath));
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	// Rethrown so that the outer handler turns it into a false result.
		    	throw e;
		    }
		}

		// Closing the buffered wrapper also closes the zip stream beneath it, which writes the
		// archive's central directory.
		bufferedOutput.close();
		output.close();  
		logger.debug(String.format("完成压缩"));
    	} catch (FileNotFoundException e) {
    	    e.printStackTrace();  
    	    return false;
    	} catch (IOException e) {  
    	    e.printStackTrace();  
    	    return false;
    	}
    	return true;
    }  

}
