package com.elvomex.runnincity.Interfaces;

import com.elvomex.runnincity.Model.POJO.Decathlon.DecathlonUser;

/**
 * Decathlon profile of the signed-in user, or the failure.
 */
public interface OnDecathlonDataFetched {
    void onSuccess(DecathlonUser user);

    void onFailure(Exception e);
}
