/*
 * Configures this flavour on top of BaseApp, with each override answering one question the shared
 * code asks: which subscription class to build, which server pages hold the terms, imprint and
 * privacy text, which notification channels pushes use, and whether auto-download is on. The
 * server pages are all built from Settings.get().getServerUrl(), so they follow that setting.
 * onCreate runs BaseApp's setup first and only then installs the rating manager.
 */
package com.obnomex.epaper;

import com.obnomex.epaper.model.BaseExternalAbo;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.epaper.model.ErasmoExternalAbo;
import com.obnomex.epaper.model.PopupRatingManager;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.uilib.P4PPopupRatingManager;

/**
 * The Application of the flavour DH ("Die Harke"): BaseApp's defaults, subscriber login with Erasmo, and the
 * auto-download of new issues. Its servers are the content server's addresses (the setting Settings.getServerUrl()).
 */
public class DHApp extends BaseApp {

    @Override
    public void onCreate() {
        super.onCreate();
        // Installs the rating manager after BaseApp's own setup has run.
        P4PPopupRatingManager.set(PopupRatingManager.INSTANCE); // the rating prompt counts the time the app's screens are in front
    }

    /**
     * The three cmp values below are zero or empty; of the cmp settings, only cmpPropertyName
     * returns a real value, the application id.
     */
    @Override
    public int cmpAccountId() {
        return 0;
    }

    @Override
    public String cmpPMId() {
        return "";
    }

    @Override
    public int cmpPropertyId() {
        return 0;
    }

    @Override
    public String cmpPropertyName() {
        return BuildConfig.APPLICATION_ID;
    }

    @Override
    public BaseExternalAbo createExternalAbo(String externalAboId, String token) {
        return new ErasmoExternalAbo(externalAboId, token);
    }

    /**
     * Returns what ExternalAbo.restore gives for a fresh ErasmoExternalAbo, the same class that
     * createExternalAbo builds for a new login.
     */
    @Override
    public BaseExternalAbo createExternalAboFromCache() {
        return ExternalAbo.restore(new ErasmoExternalAbo());
    }

    @Override
    protected BaseRegionModel createRegionModel() {
        return new BaseRegionModel();
    }

    @Override
    public String getAGBUrl() {
        return Settings.get().getServerUrl() + "agb.html";
    }

    @Override
    public String getAppPreffix() {
        return BuildConfig.FLAVOR;
    }

    @Override
    public String getExtAboBaseUrl() {
        // A value stored under extAboBaseUrl in the app's preferences wins; without one, the base
        // is the content server URL plus erasmo/. The password-reminder URL below is derived from
        // whichever base is chosen.
        return getPreferences().getString("extAboBaseUrl", Settings.get().getServerUrl() + "erasmo/");
    }

    @Override
    public String getExtAboClientId() {
        return "dh-epaper-android";
    }

    @Override
    public String getExtAboPasswordRemindUrl() {
        return getExtAboBaseUrl() + "password";
    }

    @Override
    public String getExtAboSecret() {
        return Settings.calculateMD5(BuildConfig.APPLICATION_ID);
    }

    @Override
    public String getGoogleAdServerId() {
        return null;
    }

    @Override
    public String getIVWOfferIdentifier() {
        return "harke";
    }

    @Override
    public String getImpressumUrl() {
        return Settings.get().getServerUrl() + "impressum.html";
    }

    @Override
    public String getPrivacyUrl() {
        return Settings.get().getServerUrl() + "datenschutz.html";
    }

    @Override
    public String getPushAutoDownloadChannel() {
        return "dh_autodownload";
    }

    @Override
    public String getPushNewsChannel() {
        return "dh_news";
    }

    @Override
    public String getPushPdfChannel() {
        return "dh_pdf";
    }

    @Override
    public boolean usesGoogleAdsInPdfReader() {
        return false;
    }

    @Override
    public boolean supportsAutoDownload() {
        return true;
    }
}
