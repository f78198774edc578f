package org.belrito.iris.logger;

import com.belrito.android.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into one zip archive (the log files mailed to support). Each file is stored under
 * its own name, without its directory; files that are missing are left out.
 */
public class CompressFiles {

    private static final String TAG = CompressFiles.class.getSimpleName();

    private final String[] files;
    private final String zipFile;

    public CompressFiles(String[] files, String zipFile) {
        this.files = files;
        this.zipFile = zipFile;
    }

    /**
     * Writes the archive, replacing an older one of the same name. Errors are logged; the archive
     * then holds the files packed before the error.
     */
    public void zip() {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            byte[] buffer = new byte[8192];
            Set<String> names = new HashSet<String>();
            for (String path : files) {
                File file = new File(path);
                if (!file.isFile() || !names.add(file.getName())) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "Zipping the files failed", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Closing " + zipFile + " failed", e);
                }
            }
        }
    }
}
