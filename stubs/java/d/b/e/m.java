/*
 * Stand-in for the obfuscated zip library d.b.* (not served): the zip entry parameters, over zip4j
 * 1.3.3's ZipParameters (compression method/level, encryption, AES strength, password, root folder).
 */
package d.b.e;

import net.lingala.zip4j.model.ZipParameters;

public class m extends ZipParameters {
    /** compression method (8 = deflate) */
    public void c(int method) {
        setCompressionMethod(method);
    }

    /** compression level (5 = normal) */
    public void b(int level) {
        setCompressionLevel(level);
    }

    /** encrypt the entries */
    public void a(boolean encrypt) {
        setEncryptFiles(encrypt);
    }

    /** encryption method (99 = AES) */
    public void d(int method) {
        setEncryptionMethod(method);
    }

    /** AES key strength (3 = 256 bit) */
    public void a(int strength) {
        setAesKeyStrength(strength);
    }

    /** password */
    public void a(String password) {
        setPassword(password);
    }

    /** folder inside the zip that the next entries are placed under (null: none) */
    public void b(String folder) {
        setRootFolderInZip(folder);
    }
}
