package com.elvomex.runnincity.Interfaces;

import com.elvomex.runnincity.Model.POJO.Decathlon.DecathlonUserEmail;

/**
 * Decathlon contact data (e-mail) of the signed-in user, or the failure.
 */
public interface OnDecathlonEmailFetched {
    void onSuccess(DecathlonUserEmail email);

    void onFailure(Exception e);
}
