package com.talnotec.scarletinventory;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The files that the jobs read from the app's external files folder, made as a user's would be.
 */
public class Test_Files {

    public static File Folder(Context context) {
        return new File(Common.Get_SDCard_Path(context));
    }

    /**
     * STOCK.DAT, barcode 15 and description 40 wide, then field1 on in field_widths. Each row is
     * barcode, description, field1 ...; rows must be given sorted by barcode.
     */
    public static File Write_Stock_File(Context context, String[][] rows, int... field_widths) throws IOException {
        StringBuilder file = new StringBuilder();
        for (String[] row : rows) {
            file.append(String.format("%-15s%-40s", row[0], row[1]));
            for (int i = 0; i < field_widths.length; i++) {
                file.append(String.format("%-" + field_widths[i] + "s", i + 2 < row.length ? row[i + 2] : ""));
            }
            file.append("\r\n");
        }
        return Write(context, "STOCK.DAT", file.toString());
    }

    /**
     * locations.dat: one "ID|text" line each.
     */
    public static File Write_Locations(Context context, String... lines) throws IOException {
        return Write(context, "locations.dat", String.join("\r\n", lines) + "\r\n");
    }

    public static File Write(Context context, String name, String contents) throws IOException {
        File file = new File(Folder(context), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /**
     * An export folder chosen in the document picker, on a full card: BUFFER.CSV is made in it and
     * every write to it fails. Returns the folder's tree URI, for the export_folder setting.
     */
    public static String Full_Folder(Context context) {
        Robolectric.setupContentProvider(Full_Card_Provider.class, "full.folder");
        shadowOf(context.getContentResolver()).registerOutputStream(Full_Card_Provider.FILE, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        return "content://full.folder/tree/root";
    }

    public static class Full_Card_Provider extends ContentProvider {
        static final Uri FILE = Uri.parse("content://full.folder/tree/root/document/BUFFER.CSV");

        /** Creating or renaming a document gives FILE. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable("uri", FILE);
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
