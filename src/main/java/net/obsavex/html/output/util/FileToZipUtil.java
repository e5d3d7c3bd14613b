/*
 * Packs a file or a folder tree into one zip archive written to a given path. Both public methods
 * open the ZipOutputStream and choose the entry-name prefix. addToZip recurses through folders,
 * growing the prefix by each folder name, and writeZipEntry copies one file into an entry named
 * prefix plus file name. Every error is printed, not rethrown, so callers get no failure signal.
 */
package net.obsavex.html.output.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;

public class FileToZipUtil {

    /**
     * 压缩一个文件或文件夹
     *
     * @param filepath 被压缩的文件地址
     * @param zippath  压缩地址
     * @param dirFlag  压缩文件时是否压缩目录
     */
    public static void zipMultiFile(String filepath, String zippath, boolean dirFlag) {
        File file = null;
        File zipFile = null;
        String dirPath = "";
        ZipOutputStream zos = null;
        try {
            file = new File(filepath);
            zipFile = new File(zippath);
            //创建zip
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            //判断是文件夹还是文件
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    if (dirFlag) {//是否将目录也压缩
                        // With dirFlag, each child's entry name starts with the folder's absolute
                        // path plus separator, e.g. /data/out/a.txt for child a.txt of /data/out;
                        // without it the folder's own name is left out, so out/sub/b.txt becomes
                        // entry sub/b.txt.
                        addToZip(zos, f, file.getAbsolutePath() + File.separator);
                    } else {//不压缩目录
                        addToZip(zos, f, dirPath);
                    }

                }
            } else {
                // For a single file, dirFlag makes the prefix the parent's absolute path plus
                // separator; otherwise dirPath stays empty and the entry is just the file name.
                if (dirFlag) {
                    if (file.getParentFile() != null && StringUtils.isNotEmpty(file.getParentFile().getAbsolutePath())) {
                        dirPath = file.getParentFile().getAbsolutePath() + File.separator;
                    }
                    writeZipEntry(zos, file, dirPath);
                } else {
                    writeZipEntry(zos, file, dirPath);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zos != null) {
                try {
                    // Closing ends the last entry and writes the zip's central directory; without
                    // it the archive is incomplete.
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @param filepath 被压缩的文件地址
     * @param zippath  压缩地址
     * @param baseDir  文件夹名称
     */
    public static void zipMultiFile(String filepath, String zippath, String baseDir) {
        // Non-empty baseDir gains a separator, null or empty becomes ""; e.g. zipping folder out
        // holding a.txt and sub/b.txt with baseDir rpt gives entries rpt/a.txt and rpt/sub/b.txt
        // where the separator is /.
        if (StringUtils.isNotEmpty(baseDir)) {
            baseDir = baseDir + File.separator;
        } else {
            baseDir = "";
        }
        File file = null;
        File zipFile = null;
        ZipOutputStream zos = null;
        try {
            file = new File(filepath);
            // FileOutputStream below creates or truncates this file; a missing parent folder makes
            // it throw FileNotFoundException, which is printed and leaves no archive.
            zipFile = new File(zippath);
            //创建zip
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            //判断是文件夹还是文件
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    // The folder's own name is not part of the prefix; its children sit directly
                    // under baseDir.
                    addToZip(zos, f, baseDir);
                }
            } else {
                writeZipEntry(zos, file, baseDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 通用的将文件转换为zip格式
     *
     * @param out
     * @param toZipFile
     * @param dirPath
     */
    private static void addToZip(ZipOutputStream out, File toZipFile, String dirPath) {
        if (toZipFile.isDirectory()) {
            for (File t : toZipFile.listFiles()) {
                // Each folder level appends its name and a separator, so sub under prefix rpt/
                // yields rpt/sub/ for its files; empty folders produce no entry.
                addToZip(out, t, dirPath + toZipFile.getName() + File.separator);
            }
        } else {//普通文件直接写入
            writeZipEntry(out, toZipFile, dirPath);
        }
    }

    /**
     * 向ZIP流中写数据
     *
     * @param out
     * @param toZipFile
     * @param dirPath
     */
    private static void writeZipEntry(ZipOutputStream out, File toZipFile, String dirPath) {
        //建立一个文件输入流，读取输入进ZIP流中
        byte[] buffer = new byte[1024];
        InputStream in = null;
        try {
            in = new FileInputStream(toZipFile);
            // No closeEntry call: ZipOutputStream ends this entry at the next putNextEntry or at
            // close. A duplicate entry name makes putNextEntry throw ZipException, which is
            // printed and that file skipped.
            out.putNextEntry(new ZipEntry(dirPath + toZipFile.getName()));
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
