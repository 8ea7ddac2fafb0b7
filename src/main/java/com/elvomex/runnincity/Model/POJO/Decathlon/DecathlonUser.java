/*
 * A read-only result of parsing the identity reply: Gson sets the three fields from their
 * snake_case keys, and callers read them through getters. Any key absent from the reply leaves its
 * field null.
 */
package com.elvomex.runnincity.Model.POJO.Decathlon;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the Decathlon identity (GET sports_user/identity):
 * {"id":"...","first_name":"...","last_name":"..."}.
 */
public class DecathlonUser {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("first_name")
    @Expose
    private String firstName;

    @SerializedName("last_name")
    @Expose
    private String lastName;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
