/*
 * Stand-in for the obfuscated zip library d.b.* (not served): the zip output stream, over zip4j
 * 1.3.3's ZipOutputStream.
 */
package d.b.d;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import d.b.e.m;

public class i extends OutputStream {
    private final ZipOutputStream out;

    public i(OutputStream stream) {
        out = new ZipOutputStream(stream);
    }

    /** putNextEntry */
    public void a(File file, m parameters) throws IOException {
        try {
            out.putNextEntry(file, parameters);
        } catch (ZipException e) {
            // A zip error comes out here wrapped in an IOException, whereas zip4j 1.3's
            // ZipOutputStream throws its own ZipException, which is not an IOException.
            throw new IOException(e);
        }
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /** closeEntry */
    public void e() throws IOException {
        try {
            out.closeEntry();
        } catch (ZipException e) {
            throw new IOException(e);
        }
    }

    /** finish */
    public void m() throws IOException {
        try {
            out.finish();
        } catch (ZipException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
