package com.jalvenor.authenticator.models;

import java.util.Date;

/**
 * One stored account: its UID, the label given when it was added, when it was added, whether it
 * is the selected one, and the last OTP computed for it with the date value it was computed for.
 * AccountsDataHandler stores arrays of these as JSON with Gson.
 */
public class JalvenorAccount {

    private String uid;
    private String label;
    private Date created;
    private boolean selected;
    private String cachedOtp;
    private String cachedDate;

    public JalvenorAccount(String uid, String label, Date created, boolean selected) {
        this.uid = uid;
        this.label = label;
        this.created = created;
        this.selected = selected;
    }

    public String getUid() {
        return uid;
    }

    public String getLabel() {
        return label;
    }

    public Date getCreated() {
        return created;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCachedOtp() {
        return cachedOtp;
    }

    public void setCachedOtp(String cachedOtp) {
        this.cachedOtp = cachedOtp;
    }

    public String getCachedDate() {
        return cachedDate;
    }

    public void setCachedDate(String cachedDate) {
        this.cachedDate = cachedDate;
    }
}
