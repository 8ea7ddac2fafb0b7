/*
 * Gson-mapped wrapper whose "email" JSON field is read into a nested DecathlonUserInfo object
 * rather than a plain string.
 */
package com.elvomex.runnincity.Model.POJO.Decathlon;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DecathlonUserEmail {

    @SerializedName("email")
    @Expose
    private DecathlonUserInfo email;

    public DecathlonUserInfo getEmail() {
        return email;
    }

    public void setEmail(DecathlonUserInfo email) {
        this.email = email;
    }

}
