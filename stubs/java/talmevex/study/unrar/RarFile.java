/*
 * Stand-in for the native unrar wrapper talmevex.study.unrar.RarFile (its .so cannot be had here),
 * written over junrar (RAR4 and RAR5, passwords). Extraction reports per-entry and total percentages
 * through updateExtractingProgressCallbackFromNative, as the native side does, and stops when
 * stopExtracting() is called. Directory entries are listed with a trailing "/".
 */
package talmevex.study.unrar;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class RarFile {
    private static final byte[] SIGNATURE = {'R', 'a', 'r', '!', 0x1A, 0x07};

    private final File file;
    private final String password;
    private volatile boolean stopped;

    public RarFile(String path, String password) throws IOException {
        this.file = new File(path);
        this.password = password == null || password.isEmpty() ? null : password;
        if (!isRarFile(path))
            throw new IOException("Not a RAR archive: " + path);
    }

    /** Called by the p7zip stand-in for "7z x": -1 when no RAR, 0 when all is extracted, else 2. */
    static int extractArchive(String path, String destDir, String password) {
        if (!isRarFile(path))
            return -1;
        try {
            return new RarFile(path, password) {
                @Override
                protected void updateExtractingProgressCallbackFromNative(String name, int entryProgress, int totalProgress) {
                }
            }.extractFile(destDir) ? 0 : 2;
        } catch (IOException e) {
            return 2;
        }
    }

    protected abstract void updateExtractingProgressCallbackFromNative(String name, int entryProgress, int totalProgress);

    public static boolean isRarFile(String path) {
        byte[] head = new byte[SIGNATURE.length];
        try (InputStream in = new FileInputStream(path)) {
            return in.read(head) == head.length && Arrays.equals(head, SIGNATURE);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean nativeIsNeedPassword(String path) {
        try (Archive archive = new Archive(new File(path))) {
            return archive.isPasswordProtected();
        } catch (RarException e) {
            // a RAR5 archive whose headers are encrypted cannot even be listed without one
            return e.getClass().getSimpleName().equals("WrongPasswordException");
        } catch (IOException e) {
            return false;
        }
    }

    private Archive open() throws IOException {
        try {
            Archive archive = new Archive(file, password);
            if (password != null && archive.getFileHeaders().isEmpty() && archive.isEncrypted()) {
                archive.close();
                throw new IOException("Wrong password");
            }
            return archive;
        } catch (RarException e) {
            throw new IOException(e);
        }
    }

    public Iterable<String> entries() throws IOException {
        List<String> names = new ArrayList<>();
        try (Archive archive = open()) {
            for (FileHeader header : archive.getFileHeaders())
                names.add(header.getFileName().replace('\\', '/') + (header.isDirectory() ? "/" : ""));
        }
        return names;
    }

    public void stopExtracting() {
        stopped = true;
    }

    /** Extracts every entry under destDir; false when stopped, on a wrong password or on any error. */
    public boolean extractFile(String destDir) {
        stopped = false;
        try (Archive archive = open()) {
            long total = 0;
            for (FileHeader header : archive.getFileHeaders())
                total += header.getFullUnpackSize();
            long[] done = {0};
            for (FileHeader header : archive.getFileHeaders()) {
                if (stopped)
                    return false;
                extract(archive, header, destDir, done, total);
            }
            return !stopped;
        } catch (IOException | RarException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Extracts one entry (named as entries() lists it) to destDir/entry, keeping its folders. */
    public void extractEntry(String entry, String destDir) throws IOException {
        stopped = false;
        String wanted = entry.replace('\\', '/');
        try (Archive archive = open()) {
            for (FileHeader header : archive.getFileHeaders()) {
                if (header.getFileName().replace('\\', '/').equals(wanted)) {
                    extract(archive, header, destDir, new long[]{0}, header.getFullUnpackSize());
                    return;
                }
            }
            throw new IOException("No such entry: " + entry);
        } catch (RarException e) {
            throw new IOException(e);
        }
    }

    private void extract(Archive archive, FileHeader header, String destDir, long[] done, long total)
            throws IOException, RarException {
        String name = header.getFileName().replace('\\', '/');
        File target = new File(destDir, name);
        if (header.isDirectory()) {
            target.mkdirs();
            return;
        }
        target.getParentFile().mkdirs();
        long size = header.getFullUnpackSize();
        long[] entryDone = {0};
        try (OutputStream out = new FilterOutputStream(new FileOutputStream(target)) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (stopped)
                    throw new IOException("Extraction stopped");
                out.write(b, off, len);
                entryDone[0] += len;
                done[0] += len;
                updateExtractingProgressCallbackFromNative(name, percent(entryDone[0], size), percent(done[0], total));
            }

            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }
        }) {
            archive.extractFile(header, out);
        }
        if (size == 0)
            updateExtractingProgressCallbackFromNative(name, 100, percent(done[0], total));
    }

    private static int percent(long part, long whole) {
        return whole <= 0 ? 100 : (int) Math.min(100, part * 100 / whole);
    }
}
