package com.lanvalio.bic.panelist.bluetooth;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Ordering;
import com.google.common.io.ByteSink;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;
import com.lanvalio.appkit.GenericSettingsManager;
import com.lanvalio.appkit.core.Log;

import java.io.File;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Generic data sink bound to a readout session.
 */
public abstract class JournalDataSink
{
    /**
     * Logging tag.
     */
    private static final String DTAG = "JournalDataSink";
    /**
     * Reference on log file.
     */
    private File mFile = null;
    /**
     * Data consumer instance.
     */
    private final DataConsumer mConsumer;

    /**
     * Build a data consumer instance.
     */
    public JournalDataSink()
    {
        // Create the background thread and start it.
        final HandlerThread thread = new HandlerThread(DTAG + " - Thread");
        // Each sink starts its own thread, which runs until onDestroy quits its looper.
        thread.start();
        mConsumer = new DataConsumer(thread.getLooper());
    }

    /**
     * Prepare the sink for a new download (i.e. create byte sink to log file...).
     *
     * @return {@code true} if the sink was successfully initialized.
     */
    public synchronized boolean start()
    {
        // Read the dump state once for the whole filtering.
        final boolean hasDumpEnabled = mConsumer.hasDumpEnabled();

        // Find list of log file to remove.
        final File logDirFile = new File(GenericSettingsManager.LOGDIR);
        // Walks the whole log directory tree, including subdirectories. It collects earlier
        // journal files and, when dumping is enabled, any file whose name contains "jlog". The
        // sorted set removes duplicates and orders deletions by path.
        final Iterator<File> fileToDelete = FluentIterable.from(Files.fileTraverser().depthFirstPostOrder(logDirFile))
                .filter(new Predicate<File>()
                {
                    @Override
                    public boolean apply(@Nullable final File file)
                    {
                        // Directories, and null entries, are never deleted.
                        if (file == null || !file.isFile())
                        {
                            return false;
                        }

                        // Filter out old journal sessions but also logs...
                        final String fileName = file.getName();
                        boolean status = isJournalFileName(fileName);
                        // && binds tighter than ||, so "jlog" files are selected only when dumping
                        // is enabled.
                        status = status || hasDumpEnabled && fileName.contains("jlog");
                        return status;
                    }
                }).toSortedSet(Ordering.<File>natural()).iterator();

        // Remove the files.
        while (fileToDelete.hasNext())
        {
            final File file = fileToDelete.next();
            // The delete result is ignored; a file that cannot be removed simply stays.
            file.delete();
        }

        // Retrieve the filename with the given time and build the file to write in
        final String logFileName = getJournalFileName();
        // The new journal always lives directly under LOGDIR, whatever the depth of the deleted
        // files.
        final String logFileFullPath = String.format("%s/%s", GenericSettingsManager.LOGDIR, logFileName);

        // Set before the sink is created, so getFile returns the new path even when start fails.
        mFile = new File(logFileFullPath);

        // Create the byte sink to the selected file.
        final ByteSink sink;
        try
        {
            // A ByteSink opens and closes the file on each write, so every packet is one append to
            // the file.
            sink = Files.asByteSink(mFile, FileWriteMode.APPEND);
        }
        catch (final Throwable t)
        {
            // On failure the consumer keeps its previous sink and stats.
            return false;
        }

        // Propagate the new sink and reset stats.
        mConsumer.setSink(sink);
        // Packets queued before this call but not yet handled are written to the new sink.
        mConsumer.clearStats();

        return true;
    }

    /**
     * Ensure the data sink is stopped (i.e. release thread and its looper...).
     * <br/>
     * <b>Thread context</b>: synchronized background.
     */
    public synchronized void onDestroy()
    {
        // Quitting discards messages still queued. Later update calls are no longer handled.
        mConsumer.getLooper().quit();
    }

    /**
     * Set the data sink to also dump the incoming data into the log..!
     * <br/>
     * <b>Thread context</b>: synchronized foreground.
     *
     * @param dataDump {@code true} to enable data dumping.
     * @return this instance.
     */
    public synchronized JournalDataSink enableDataDump(final boolean dataDump)
    {
        mConsumer.enableDump(dataDump);
        return this;
    }

    /**
     * Set the number of columns in dump output.
     * <br/>
     * <b>Thread context</b>: synchronized foreground.
     *
     * @param columns number of columns when dumping data.
     * @return this instance.
     */
    public synchronized JournalDataSink setDataDumpColumns(final int columns)
    {
        mConsumer.setDataDumpColumns(columns);
        return this;
    }

    /**
     * Do net log data stats, this can be used for long term usage of the consumer to follow
     * its progress and usage.
     * <br/>
     * <b>Thread context</b>: synchronized foreground.
     */
    public synchronized void logDataStats()
    {
        // Logs the packet and byte counts since the last start.
        Log.i(DTAG, "Data stats: " + mConsumer);
    }

    /**
     * Access the number of packet written by the sink..!
     * <br/>
     * <b>Thread context</b>: background.
     *
     * @return number of packets written since the stats were last cleared.
     */
    public long getPacketsCount()
    {
        // Counts packets written since the last start; failed writes are not counted.
        return mConsumer.getPacketsCount();
    }

    /**
     * Access the name of the journal file.
     *
     * @return the journal file name.
     */
    @Nonnull
    public abstract String getJournalFileName();

    /**
     * Test if a file is a journal file name.
     *
     * @param file to test.
     * @return {@code true} is is a journal file name.
     */
    public abstract boolean isJournalFileName(String file);

    /**
     * Send the data buffer to the consumer to be stored into the file by a background thread.
     *
     * @param data data set stored.
     * @return {@code true}.
     */
    public synchronized boolean update(final byte[] data)
    {
        // Propagate the data to the sink thread.
        final Message message = mConsumer.obtainMessage(0, data);
        // Only the array reference travels in the message, so the caller must not change it after
        // this call.
        mConsumer.sendMessage(message);

        // Always true; write errors surface only in the consumer thread's log.
        return true;
    }

    /**
     * Access to the file associated to this sink.
     *
     * @return file associated, {@code null} if not available.
     */
    public File getFile()
    {
        return mFile;
    }

    /**
     * Consumer class that consumes the data written into the byte sink on a different thread.
     */
    private static class DataConsumer extends Handler
    {
        /**
         * Logging tag.
         */
        private static final String DTAG = "JournalDataConsumer";
        /**
         * Data are also dumped into the log.
         */
        private boolean hasDumpEnabled = false;
        /**
         * Number of columns in dump output.
         */
        private int mDataDumpColumns = 16;
        /**
         * Counter of data consumed.
         */
        private long mPacketsCount = 0;
        /**
         * Bytes consumed. When dumping, this also serves as the running hex offset.
         */
        private long mDataCount = 0;
        /**
         * Byte output (i.e. current journal file).
         */
        private ByteSink mOutput = null;
        /**
         * String builder used when dumping data.
         */
        private final StringBuilder mDataStringBuilder = new StringBuilder();

        /**
         * Create the consumer handler from the given looper (background).
         *
         * @param looper the thread looper.
         */
        DataConsumer(final Looper looper)
        {
            super(looper);
        }

        /**
         * Set the byte sink used by the consumer.
         *
         * @param sink byte sink.
         */
        synchronized void setSink(final ByteSink sink)
        {
            mOutput = sink;
        }

        /**
         * Set the number of columns in dump output, at least 8.
         *
         * @param columns number of columns
         */
        synchronized void setDataDumpColumns(final int columns)
        {
            // Values below 8 are raised to 8; for example, 4 gives 8 columns.
            mDataDumpColumns = Math.max(8, columns);
        }

        /**
         * Set the flag to also dump incoming data into the log..!
         *
         * @param hasDumpEnabled {@code true} if data should be dumped.
         */
        synchronized void enableDump(final boolean hasDumpEnabled)
        {
            this.hasDumpEnabled = hasDumpEnabled;
        }

        /**
         * Ensure that stats are cleared for a new session.
         */
        synchronized void clearStats()
        {
            mDataCount = 0;
            mPacketsCount = 0;
        }

        @Override
        public synchronized void handleMessage(final Message msg)
        {
            // Write the data and optionally dump them.
            byte[] data = (byte[]) msg.obj;

            try
            {
                // Before the first successful start there is no sink; the failure is caught below,
                // and the packet is dropped and not counted.
                mOutput.write(data);

                if (hasDumpEnabled)
                {
                    hexDump(data);
                }
                else
                {
                    // When dumping, hexDump advances the count itself, so bytes are never added
                    // twice.
                    mDataCount += data.length;
                }

                // Counted only after a successful write.
                mPacketsCount++;
            }
            catch (Throwable t)
            {
                // Log issue without preventing further data updates.
                Log.e(DTAG, "Exception while reading", t);
            }
        }

        @Override
        @Nonnull
        public String toString()
        {
            // The data field is a byte count, not a packet count.
            return MoreObjects.toStringHelper("SessionRecordData").add("packets", mPacketsCount)
                    .add("data", mDataCount).toString();
        }

        /**
         * Dump the byte array using the base offsets and columns.
         *
         * @param data the data dumped.
         */
        private void hexDump(final byte[] data)
        {
            for (final byte b : data)
            {
                // Display the offset and data according to offset and columns configuration.
                if ((mDataCount % mDataDumpColumns) == 0)
                {
                    // A row starts with a 6-digit hex offset. For example, with 16 columns, the
                    // byte at count 32 starts a row as "000020 xx".
                    mDataStringBuilder.append(String.format("%06x %02x", mDataCount, b));
                }
                else
                {
                    mDataStringBuilder.append(String.format(" %02x", b));
                }
                mDataCount++;
                // A partial row stays in the builder across packets; it is logged only once later
                // bytes complete it.
                if ((mDataCount % mDataDumpColumns) == 0)
                {
                    // Display the overall row of data formatted and reset the builder.
                    Log.i(DTAG, mDataStringBuilder.toString());
                    // Reuses the same builder for the next row.
                    mDataStringBuilder.setLength(0);
                }
            }
        }

        /**
         * Gets consumed packets counter.
         *
         * @return consumed packet counter.
         */
        long getPacketsCount()
        {
            return mPacketsCount;
        }

        /**
         * Gets the hexadecimal dump flag..!
         *
         * @return {@code true} if data dumping is enabled.
         */
        boolean hasDumpEnabled()
        {
            return hasDumpEnabled;
        }
    }
}
