package model;

import android.net.Uri;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A listed or transferred item: apps, archives, files and media rows extend it. selected/checked
 * mark it for sharing, transferred counts bytes sent so far; uri is where it is read or written.
 */
public class FileItem {
    public String name;
    public String path;
    public Uri uri;
    public long size;
    public long lastModified;
    public long transferred;
    public boolean selected;
    public boolean checked;

    /**
     * Sorts in place by the order picked from file_order_names: 0/1 name ascending/descending,
     * 2/3 size, 4/5 modification time; any other value sorts by name.
     */
    public static void sort(List list, final int mode) {
        Collections.sort(list, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem a, FileItem b) {
                switch (mode) {
                    case 1: return compareNames(b, a);
                    case 2: return Long.compare(a.size, b.size);
                    case 3: return Long.compare(b.size, a.size);
                    case 4: return Long.compare(a.lastModified, b.lastModified);
                    case 5: return Long.compare(b.lastModified, a.lastModified);
                    default: return compareNames(a, b);
                }
            }
        });
    }

    private static int compareNames(FileItem a, FileItem b) {
        String x = a.name == null ? "" : a.name;
        String y = b.name == null ? "" : b.name;
        return x.compareToIgnoreCase(y);
    }
}
