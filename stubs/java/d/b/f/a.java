/*
 * Stand-in for the obfuscated zip library d.b.* (not served): the progress monitor of an
 * extraction. It counts the bytes written for the current entry and in all, and carries the cancel
 * request that the extraction checks.
 */
package d.b.f;

public class a {
    private volatile String fileName;
    private volatile long entrySize;
    private volatile long entryDone;
    private volatile long totalSize;
    private volatile long totalDone;
    private volatile boolean cancelled;

    /** updateWorkCompleted: bytes done since the last call */
    public void d(long work) {
        entryDone += work;
        totalDone += work;
    }

    /** current entry name */
    public String c() {
        return fileName;
    }

    /** current entry percentage */
    public int b() {
        return percent(entryDone, entrySize);
    }

    /** overall percentage */
    public int d() {
        return percent(totalDone, totalSize);
    }

    /** cancelAllTasks */
    public void a() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void begin(long total) {
        totalSize = total;
        totalDone = 0;
        cancelled = false;
    }

    public void startEntry(String name, long size) {
        fileName = name;
        entrySize = size;
        entryDone = 0;
    }

    private static int percent(long part, long whole) {
        return whole <= 0 ? 100 : (int) Math.min(100, part * 100 / whole);
    }
}
