/*
 * Names and starts the journal file used by JournalDataSink. The name is built from the recording
 * start time and both device addresses, with colons removed and letters lowercased.
 * isJournalFileName treats any file whose name contains both addresses as a journal for this pair.
 */
package com.lanvalio.bic.panelist.bluetooth;

import javax.annotation.Nonnull;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ShaverDataSink extends JournalDataSink {
  private static final DateTimeFormatter JOURNAL_DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMdd_HHmmss");
  private static final String JOURNAL_FILE_NAME_FMT = "%s_smartshaverdemo_%s-%s_none-none_none.raw";

  private String mShaverAddress = null;
  private String mBaseAddress = null;
  private String mFileName = null;

  ShaverDataSink() {
      super();
  }

  /**
   * Must run before isJournalFileName or getJournalFileName, which rely on the fields set here;
   * the name has the form "<yyyyMMdd_HHmmss>_smartshaverdemo_<shaver>-<base>_none-none_none.raw".
   */
  public boolean start(String shaverAddress, String baseAddress, long startTime) {
      mShaverAddress = shaverAddress.replace(":", "").toLowerCase();
      mBaseAddress = baseAddress.replace(":", "").toLowerCase();
      mFileName = formatJournalFileName(mShaverAddress, mBaseAddress, startTime);
      return super.start();
  }

  @Override
  public boolean isJournalFileName(String fileName) {
    // Matches by address only, so journals of any recording time from the same shaver and base
    // pair are accepted.
    return null != fileName && !fileName.isEmpty() && fileName.contains(mBaseAddress) && fileName.contains(mShaverAddress);
  }

  private String formatJournalFileName(String shaver, String base, long time) {
    String shaverAddress = shaver.replace(":", "").toLowerCase();
    String baseAddress = base.replace(":", "").toLowerCase();
    return String.format(
                    JOURNAL_FILE_NAME_FMT,
                    JOURNAL_DATE_FORMAT.print(time),
                    shaverAddress,
                    baseAddress);
  }

  @Nonnull
  @Override
  public String getJournalFileName() {
    return mFileName;
  }
}
