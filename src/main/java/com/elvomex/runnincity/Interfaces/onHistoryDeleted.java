package com.elvomex.runnincity.Interfaces;

import com.elvomex.runnincity.Model.Statistic;

/**
 * The user asked to delete one run of the history.
 */
public interface onHistoryDeleted {
    void deleteHistoric(Statistic statistic, int position);
}
