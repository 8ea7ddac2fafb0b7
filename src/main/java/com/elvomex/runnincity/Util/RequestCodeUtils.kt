package com.elvomex.runnincity.Util

/**
 * 코드 요청에 쓰이는 req code들을 모은 클래스
 */
class RequestCodeUtils {
    companion object {
        /**
         * Not const, so Java callers must read this through
         * RequestCodeUtils.Companion.getSIGN_IN_SUCCESSFUL().
         */
        val SIGN_IN_SUCCESSFUL: Int = 200
    }
}
