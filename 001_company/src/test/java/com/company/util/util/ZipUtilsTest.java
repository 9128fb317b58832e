/*
 * Round-trips a directory tree and a single file through ZipUtils.compress and decompress, and
 * checks that decompress rejects an entry whose path climbs out with "..". It also checks the
 * entry names and contents written by the batch writers toZip, toReFileZip and toReFileZipAsync.
 * The entries helper reads a zip held in memory back into a map from name to text, so each case is
 * compared with one expected map.
 */
package com.company.util.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.util.exception.BnException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilsTest {

    /**
     * JUnit creates a fresh directory for each test method and deletes it afterwards, so the fixed
     * names below never collide between tests.
     */
    @TempDir
    Path tmp;

    @Test
    void compressThenDecompressGivesBackTheTree() throws IOException {
        Path src = tmp.resolve("src");
        Files.createDirectories(src.resolve("a"));
        // An empty directory only survives a zip round trip as its own entry; the check on
        // out/src/empty shows it came back.
        Files.createDirectories(src.resolve("empty"));
        Files.write(src.resolve("a/b.txt"), "nested 内容".getBytes(StandardCharsets.UTF_8));
        // Bytes 0 and 255 show that content is copied as raw bytes, with no text decoding on the
        // way.
        Path single = Files.write(tmp.resolve("single.txt"), new byte[]{0, 1, 2, (byte) 255});

        ZipUtils.compress(src.toString(), tmp.resolve("tree.zip").toString());
        ZipUtils.decompress(tmp.resolve("tree.zip").toString(), tmp.resolve("out").toString());
        // Entries keep the source folder name as their top level, so src/a/b.txt lands under
        // out/src rather than directly in out.
        assertArrayEquals(Files.readAllBytes(src.resolve("a/b.txt")), Files.readAllBytes(tmp.resolve("out/src/a/b.txt")));
        assertTrue(Files.isDirectory(tmp.resolve("out/src/empty")));

        // The File overload zips a lone file, whose entry comes back as single.txt directly under
        // the target.
        ZipUtils.compress(single.toFile(), tmp.resolve("single.zip").toString());
        ZipUtils.decompress(tmp.resolve("single.zip").toString(), tmp.resolve("one").toString());
        assertArrayEquals(Files.readAllBytes(single), Files.readAllBytes(tmp.resolve("one/single.txt")));
    }

    @Test
    void decompressRefusesAnEntryThatClimbsOut() throws IOException {
        File zip = tmp.resolve("evil.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A hand-made entry named ../evil.txt would resolve to tmp/evil.txt, one level above
            // the target folder out.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write(1);
        }
        BnException e = assertThrows(BnException.class,
                () -> ZipUtils.decompress(zip.getPath(), tmp.resolve("out").toString()));
        assertEquals("非法的压缩条目: ../evil.txt", e.getMessage());
        // After the refusal, nothing may have been written outside the target.
        assertFalse(Files.exists(tmp.resolve("evil.txt")));
    }

    @Test
    void batchZipsHoldTheirEntries() throws IOException {
        File one = Files.write(tmp.resolve("one.txt"), "first".getBytes(StandardCharsets.UTF_8)).toFile();
        File two = Files.write(tmp.resolve("two.txt"), "second".getBytes(StandardCharsets.UTF_8)).toFile();

        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ZipUtils.toZip(Arrays.asList(one, two), plain);
        Map<String, String> expected = new HashMap<>();
        expected.put("one.txt", "first");
        expected.put("two.txt", "second");
        assertEquals(expected, entries(plain));

        // ZipReNameFile pairs a file with the entry name it is stored under; a slash in the name,
        // as in dir/inner.txt, gives a folder path inside the zip.
        ZipUtils.ZipReNameFile first = new ZipUtils.ZipReNameFile();
        first.setNewName("renamed.txt");
        first.setFile(one);
        ZipUtils.ZipReNameFile second = new ZipUtils.ZipReNameFile();
        second.setNewName("dir/inner.txt");
        second.setFile(two);
        expected.clear();
        expected.put("renamed.txt", "first");
        expected.put("dir/inner.txt", "second");

        ByteArrayOutputStream renamed = new ByteArrayOutputStream();
        ZipUtils.toReFileZip(Arrays.asList(first, second), renamed);
        assertEquals(expected, entries(renamed));

        ByteArrayOutputStream async = new ByteArrayOutputStream();
        // The async writer must produce the same entries as the synchronous one.
        ZipUtils.toReFileZipAsync(Arrays.asList(first, second), async);
        assertEquals(expected, entries(async));

        ZipUtils.ZipReNameFile missing = new ZipUtils.ZipReNameFile();
        missing.setNewName("missing.txt");
        missing.setFile(tmp.resolve("missing.txt").toFile());
        // One missing source file makes the whole async batch fail with BnException, even though
        // the other file exists.
        assertThrows(BnException.class, () -> ZipUtils.toReFileZipAsync(Arrays.asList(first, missing), new ByteArrayOutputStream()));
    }

    /**
     * Stores each entry's bytes as UTF-8 text under its name; a repeated name would keep only the
     * last content.
     */
    private static Map<String, String> entries(ByteArrayOutputStream zip) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                // transferTo stops at the end of the current entry, because ZipInputStream reports
                // end of stream for each entry separately.
                in.transferTo(content);
                entries.put(entry.getName(), content.toString(StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
