/*
 * Stateless file helpers on plain paths; read, write and copy failures come back as null or false
 * instead of being thrown, and removeFile and clearDir recurse into each other to delete whole
 * trees.
 */
package com.caltavia.ttplugins.core.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** File helpers; paths are plain file paths. */
public class TTPFileUtils {
    public boolean isFileExist(String path) {
        return new File(path).exists();
    }

    /** The file's text, or null when it cannot be read. */
    public String getStringFromFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public boolean saveStringToFile(String path, String content) {
        try {
            // Replaces any existing content; the parent folder must already exist or the write
            // fails and false is returned.
            Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Removes a file, or a folder with all it holds. */
    public void removeFile(String path) {
        File f = new File(path);
        // For a plain file listFiles returns null, so clearDir does nothing; a folder is emptied
        // first because File.delete fails on a non-empty folder.
        clearDir(path);
        f.delete();
    }

    public void makeDir(String path) {
        new File(path).mkdirs();
    }

    /** Empties a folder, keeping the folder. */
    public void clearDir(String path) {
        File[] files = new File(path).listFiles();
        if (files != null)
            for (File f : files) removeFile(f.getPath());
    }

    /** Copies what folder src holds into folder dst (made when absent). */
    public boolean copyDirContent(String src, String dst) {
        File[] files = new File(src).listFiles();
        if (files == null) return false;
        makeDir(dst);
        for (File f : files) {
            String target = dst + "/" + f.getName();
            if (f.isDirectory()) {
                // Stops at the first failure and returns false; files copied before it remain in
                // dst.
                if (!copyDirContent(f.getPath(), target)) return false;
            } else {
                try {
                    Files.copy(f.toPath(), new File(target).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return true;
    }
}
