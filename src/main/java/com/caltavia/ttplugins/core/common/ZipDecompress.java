/*
 * Extracts every entry of the zip at mZipPath into mDestDir, taking entry names as paths under
 * that folder, creating folders as it goes and overwriting files that already exist. Any
 * IOException ends the walk and yields false, and entries written before it stay on disk.
 */
package com.caltavia.ttplugins.core.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks a zip file into a folder. */
public class ZipDecompress {
    private final String mZipPath;
    private final String mDestDir;

    public ZipDecompress(String zipPath, String destDir) {
        mZipPath = zipPath;
        mDestDir = destDir;
    }

    public boolean unzip() {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(mZipPath))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                File out = new File(mDestDir, e.getName());
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    // Files.copy stops at the end of the current entry, because ZipInputStream
                    // reports end of stream there, and it leaves the stream open for the next
                    // getNextEntry.
                    Files.copy(zip, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
