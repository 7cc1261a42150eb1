/*
 * Reads NMEA AIS text from one file or from the entries of a zip archive and parses it with an
 * NMEAParser built from the caller's Constraints. It then either hands the resulting AISRecords on
 * in ShipList batches (read) or writes the accepted raw lines to a zipped output (extract). The
 * constructor chooses the VirtualDir, and both methods branch on whether that directory is
 * compressed. In the archive case getValidFiles picks the entries to read, and read parses them on
 * ReadThread workers that share one ShipList per batch. In the plain-file case all parsing happens
 * on the calling thread.
 */
package array.rstb.ocean.ais.io;

import array.rstb.ocean.ais.datamodel.AISRecord;
import array.rstb.ocean.ais.datamodel.ShipList;

import au.gov.amsa.ais.AisMessage;
import au.gov.amsa.ais.rx.Streams;

import com.bc.ceres.core.ProgressMonitor;
import com.bc.ceres.core.SubProgressMonitor;
import com.bc.ceres.core.VirtualDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.esa.snap.core.util.SystemUtils;
import org.esa.snap.core.util.io.FileUtils;
import org.esa.snap.engine_utilities.gpf.ThreadManager;
import org.esa.snap.engine_utilities.util.ZipUtils;

import rx.Observable;

public class NMEAAISReader implements AISReader {

    private final File inputFile;
    /**
     * For a zip this is the archive itself; otherwise it is the input file's parent folder, which
     * the uncompressed branches do not read.
     */
    private final VirtualDir dir;
    private final NMEAAISReaderPlugIn plugIn;

    /**
     * Batch limit for read: once a batch's ShipList holds this many positions, the batch is closed
     * and delivered. It is only checked after a whole entry has been queued, so a batch can go
     * past it.
     */
    private static final int MAX_POSITIONS = 10000000;

    public NMEAAISReader(NMEAAISReaderPlugIn plugin, File file) {
        this.plugIn = plugin;
        this.inputFile = file;
        if (ZipUtils.isZip(file)) {
            this.dir = VirtualDir.create(file);
        } else {
            this.dir = VirtualDir.create(file.getParentFile());
    }
    }

    @Override
    public void read(final Constraints constraints, final ProgressMonitor pm) throws IOException {

        final NMEAParser nmeaParser = new NMEAParser(constraints);

        // Archive input: entries are read one at a time and grouped into batches, each with its
        // own ShipList and ThreadManager.
        if (dir.isCompressed()) {

            final List<String> files = getValidFiles(dir.listAllFiles());
            final Iterator<String> itr = files.iterator();

            // Each entry gets 30 progress units: 20 while it is read and parsed, and 10 for the
            // notification of the batch that holds it.
            pm.beginTask("Reading AIS data", files.size() * 30);
            try {
                while (itr.hasNext()) {
                    Thread worker;
                    final ThreadManager threadManager = new ThreadManager();
                    final ShipList shipList = new ShipList();
                    // The outer loop has already checked hasNext, and the break test below checks
                    // it again before each pass, so itr.next() is never called on an exhausted
                    // iterator.
                    while (true) {
                        try (final BufferedReader br = new BufferedReader(new InputStreamReader(dir.getInputStream(itr.next())))) {

                            // create a buffer for the lines to work on
                            pm.worked(5);
                            final List<String> lineList = new ArrayList<>();
                            String str;
                            while ((str = br.readLine()) != null) {
                                lineList.add(str);
                            }
                            pm.worked(5);
                            // Below the threshold the whole entry is parsed by a single worker.
                            if (lineList.size() < 10000000) {
                                worker = new ReadThread(nmeaParser, shipList, lineList, SubProgressMonitor.create(pm, 10));
                                threadManager.add(worker);
                            } else {

                                // partition the work
                                final int partitionSize = Math.max(1, lineList.size() / threadManager.getNumConsecutiveThreads());
                                final List<List<String>> partitions = new ArrayList<>();
                                for (int i = 0; i < lineList.size(); i += partitionSize) {
                                    partitions.add(lineList.subList(i, Math.min(i + partitionSize, lineList.size())));
                                }
                                final ProgressMonitor pm2 = SubProgressMonitor.create(pm, 10);
                                pm2.beginTask("Parsing AIS", partitions.size());
                                for (final List<String> partition : partitions) {
                                    worker = new ReadThread(nmeaParser, shipList, partition, SubProgressMonitor.create(pm2, 1));
                                    threadManager.add(worker);
                                }
                                pm2.done();
                            }

                        } catch (Exception e) {
                            // A failing entry is logged and skipped, and the batch goes on with
                            // the next entry.
                            SystemUtils.LOG.severe("Unable to read ais file " + e.getMessage());
                        }
                        // The batch closes when there are no more entries or the shared ShipList
                        // has reached MAX_POSITIONS. Parsing may still be running when this is
                        // tested.
                        if (!itr.hasNext() || shipList.getTotalPositions() >= MAX_POSITIONS) {
                            break;
                        }
                    }
                    // finish waits for the batch's workers, so the ShipList is complete before it
                    // is passed on. An interruption here surfaces as an IOException.
                    threadManager.finish();
                    notifyShipDataRead(shipList, SubProgressMonitor.create(pm, 10));
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            } finally {
                pm.done();
            }

        } else {
            // Plain file: the whole file is buffered, then parsed on this thread. Progress is
            // split 10/20/70 between reading, parsing and notification.
            try (final BufferedReader br = new BufferedReader(new FileReader(inputFile))) {

                pm.beginTask("Importing AIS data", 100);

                final List<String> lineList = new ArrayList<>();
                String str;
                while ((str = br.readLine()) != null) {
                    lineList.add(str);
                }
                pm.worked(10);

                final ProgressMonitor pm2 = SubProgressMonitor.create(pm, 20);
                pm2.beginTask("Parsing AIS", lineList.size());
                final ShipList shipList = new ShipList();
                final List<String> fragmentList = new ArrayList<>();
                AISRecord record;
                int i, numFragments;
                for (final Iterator<String> itr = lineList.iterator(); itr.hasNext(); ) {
                    final String line = itr.next();
                    pm2.worked(1);
                    numFragments = NMEAParser.numFragments(line);
                    // A multi-fragment message takes that many consecutive lines. For example, a
                    // count of 2 sends this line and the next one to parse as one array.
                    if (numFragments > 1) {
                        fragmentList.clear();
                        fragmentList.add(line);
                        for (i = 1; i < numFragments; i++) {
                            if (itr.hasNext()) {
                                fragmentList.add(itr.next());
                                pm2.worked(1);
                            }
                        }
                        // When the file ends before every fragment has arrived, the partial
                        // message is dropped.
                        if (fragmentList.size() == numFragments) {
                            record = nmeaParser.parse(fragmentList.toArray(new String[fragmentList.size()]));
                        } else {
                            record = null;
                        }
                    } else {
                        record = nmeaParser.parse(line);
                    }
                    if (record != null) {
                        shipList.add(record);
                    }
                }
                pm2.done();
                notifyShipDataRead(shipList, SubProgressMonitor.create(pm, 70));

            } catch (RuntimeException e) {
                SystemUtils.LOG.severe("Unable to read AIS " + e.getMessage());
            } finally {
                pm.done();
            }

        }
    }

    /**
     * Worker that parses one slice of lines and adds the records to a ShipList it shares with the
     * other workers of the same batch.
     */
    private static class ReadThread extends Thread {

        private final NMEAParser nmeaParser;
        private final ShipList shipList;
        private final List<String> lineList;
        private final ProgressMonitor pm;

        public ReadThread(final NMEAParser nmeaParser, final ShipList shipList, final List<String> lineList, final ProgressMonitor pm) {
            this.nmeaParser = nmeaParser;
            this.shipList = shipList;
            this.lineList = lineList;
            this.pm = pm;
        }

        @Override
        public void run() {
            try {
                // One progress unit per line, fragments included, so the monitor adds up to the
                // slice size.
                pm.beginTask("Parsing AIS", lineList.size());
                final List<String> fragmentList = new ArrayList<>();
                AISRecord record;
                String line;
                int i, numFragments;
                for (final Iterator<String> itr = lineList.iterator(); itr.hasNext(); ) {
                    line = itr.next();
                    pm.worked(1);
                    numFragments = NMEAParser.numFragments(line);
                    if (numFragments > 1) {
                        fragmentList.clear();
                        fragmentList.add(line);
                        for (i = 1; i < numFragments; i++) {
                            if (itr.hasNext()) {
                                fragmentList.add(itr.next());
                                pm.worked(1);
                            }
                        }
                        if (fragmentList.size() == numFragments) {
                            record = nmeaParser.parse(fragmentList.toArray(new String[fragmentList.size()]));
                        } else {
                            record = null;
                        }
                    } else {
                        record = nmeaParser.parse(line);
                    }
                    if (record != null) {
                        // Several workers add to the same ShipList, so each add is made while
                        // holding its lock.
                        synchronized (shipList) {
                            shipList.add(record);
                        }
                    }
                }
            } catch (Exception e) {
                // Errors end this worker only: they are logged, and the other workers and the
                // batch carry on.
                SystemUtils.LOG.severe("Unable to read AIS " + e.getMessage());
            } finally {
                pm.done();
            }
        }
    }

    @Override
    public void extract(final Constraints constraints, File outputFile, final ProgressMonitor pm) throws
            IOException {

        // A ".zip" target is first written as ".nm4" next to it, and the zip is made at the end.
        // An existing ".nm4" is never overwritten.
        if (outputFile.getName().endsWith(".zip")) {
            outputFile = FileUtils.exchangeExtension(outputFile, ".nm4");
            if (outputFile.exists()) {
                throw new IOException("Unable to overwrite " + outputFile.getAbsolutePath());
            }
        }

        final NMEAParser nmeaParser = new NMEAParser(constraints);

        int numMessages = 0;
        // Archive input: one progress unit per valid entry, and every accepted line from every
        // entry goes into the same output.
        if (dir.isCompressed()) {

            final List<String> files = getValidFiles(dir.listAllFiles());
            final Iterator<String> itr = files.iterator();

            pm.beginTask("Reading AIS data", files.size());

            int i=1;
            final FileOutputStream out = new FileOutputStream(outputFile);
            try (final PrintStream p = new PrintStream(out)) {
                while (itr.hasNext()) {
                    final List<Streams.TimestampedAndLine<AisMessage>> lineList = new ArrayList<>();
                    try {
                        // Streams turns the entry into timestamped AisMessage lines. If the entry
                        // cannot be read, it is logged and skipped, and whatever lines were
                        // collected before the failure are still filtered below.
                        try (final InputStream in = dir.getInputStream(itr.next())) {
                            Streams.nmeaFrom(in).compose(Streams::extract).forEach(lineList::add);
                        }
                    } catch (IOException ex) {
                        SystemUtils.LOG.severe("Unable to read ais file " + ex.getMessage());
                    }
                    pm.worked(1);

                    for (Streams.TimestampedAndLine<AisMessage> line : lineList) {
                        // Only lines that the constraint-aware parser accepts are copied,
                        // unchanged, and counted.
                        AISRecord record = nmeaParser.parse(line);
                        if (record != null) {
                            p.println(line.getLine());
                            numMessages++;
                        }
                    }
                }
                p.flush();
            } catch (Exception e) {
                SystemUtils.LOG.severe(e.getMessage());
                throw new IOException(e);
            } finally {
                pm.done();
            }

        } else {
            try {
                final List<Streams.TimestampedAndLine<AisMessage>> lineList = new ArrayList<>();

                pm.beginTask("Extracting AIS data", 100);
                // Uncompressed input is collected in full before any filtering starts.
                Streams.nmeaFrom(inputFile).compose(Streams::extract)
                        .forEach(lineList::add);
                pm.worked(10);

                try (final PrintStream p = new PrintStream(new FileOutputStream(outputFile))) {

                    final ProgressMonitor pm2 = SubProgressMonitor.create(pm, 80);
                    pm2.beginTask("Reading AIS data", lineList.size());

                    for (Streams.TimestampedAndLine<AisMessage> line : lineList) {
                        AISRecord record = nmeaParser.parse(line);
                        if (record != null) {
                            p.println(line.getLine());
                            numMessages++;
                        }
                        pm2.worked(1);
                    }
                    pm2.done();
                    p.flush();
                }
            } finally {
                pm.done();
            }
        }

        // The plain output is zipped under the same base name with ".zip", for example out.nm4
        // becomes out.zip. The plain file is then deleted, and listeners get the message count and
        // the zip.
        if (outputFile.exists()) {
            final File zipFile = FileUtils.exchangeExtension(outputFile, ".zip");
            ZipUtils.zipFile(outputFile, zipFile);
            outputFile.delete();
            notifyDataExtracted(numMessages, zipFile);
        }
    }

    /**
     * Tries the plug-in's extensions in order and returns only the entries that match the first
     * extension with any match. For example, an archive holding a.log and b.nm4 yields just b.nm4,
     * and no match at all yields an empty list.
     */
    private List<String> getValidFiles(final String[] files) {

        final List<String> validList = new ArrayList<>();
        for (final String ext : plugIn.getExtensions()) {
            for (final String file : files) {
                if (file.endsWith(ext)) {
                    validList.add(file);
                }
            }
            if (!validList.isEmpty()) {
                break;
            }
        }
        return validList;
    }
}
