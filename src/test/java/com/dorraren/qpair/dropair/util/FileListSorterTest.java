/*
 * Sorts four fixed entries with FileListSorter after writing the prefSortField, prefSortDir and
 * prefDirsOnTop preferences, and compares the resulting names.
 */
package com.dorraren.qpair.dropair.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.dorraren.qpair.dropair.entities.FileEntry;
import com.dorraren.qpair.dropair.entities.VirtualFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileListSorterTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /**
     * In this data, type 1 marks the folder b-dir and 0 marks the files.
     */
    private static FileEntry entry(String name, int type, long size, long date) {
        VirtualFile file = new VirtualFile(name);
        file.setFileType(type);
        file.setFileLength(size);
        file.setDates(date);
        return new FileEntry(file);
    }

    /**
     * A fresh list is sorted on each call. The names are joined with spaces so one string compares
     * the whole order.
     */
    private String sort(String field, String dir, boolean dirsOnTop) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("prefSortField", field)
                .putString("prefSortDir", dir).putBoolean("prefDirsOnTop", dirsOnTop).commit();
        List<FileEntry> entries = new ArrayList<>(Arrays.asList(entry("c.txt", 0, 10, 200),
                entry("b-dir", 1, 40, 50), entry("a.txt", 0, 20, 300), entry("b.txt", 0, 30, 100)));
        entries.sort(new FileListSorter(activity));
        List<String> names = new ArrayList<>();
        for (FileEntry e : entries) {
            names.add(e.getName());
        }
        return String.join(" ", names);
    }

    @Test
    public void ordersByTheSortPreferences() {
        // Folders are on top, so b-dir leads despite its size of 40. The files follow by size: 10,
        // 20, 30.
        assertEquals("b-dir c.txt a.txt b.txt", sort("SIZE", "asc", true));
        // Dates descending: a.txt 300, c.txt 200, b.txt 100.
        assertEquals("b-dir a.txt c.txt b.txt", sort("MTIME", "desc", true));
        // With folders not on top, b-dir is placed by name alone. It comes after b.txt in
        // descending order because '.' sorts after '-'.
        assertEquals("c.txt b.txt b-dir a.txt", sort("NAME", "desc", false));
    }
}
