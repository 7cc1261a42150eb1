/*
 * Checks that AISServer.extractFile writes only the log lines whose positions lie in a given area
 * into a zip, under the single entry area.nm4, and that it refuses to replace an existing area.nm4
 * beside the requested zip. Logs are written into a JUnit temporary folder through TestFiles and
 * NMEALines. A listener on the server singleton records the message count and the output file that
 * each extraction reports.
 */
package array.rstb.ocean.ais;

import array.rstb.ocean.ais.db.AISDB;
import array.rstb.ocean.ais.io.AISReader;

import com.bc.ceres.core.ProgressMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.esa.snap.core.datamodel.GeoPos;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class NMEAExtractTest {

    private static final long T0 = 1363497742L;
    /**
     * INSIDE lies at latitude 55, within the 50 to 60 band of the area used below, and OUTSIDE
     * lies at latitude 40, so only INSIDE may reach the output.
     */
    private static final String INSIDE =
            NMEALines.tagBlock(T0, NMEALines.position(1, 211000801, 55.0, 10.0, 10, 90, 90));
    private static final String OUTSIDE =
            NMEALines.tagBlock(T0, NMEALines.position(1, 211000802, 40.0, 10.0, 10, 90, 90));

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Object> extracted = new ArrayList<>();

    @BeforeClass
    public static void openDB() throws IOException {
        AISDB.instance();
    }

    /**
     * If the zip has no entry named area.nm4, getEntry returns null and the read fails, which
     * fails the test.
     */
    private static List<String> readZip(File zip) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            return new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipFile.getEntry("area.nm4"))))
                    .lines().collect(Collectors.toList());
        }
    }

    @Test
    public void extractWritesTheLinesInsideAsZip() throws Exception {
        AISServer.instance().addListener(
                (numMessages, outputFile) -> extracted.addAll(Arrays.asList(numMessages, outputFile)));
        final AISReader.Constraints area = new AISReader.Constraints(
                new GeoPos[]{new GeoPos(50.0, 0.0), new GeoPos(60.0, 20.0)}, null, null);
        // The third line is not a sentence, so the expected output also shows that unreadable
        // lines are skipped rather than copied.
        final File log = TestFiles.write(folder.getRoot(), "log.nm4", INSIDE, OUTSIDE, "no sentence");
        final File plainOut = new File(folder.newFolder("plain"), "area.zip");

        AISServer.instance().extractFile(log, plainOut, area, ProgressMonitor.NULL);

        assertEquals(Arrays.asList(1, plainOut), extracted);
        assertEquals(Arrays.asList(INSIDE), readZip(plainOut));
        assertFalse(new File(plainOut.getParentFile(), "area.nm4").exists());

        final File zippedOut = new File(folder.newFolder("zipped"), "area.zip");
        // The same log, handed over inside a zip, must give the same single line.
        AISServer.instance().extractFile(TestFiles.zip(folder.getRoot(), "log.zip", log), zippedOut, area,
                                         ProgressMonitor.NULL);
        assertEquals(Arrays.asList(INSIDE), readZip(zippedOut));
    }

    @Test
    public void existingTextOutputIsNotOverwritten() throws Exception {
        final File log = TestFiles.write(folder.getRoot(), "log.nm4", INSIDE);
        // An area.nm4 already lies where the text for area.zip would go; the test expects an
        // IOException and the file left unchanged.
        final File existing = TestFiles.write(folder.getRoot(), "area.nm4", "keep");
        try {
            AISServer.instance().extractFile(log, new File(folder.getRoot(), "area.zip"), null, ProgressMonitor.NULL);
            fail("the existing " + existing + " was overwritten");
        } catch (IOException expected) {
            assertEquals(Arrays.asList("keep"), java.nio.file.Files.readAllLines(existing.toPath()));
        }
    }
}
