/*
 * Moves, copies and deletes files given as path strings. Move and copy first create any missing
 * parent folders of the target and overwrite an existing target, while delete removes a whole
 * tree.
 */
package net.obsavex.html.output.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * 文件操作，目标文件的上级目录不存在时自动创建
 */
public class FileUtil {

    /**
     * 移动文件，覆盖已有的目标文件
     */
    public static void moveFile(String from, String to) throws IOException {
        Path target = Paths.get(to);
        // Parent of the absolute path is used because a bare name such as "a.txt" has no parent of
        // its own, so getParent would give null.
        Files.createDirectories(target.toAbsolutePath().getParent());
        Files.move(Paths.get(from), target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * 复制文件，覆盖已有的目标文件
     */
    public static void saveAsFile(String from, String to) {
        try {
            Path target = Paths.get(to);
            Files.createDirectories(target.toAbsolutePath().getParent());
            Files.copy(Paths.get(from), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Copy failures are rethrown unchecked, so callers need no catch, while moveFile
            // passes IOException on to its caller.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 删除文件或目录（连同其内容），不存在时不做处理
     */
    public static void deleteFile(String path) throws IOException {
        // A missing path returns quietly; without this check Files.walk would throw for a path
        // that doesn't exist.
        if (!new File(path).exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(Paths.get(path))) {
            // Reverse order puts children before their folder (for example "d/a" comes before
            // "d"), so each folder is already empty when it is deleted.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
