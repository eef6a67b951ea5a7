/*
 * Finds AndroidManifest.xml inside an APK that is itself an entry of an outer zip, reads it whole
 * and walks its binary XML chunks in file order into one ApkManifest. A string pool chunk replaces
 * the table that later element chunks index into. Each start element has its attributes matched by
 * element name and attribute name. The walk ends at the first application element, or at a chunk
 * whose size is not positive.
 */
package reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import manifest.ApkManifest;

/**
 * Reads the binary AndroidManifest.xml of an APK stored as an entry of a zip (the base.apk of an
 * .apks archive): package, versionCode and versionName of the manifest element, label and icon of
 * the application element.
 */
public class ApkManifestReader {
    private final ZipFile zipFile;
    private final ZipEntry apkEntry;

    public ApkManifestReader(ZipFile zipFile, ZipEntry apkEntry) {
        this.zipFile = zipFile;
        this.apkEntry = apkEntry;
    }

    /** Returns null when the APK has no manifest. */
    public ApkManifest read() throws IOException {
        // The outer entry is read as a zip stream of its own, so the APK is scanned without being
        // extracted, and the stream is closed on every exit, the early return included.
        try (ZipInputStream in = new ZipInputStream(zipFile.getInputStream(apkEntry))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if ("AndroidManifest.xml".equals(e.getName())) {
                    return parse(readAll(in));
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static ApkManifest parse(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        ApkManifest m = new ApkManifest();
        String[] strings = new String[0];
        // The file header's own size, read unsigned, makes the walk start at the first inner
        // chunk.
        int pos = b.getShort(2) & 0xffff;
        while (pos + 8 <= data.length) {
            int type = b.getShort(pos) & 0xffff;
            int headerSize = b.getShort(pos + 2) & 0xffff;
            int size = b.getInt(pos + 4);
            // A size of zero or less would never advance pos, so the walk stops here.
            if (size <= 0) break;
            if (type == 0x0001) {
                strings = readStrings(b, pos);
            } else if (type == 0x0102) {
                String element = str(strings, b.getInt(pos + 20));
                // Attribute offsets count from the end of the node header: a 16-byte header and a
                // start of 20 put the first attribute 36 bytes into the chunk.
                int attrStart = pos + headerSize + (b.getShort(pos + 24) & 0xffff);
                int attrSize = b.getShort(pos + 26) & 0xffff;
                int count = b.getShort(pos + 28) & 0xffff;
                for (int i = 0; i < count; i++) {
                    int a = attrStart + i * attrSize;
                    String name = str(strings, b.getInt(a + 4));
                    // An index outside the table, such as -1, gives null, so an attribute with no
                    // raw string sets its field to null.
                    String raw = str(strings, b.getInt(a + 8));
                    // versionCode is parsed from the raw string when the data type is 0x03.
                    // Otherwise it is the value word read unsigned, so -1 becomes 4294967295.
                    int dataType = b.get(a + 15) & 0xff;
                    int value = b.getInt(a + 16);
                    if ("manifest".equals(element)) {
                        if ("package".equals(name)) m.packageName = raw;
                        else if ("versionName".equals(name)) m.versionName = raw;
                        else if ("versionCode".equals(name)) m.versionCode = dataType == 0x03 ? Long.parseLong(raw) : value & 0xffffffffL;
                    } else if ("application".equals(element)) {
                        if ("label".equals(name)) m.label = raw;
                        else if ("icon".equals(name)) m.iconPath = raw;
                    }
                }
                if ("application".equals(element)) break;
            }
            pos += size;
        }
        return m;
    }

    private static String str(String[] strings, int index) {
        return index >= 0 && index < strings.length ? strings[index] : null;
    }

    private static String[] readStrings(ByteBuffer b, int chunk) {
        int count = b.getInt(chunk + 8);
        // Flag bit 0x100 marks the pool's strings as UTF-8; without it they are UTF-16LE.
        boolean utf8 = (b.getInt(chunk + 16) & 0x100) != 0;
        int stringsStart = chunk + b.getInt(chunk + 20);
        // The offset table follows the pool header, one int per string, each counted from
        // stringsStart.
        int offsets = chunk + (b.getShort(chunk + 2) & 0xffff);
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            int p = stringsStart + b.getInt(offsets + i * 4);
            if (utf8) {
                // Skips the character count, which is two bytes when its high bit is set, to reach
                // the byte length.
                p += (b.get(p) & 0x80) != 0 ? 2 : 1;
                int len = b.get(p) & 0xff;
                // A set high bit makes the length two bytes: 0x81 then 0x05 gives (1 << 8) | 5 =
                // 261.
                if ((len & 0x80) != 0) len = ((len & 0x7f) << 8) | (b.get(++p) & 0xff);
                p++;
                result[i] = new String(b.array(), p, len, StandardCharsets.UTF_8);
            } else {
                int len = b.getShort(p) & 0xffff;
                // A set high bit makes the length two shorts: 0x8001 then 0x0002 gives (1 << 16) |
                // 2 = 65538 characters, and the text starts two bytes later.
                if ((len & 0x8000) != 0) { len = ((len & 0x7fff) << 16) | (b.getShort(p + 2) & 0xffff); p += 2; }
                result[i] = new String(b.array(), p + 2, len * 2, StandardCharsets.UTF_16LE);
            }
        }
        return result;
    }
}
