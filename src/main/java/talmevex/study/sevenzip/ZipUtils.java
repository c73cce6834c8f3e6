package talmevex.study.sevenzip;

public class ZipUtils {

    /*
	 * Load native library
	 */
    static {
        System.loadLibrary("p7zip");
    }

    /*
     * Create archive file
     *
     * @param   sourcePath  Source path (eg: /sdcard/abc/efg or /sdcard/abc/efg/file.name)
     * @param   archivePath Archive path (eg: /sdcard/cde/rst/archive.7z)
     * @param   type Type of archive (eg: zip, gzip, bzip2, 7z, tar,...). Null or zero length passes no type switch
     * @param   password Password as a string. Null or zero length means no password
     */
    public static int createArchive(String sourcePath,String archivePath, String type, String password) {
        StringBuilder sb = new StringBuilder();
        sb.append("7z a ");

        // Add type if set
        if (type != null && type.length() > 0) {
            sb.append("-t" + type + " ");
        }

        // sourcePath comes escaped from its caller, which joins several paths with "' '".
        sb.append("'"+ escapeQuotes(archivePath) +"' ");
        sb.append("'"+ sourcePath +"' ");

        // Add password if set
        if (password != null && password.length() > 0) {
            sb.append("'-p"+ escapeQuotes(password) +"' ");
        }

        return executeCommand(sb.toString());
    }

    /*
     * Extract archive file, overwriting existing files
     *
     * @param   archivePath Archive path (eg: /sdcard/abc/efg/archive.7z)
     * @param   outputDir   Output directory
     * @param   password Password as a string. Null or zero length means no password
     */
    public static int extractArchive(String archivePath, String outputDir, String password)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("7z x ");
        sb.append("'"+ escapeQuotes(archivePath) +"' ");
        sb.append("'-o"+ escapeQuotes(outputDir) +"' ");

        // Add password if set
        if (password != null && password.length() > 0) {
            sb.append("'-p"+ escapeQuotes(password) +"' ");
        }
        sb.append("-aoa ");

        return executeCommand(sb.toString());
    }

    /*
     * Escapes a value for the single quotes around it in a command: a quote closes the quoting, is
     * written escaped, and reopens it, so it's becomes it'\''s
     */
    public static String escapeQuotes(String value) {
        return value.replace("'", "'\\''");
    }

    /*
     * Execute a command
     *
     * @param command   Command that is execute.
     * @return Result code of the native command
     */
    public native static int executeCommand(String command);
}
