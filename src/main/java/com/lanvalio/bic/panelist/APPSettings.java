/*
 * Holds the panelist app's settings on top of GenericSettings. Plain fields keep state such as
 * privacy, questionnaire, QR code, shaver and session data. Transient fields cache keys and a
 * service account, read lazily from Android resources. Each setter is synchronized, assigns its
 * field and then calls onPropertyChanged with the field's name and new value; getters read without
 * locking. The lazy getters dereference mContext, so setContext must run before them;
 * APPSettingsManager calls it when it creates its singleton. The BLE part exposes fixed UUIDs and
 * a discovery signal threshold shared by every instance.
 */
package com.lanvalio.bic.panelist;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.lanvalio.appkit.GenericSettings;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeContent;
import com.lanvalio.bic.panelist.cloud.FServiceAccount;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import okhttp3.HttpUrl;

@SuppressWarnings("WeakerAccess")
public class APPSettings extends GenericSettings
{
    /**
     * Set through setContext and used only by the lazy resource getters below. Being transient, it
     * is skipped by default Java and Gson serialization.
     */
    private transient Context mContext = null;

    // ----- Persistent -----------------------------------------------------------------------------------------------

    private boolean         hasPrivacyAccepted         = false;
    private boolean         filledQuestionnaireBefore  = false;

    private QrCodeContent   qrCode                     = null;
    /**
     * Both shaver addresses count as absent when null or empty; see hasShaver and hasShaverBase.
     */
    private String          shaverAddress              = null;
    private String          shaverBaseAddress          = null;

    /**
     * Session times count as unset while zero or negative, so the default 0 reads as no session.
     */
    private long            firstSessionTime           = 0;
    private long            secondSessionTime          = 0;
    /**
     * Null keeps the firmware update servers that the update screens name; otherwise their
     * scheme, host and port are taken from this URL.
     */
    private String          updateServerUrl            = null;

    /**
     * The S3 endpoint the journals go to, addressed path-style (e.g. http://127.0.0.1:9000). Null
     * keeps the bucket's own host.
     */
    private String          awsUrl                     = null;

    // ----------------------------------------------------------------------------------------------------------------
    // ---------- Transient Properties --------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------------

    private transient String   mAwsAccessKey             = null;
    /**
     * Caches filled on first use and then reused for the object's lifetime. Being transient and
     * initialised to null, they are read from resources again in each new instance.
     */
    private transient String   mAwsSecretKey             = null;
    private transient String   mCloudApiKey              = null;
    private transient String   mCloudEncryptionPassword  = null;
    /**
     * Stays null until getFServiceAccount parses the raw resource successfully.
     */
    private transient FServiceAccount mFServiceAccount   = null;

    // ----------------------------------------------------------------------------------------------------------------
    // ---------- Public ----------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public @Nonnull
    String toString() {
        // Produces the simple class name wrapping the parent's text, e.g. APPSettings{...} with
        // super.toString() inside the braces. This class's own fields are not added.
        return MoreObjects
                .toStringHelper(this)
                .addValue(super.toString())
                .toString();
    }

    // ----- Package --------------------------------------------------------------------------------------------------

    public synchronized APPSettings setUpdateServerUrl(String url) {
        // Returns this so calls can be chained. Passing null makes getUpdateUrl return its input
        // untouched.
        updateServerUrl = url;
        onPropertyChanged("updateServerUrl", url);
        return this;
    }

    /**
     * Keeps the path and query of url and swaps only its scheme, host and port for those of
     * updateServerUrl. A null override, or one HttpUrl.parse rejects, returns url unchanged.
     * Example: an https url on host H with path /fw/a.bin and an override of http on host S port
     * 8080 yields http, host S, port 8080, path /fw/a.bin. An override written without a port
     * takes its scheme's default, 80 for http.
     */
    String getUpdateUrl(@Nonnull String url) {
        final HttpUrl server = updateServerUrl == null ? null : HttpUrl.parse(updateServerUrl);
        return server == null ? url : HttpUrl.parse(url).newBuilder().scheme(server.scheme())
                .host(server.host()).port(server.port()).build().toString();
    }

    /**
     * Returns this so APPSettingsManager can chain it onto getSettings().
     */
    synchronized APPSettings setContext(Context context) {
        mContext = context;
        return this;
    }

    /**
     * Reads the string resource once and caches it; later calls return the cached value without
     * touching mContext.
     */
    public String getCloudApiKey()  {
        if (mCloudApiKey == null) {
            mCloudApiKey =  mContext.getString(R.string.api_lanvalio_com_key);
        }
        return mCloudApiKey;
    }

    public String getCloudEncryptionKey()  {
        if (mCloudEncryptionPassword == null) {
            mCloudEncryptionPassword =  mContext.getString(R.string.api_lanvalio_com_encryption_key);
        }
        return mCloudEncryptionPassword;
    }

    /**
     * The AWS keys use the same lazy pattern as the cloud keys, with the same need for mContext to
     * be set first.
     */
    public String getAwsAccessKey()  {
        if (mAwsAccessKey == null) mAwsAccessKey =  mContext.getString(R.string.aws_access_key);
        return mAwsAccessKey;
    }

    public String getAwsSecretKey()  {
        if (mAwsSecretKey == null) mAwsSecretKey =  mContext.getString(R.string.aws_secret_key);
        return mAwsSecretKey;
    }

    /**
     * On first call, parses the raw JSON resource into an FServiceAccount using the parent's Gson
     * and caches the result. Any Throwable while opening or parsing is swallowed, so the cache
     * stays null and null is returned. The next call then tries again.
     */
    public FServiceAccount getFServiceAccount()
    {
        if (mFServiceAccount == null)
        {
            BufferedReader reader = null;
            try
            {
                Resources resources = mContext.getResources();
                InputStream inputStream = resources.openRawResource(R.raw.firebase_admin);
                reader = new BufferedReader(new InputStreamReader(inputStream));

                mFServiceAccount = getGson().fromJson(reader, FServiceAccount.class);

            } catch (Throwable ignored) {}
            finally
            {
                // Closing the BufferedReader also closes the wrapped reader and resource stream.
                // Reader is still null if opening threw, which the check covers; a failure while
                // closing is ignored.
                if (reader != null) try { reader.close(); } catch (Throwable ignored) {}
            }
        }

        return mFServiceAccount;
    }

    // ----- Private --------------------------------------------------------------------------------------------------

    synchronized void setPrivacyAccepted() {
        // Only ever sets the flag to true; nothing in this class clears it.
        hasPrivacyAccepted = true;
        onPropertyChanged("hasPrivacyAccepted", hasPrivacyAccepted);
    }

    boolean hasPrivacyAccepted() {
        return hasPrivacyAccepted;  }

    public synchronized void setFilledQuestionnaireBefore(boolean done)
    {
        // Unlike setPrivacyAccepted, this can also clear the flag when passed false.
        this.filledQuestionnaireBefore = done;

        onPropertyChanged("filledQuestionnaireBefore", filledQuestionnaireBefore);
    }

    boolean hasNotFilledQuestionnaireBefore() {
        return !filledQuestionnaireBefore;  }

    // ----- QrCode ---------------------------------------------------------------------------------------------------

    boolean qrCodeEquals(@Nonnull QrCodeContent newQrCode)
    {
        // Objects.equal is null-safe: with no stored code it returns false for the non-null
        // argument, otherwise QrCodeContent.equals decides.
        return Objects.equal(qrCode,newQrCode);
    }

    synchronized void setQrCode(QrCodeContent newQrCode) {
        qrCode = newQrCode;
        onPropertyChanged("qrCode", qrCode);
    }

    QrCodeContent getQrCode() {
        return qrCode;
    }

    boolean hasNoQrCode() {
        return this.qrCode == null;
    }

    /**
     * Metoda zwraca true gdy wpisany Qr oznacza ze Panelista jest w squad-ie Shavera
     *
     * @return boolean
     */
    public boolean isForUserSquad()
    {
        // The null check short-circuits, so with no QR code the answer is false rather than an
        // exception.
        return qrCode != null && qrCode.isForUserSquad();
    }

    boolean hasQrCode() {
        return this.qrCode != null;
    }

    // ----- Shaver ---------------------------------------------------------------------------------------------------

    synchronized void setShaverBase(String address)
    {
        // Stores the address as given; an empty string is kept but then reported as absent.
        shaverBaseAddress = address;
        onPropertyChanged("shaverBaseAddress",shaverBaseAddress);
    }

    String getShaverBaseAddress() {
        return shaverBaseAddress;
    }

    /**
     * This and hasShaverBase are exact negations, both treating null and empty as absent.
     */
    boolean hasNoShaverBase() {return this.shaverBaseAddress == null || this.shaverBaseAddress.isEmpty();}

    boolean hasShaverBase() {return this.shaverBaseAddress != null && !this.shaverBaseAddress.isEmpty();}

    synchronized void setShaver(String address)
    {
        shaverAddress = address;
        onPropertyChanged("shaverAddress",address);
    }

    String getShaverAddress() {
        return shaverAddress;
    }

    boolean hasNoShaver() {
        return this.shaverAddress == null || this.shaverAddress.isEmpty();
    }

    boolean hasShaver() {
        return this.shaverAddress != null && !this.shaverAddress.isEmpty();
    }

    // ----- Cloud storage ----------------------------------------------------------------------------------------------

    public synchronized void setAwsUrl(String url)
    {
        // Unlike setUpdateServerUrl, this returns nothing, so it cannot be chained.
        awsUrl = url;
        onPropertyChanged("awsUrl", url);
    }

    public String getAwsUrl() {
        return awsUrl;
    }

    // ----- Sessions time --------------------------------------------------------------------------------------------

    synchronized void setFirstSessionTime(long newTime)
    {
        firstSessionTime = newTime;
        onPropertyChanged("firstSessionTime", firstSessionTime);
    }

    synchronized void setSecondSessionTime(long newTime)
    {
        secondSessionTime = newTime;
        onPropertyChanged("secondSessionTime", secondSessionTime);
    }

    public long getFirstSessionTime() {
        return this.firstSessionTime;
    }

    public long getSecondSessionTime() {
        return this.secondSessionTime;
    }

    boolean hasNoFirstSession() {
        // Uses <= rather than ==, so negative times also count as unset: -1 and 0 give true, 1
        // gives false.
        return firstSessionTime  <= 0;
    }

    boolean hasNoSecondSession() {
        return secondSessionTime <= 0;
    }

    // ----- Ble ------------------------------------------------------------------------------------------------------

    private static final transient List<String> mBLEServiceUUIDS = ImmutableList.of("f27a4900-92d6-49bf-8ac0-a661ccfbcb37");

    /**
     * Returns the single shared ImmutableList, so any attempt by a caller to modify it throws
     * UnsupportedOperationException.
     */
    public List<String> getBleServiceUUIDS() {
        return mBLEServiceUUIDS;
    }

    /**
     * RSSI is in dBm, so a reading of -90 is weaker than this threshold and -80 is stronger.
     */
    public int getBleDiscoverRSSI() {
        // Use this method the threshold level for bluetooth device to be discovered.
        return -85;
    }
    
    // Firmware update
    private static final transient UUID mUpdateStatusUUID        = UUID.fromString("87d6f901-4b2d-4c09-85bc-e67b451d67f8");
    /**
     * The UUIDs within each group here differ only in their first field, so keep the shared
     * remainder identical when editing. UUID.fromString runs during static initialization, so a
     * malformed string makes class loading fail.
     */
    private static final transient UUID mUpdateCmdUUID           = UUID.fromString("87d6f902-4b2d-4c09-85bc-e67b451d67f8");
    private static final transient UUID mUpdateServiceUUID       = UUID.fromString("87d6f900-4b2d-4c09-85bc-e67b451d67f8");
    public UUID getBleUpdateStatusUUID() { return mUpdateStatusUUID; } // BleUpdateStatus
    public UUID getBleUpdateCmdUUID() { return mUpdateCmdUUID; } // BleUpdateCmd
    public UUID getBleUpdateServiceUUID() { return mUpdateServiceUUID; } // BleUpdateService

    // Console
    private static final transient UUID mConsoleServiceUUID      = UUID.fromString("22c37500-63f7-458b-983c-11cf27d91a1c");
    private static final transient UUID mConsoleLogUUID          = UUID.fromString("22c37502-63f7-458b-983c-11cf27d91a1c");
    public UUID getBleConsoleLogUUID() { return mConsoleLogUUID; } // BleConsoleLog
    public UUID getBleConsoleServiceUUID() { return mConsoleServiceUUID; } // BleConsoleService

    // Secure
    private static final transient UUID mSecureServiceUUID       = UUID.fromString("011b1500-2212-4dbf-9e2b-6722a4552380");
    private static final transient UUID mSecureAuthUUID          = UUID.fromString("011b1501-2212-4dbf-9e2b-6722a4552380");
    private static final transient UUID mSecureBoundUUID         = UUID.fromString("011b1502-2212-4dbf-9e2b-6722a4552380");
    private static final transient UUID mSecureModeUUID          = UUID.fromString("011b1503-2212-4dbf-9e2b-6722a4552380");
    private static final transient UUID mSecureBatteryUUID       = UUID.fromString("011b1504-2212-4dbf-9e2b-6722a4552380");
    private static final transient UUID mSecureRingUUID          = UUID.fromString("011b1505-2212-4dbf-9e2b-6722a4552380");
    private static final transient UUID mSecureTimeUUID          = UUID.fromString("011b1506-2212-4dbf-9e2b-6722a4552380");
    private static final transient UUID mSecureTLVCmdUUID        = UUID.fromString("011b1509-2212-4dbf-9e2b-6722a4552380");
    private static final transient UUID mSecureTLVStatusUUID     = UUID.fromString("011b1510-2212-4dbf-9e2b-6722a4552380");
    private static final transient UUID mSecureJournalUUID       = UUID.fromString("011b1511-2212-4dbf-9e2b-6722a4552380");
    public UUID getBleSecureAuthUUID() { return mSecureAuthUUID; }  // BleSecureAuth
    public UUID getBleSecureBatteryUUID() { return mSecureBatteryUUID; }  // BleSecureBattery
    public UUID getBleSecureBoundUUID() { return mSecureBoundUUID; } // BleSecureBound
    public UUID getBleSecureJournalUUID() { return mSecureJournalUUID; }  // BleSecureJournal
    public UUID getBleSecureModeUUID() { return mSecureModeUUID; }   // BleSecureMode
    public UUID getBleSecureRingUUID() { return mSecureRingUUID; }  // BleSecureRing
    public UUID getBleSecureServiceUUID() { return mSecureServiceUUID; } // BleSecureService
    public UUID getBleSecureTLVCmdUUID() { return mSecureTLVCmdUUID; }  // BleSecureTLVCmd
    public UUID getBleSecureTLVStatusUUID() { return mSecureTLVStatusUUID; }  // BleSecureTLVStatus
    public UUID getBleSecureTimeUUID() { return mSecureTimeUUID; } // BleSecureTime
}
