/*
 * Callback contract: one method receives a generated CustomToken, the other receives the
 * exception.
 */
package com.elvomex.runnincity.Interfaces

import com.elvomex.runnincity.Model.POJO.CustomToken

interface OnCustomTokenGenerated {
    fun onSuccess(customToken: CustomToken)
    fun onFailure(exception: Exception)
}
