package com.talnotec.scarletinventory;

import android.content.Context;

import java.io.File;
import java.io.IOException;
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
}
