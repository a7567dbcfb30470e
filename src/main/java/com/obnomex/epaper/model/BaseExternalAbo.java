package com.obnomex.epaper.model;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.model.ExternalAbo;

/**
 * Base of the app's SSO subscriptions. One made by a manual login is tracked once its first check succeeds.
 */
public abstract class BaseExternalAbo extends ExternalAbo {
    /** true from a manual login until its first successful check */
    protected boolean mTrackNewManualLoginEvent;

    /** an abo to be restored from its file */
    public BaseExternalAbo() {
    }

    /** a manual login (the subclass keeps the credentials) */
    public BaseExternalAbo(String login, String secret) {
        mTrackNewManualLoginEvent = true;
    }

    public abstract String getAccessToken();

    /** the service granted only the removal of the other sessions (session limit): resetSessions may free one */
    public abstract boolean canResetSessions();

    @Override
    public EXT_ABO_STATUS check() {
        EXT_ABO_STATUS status = super.check();
        if (status == EXT_ABO_STATUS.VALID && mTrackNewManualLoginEvent) {
            mTrackNewManualLoginEvent = false;
            BaseApp.get().getGA().trackEvent("Login", "manual", getClass().getSimpleName(), null);
        }
        return status;
    }
}
