package com.lanvalio.bic.panelist.bluetooth;

import com.lanvalio.ble.bic.ShaverBleSettings;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * This class allows to switch between BLE base or Shaver settings according to the currently
 * connected device. This class allows to switch between the two device without declaring two
 * {@code ShaverAgent}. Settings to use can be set by the owner..!
 */
public class BothShaverBaseSettings implements ShaverBleSettings
{
    /**
     * Static, so every instance shares the same two settings sets.
     */
    private static final ShaverBleSettings mShaverSettings = ShaverFactory.getShaverSettings();
    private static final ShaverBleSettings mBaseSettings = ShaverFactory.getBaseSettings();

    /**
     * A new instance starts on the shaver settings.
     */
    private boolean haveShaverSettings = true;

    /**
     * Switch between the shaver or base services.
     *
     * @param haveShaverSettings {@code true} switches to Shaver services, otherwise switches to Base services.
     * @return this instance.
     */
    public synchronized BothShaverBaseSettings setHaveShaverSettings(final boolean haveShaverSettings)
    {
        // Affects every later getter call and returns this for chaining.
        this.haveShaverSettings = haveShaverSettings;
        return this;
    }

    /**
     * Check whether this instance is configured for the shaver.
     *
     * @return {@code true} if shaver settings are set.
     */
    public boolean haveShaverSettings()
    {
        return haveShaverSettings;
    }

    @Override
    @Nonnull
    public List<String> getDiscoverServices()
    {
        // Each getter picks the set at call time. Switching between two calls can return values
        // from different devices, so switch before reading a group of values.
        return (haveShaverSettings ? mShaverSettings : mBaseSettings).getDiscoverServices();
    }

    @Override
    @Nonnull
    public UUID getUpdateService()
    {
        return (haveShaverSettings ? mShaverSettings : mBaseSettings).getUpdateService();
    }

    @Override
    @Nonnull
    public UUID getUpdateCmdCharacteristic()
    {
        return (haveShaverSettings ? mShaverSettings : mBaseSettings).getUpdateCmdCharacteristic();
    }

    @Override
    @Nonnull
    public UUID getUpdateStatusCharacteristic()
    {
        return (haveShaverSettings ? mShaverSettings : mBaseSettings).getUpdateStatusCharacteristic();
    }

    @Override
    public int getDiscoverRssi()
    {
        return (haveShaverSettings ? mShaverSettings : mBaseSettings).getDiscoverRssi();
    }

    @Override
    @Nonnull
    public UUID getCmdService()
    {
        return (haveShaverSettings ? mShaverSettings : mBaseSettings).getCmdService();
    }

    @Override
    @Nonnull
    public UUID getCmdCharacteristic()
    {
        return (haveShaverSettings ? mShaverSettings : mBaseSettings).getCmdCharacteristic();
    }

    @Override
    @Nonnull
    public UUID getCmdStatusCharacteristic()
    {
        return (haveShaverSettings ? mShaverSettings : mBaseSettings).getCmdStatusCharacteristic();
    }

    @Override
    @Nonnull
    public UUID getStateCharacteristic()
    {
        return (haveShaverSettings ? mShaverSettings : mBaseSettings).getStateCharacteristic();
    }

    @Override
    @Nonnull
    public UUID getStreamCharacteristic()
    {
        return (haveShaverSettings ? mShaverSettings : mBaseSettings).getStreamCharacteristic();
    }

    @Override
    public boolean isShaver()
    {
        // Reports the current switch rather than asking the selected settings.
        return haveShaverSettings;
    }
}
