/*
 * Stand-in for the obfuscated zip library d.b.* (not served): the zip file, over zip4j 1.3.3's
 * ZipFile. Extraction copies each entry through zip4j's decrypting stream so that the progress
 * monitor sees every byte and a cancel stops it between two writes.
 */
package d.b.a;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import d.b.c.a;

public class c_2 {
    private final ZipFile zip;
    private d.b.f.a monitor = new d.b.f.a();

    public c_2(String path) throws a {
        try {
            zip = new ZipFile(path);
        } catch (ZipException e) {
            throw new a(e);
        }
    }

    /** setPassword */
    public void c(String password) throws a {
        try {
            zip.setPassword(password);
        } catch (ZipException e) {
            throw new a(e);
        }
    }

    /** isValidZipFile */
    public boolean c() {
        return zip.isValidZipFile();
    }

    /** isEncrypted */
    public boolean b() throws a {
        try {
            return zip.isEncrypted();
        } catch (ZipException e) {
            throw new a(e);
        }
    }

    /** the progress monitor that extractions report to */
    public void a(d.b.f.a progressMonitor) {
        monitor = progressMonitor;
    }

    /** the entry names, folders ending with "/" */
    public List<String> getFileHeaders() throws a {
        List<String> names = new ArrayList<>();
        try {
            for (Object header : zip.getFileHeaders())
                names.add(((FileHeader) header).getFileName());
        } catch (ZipException e) {
            throw new a(e);
        }
        return names;
    }

    /** extractAll */
    public void a(String destDir) throws a {
        try {
            List<?> headers = zip.getFileHeaders();
            long total = 0;
            for (Object header : headers)
                total += ((FileHeader) header).getUncompressedSize();
            monitor.begin(total);
            for (Object header : headers)
                extract((FileHeader) header, destDir);
        } catch (ZipException e) {
            throw new a(e);
        }
    }

    /** extracts one entry to destDir/name, keeping its folders */
    public void extractFile(String name, String destDir) throws a {
        try {
            FileHeader header = zip.getFileHeader(name);
            if (header == null)
                throw new a("No such entry: " + name);
            monitor.begin(header.getUncompressedSize());
            extract(header, destDir);
        } catch (ZipException e) {
            throw new a(e);
        }
    }

    private void extract(FileHeader header, String destDir) throws a {
        if (monitor.isCancelled())
            throw new a("Extraction cancelled");
        String name = header.getFileName();
        try {
            File target = new File(destDir, name);
            if (header.isDirectory()) {
                target.mkdirs();
                return;
            }
            target.getParentFile().mkdirs();
            monitor.startEntry(name, header.getUncompressedSize());
            ZipInputStream in = zip.getInputStream(header);
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (monitor.isCancelled())
                        throw new a("Extraction cancelled");
                    out.write(buffer, 0, n);
                    monitor.d(n);
                }
            } finally {
                in.close();
            }
        } catch (ZipException e) {
            throw new a(e);
        } catch (IOException e) {
            throw new a(e);
        }
    }
}
