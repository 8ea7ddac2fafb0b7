/*
 * Parsed from the inner email object, not the whole contacts reply. An absent value or verified
 * key leaves that field null, so getVerified needs a null check before unboxing.
 */
package com.elvomex.runnincity.Model.POJO.Decathlon;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "email" object of the Decathlon contacts (GET sports_user/contacts):
 * {"email":{"value":"a@b.c","verified":true}}.
 */
public class DecathlonUserInfo {

    @SerializedName("value")
    @Expose
    private String value;

    @SerializedName("verified")
    @Expose
    private Boolean verified;

    public String getValue() {
        return value;
    }

    public Boolean getVerified() {
        return verified;
    }
}
