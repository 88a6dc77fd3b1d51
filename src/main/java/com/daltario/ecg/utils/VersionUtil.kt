/*
 * Decides whether a server version string is newer than the local one by comparing up to three
 * dot-separated numeric segments.
 */
package com.daltario.ecg.utils

object VersionUtil {

    /**
     * 比较版本
     *
     * @param serverVersion //服务器版本
     *
     * @param localVersion  // 手机版本
     *
     * @return 比较结果
     */
    fun version_judg(serverVersion: String, localVersion: String): Boolean {
        val verServs = serverVersion.split(".")
        val verUses = localVersion.split(".")

        var isNew = false //是否需要更新

        // Only versions with equal segment counts are compared; otherwise the result stays false,
        // so 1.3 against 1.2.0 gives false.
        if (verServs.size == verUses.size) {
            // A non-numeric segment makes toInt throw, and segments past the third are ignored.
            val verserv1 = verServs[0].toInt()
            val verserv2 = verServs.getOrElse(1) { "0" }.toInt()
            val verserv3 = verServs.getOrElse(2) { "0" }.toInt()

            val veruse1 = verUses[0].toInt()
            val veruse2 = verUses.getOrElse(1) { "0" }.toInt()
            val veruse3 = verUses.getOrElse(2) { "0" }.toInt()

            // Example: 1.2.10 against 1.2.9 ties on 1 and on 2, then 10 > 9 gives true.
            if (verserv1 > veruse1) {
                isNew = true
            } else if (verserv1 == veruse1) {
                if (verserv2 > veruse2) {
                    isNew = true
                } else if (verserv2 == veruse2) {
                    if (verserv3 > veruse3) {
                        isNew = true
                    }
                }
            }
        }
        return isNew
    }

}
