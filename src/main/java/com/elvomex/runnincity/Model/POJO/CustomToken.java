/*
 * Gson-mapped holder for a single string read from the "custom_token" JSON field, exposed through
 * a plain getter and setter.
 */
package com.elvomex.runnincity.Model.POJO;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CustomToken {

    @SerializedName("custom_token")
    @Expose
    private String customToken;

    public String getCustomToken() {
        return customToken;
    }

    public void setCustomToken(String customToken) {
        this.customToken = customToken;
    }
}
