/*
 * Decodes a URL-encoded cache string, pulls member and organization fields out of its "userInfo="
 * block by plain string splitting rather than a JSON parser, and writes them to shared preferences
 * through SPStaticUtils. All seven member fields are stored every time, as empty strings when a
 * key is missing, so earlier values are overwritten. Only when no orgName is found is the
 * "ORGINFO=" block read in the same way, which stores the organization type and replaces ORG_NAME
 * with organizationName.
 */
package com.meltatec.children.add

import android.net.Uri
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.SPStaticUtils
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class OrgMemberParseUtils {
    companion object {

        /**
         * 解析缓存参数：先从userInfo中取成员信息，
         * orgName为空时再从ORGINFO中取企业信息
         */
        @Throws(UnsupportedEncodingException::class)
        fun parse(orgCacheValue: String) {
            // URLDecoder.decode throws IllegalArgumentException on a malformed percent escape, so
            // bad input fails here before anything is stored.
            var orgCache = URLDecoder.decode(orgCacheValue, "UTF-8")
            val uri = Uri.parse(HttpsManager.WAP_URL + "?param=x" + orgCache)

            var orgName = ""
            var org = ""
            orgCache.apply {
                // The text after the last "userInfo=" is used, or the whole string if the marker
                // is absent. It is cut at the first "}", and ',"' is appended so the final value
                // is closed like the others. For example, '{"orgId":"12","memberNo":"7"}' becomes
                // '{"orgId":"12","memberNo":"7","'.
                var orgInfo = split("userInfo=")
                var uInfo = orgInfo.last()
                org =
                    uInfo.split("}").first() + ",\""//以右花括号作为分割位，末尾补字段分隔符
            }
            var orgId = ""
            var memberId = ""
            var unitIds = ""
            var unitNames = ""
            var memberName = ""
            var memberNo = ""

            // Each field takes the text after the last '<key>":"' up to the next '","'. In the
            // example, memberNo gives '7","' and then '7'. Without the appended ',"' the last
            // value would keep a trailing quote.
            if (org.contains("orgId")) {
                orgId =
                    org.split("orgId\":\"").last().split("\",\"").first()
            }
            if (org.contains("memberId")) {
                memberId =
                    org.split("memberId\":\"").last().split("\",\"").first()
            }
            if (org.contains("unitIds")) {
                unitIds =
                    org.split("unitIds\":\"").last().split("\",\"")
                        .first()
            }
            if (org.contains("unitNames")) {
                unitNames =
                    org.split("unitNames\":\"").last().split("\",\"")
                        .first()
            }
            if (org.contains("memberName")) {
                memberName =
                    org.split("memberName\":\"").last().split("\",\"")
                        .first()
            }
            if (org.contains("memberNo")) {
                memberNo =
                    org.split("memberNo\":\"").last().split("\",\"").first()
            }
            if (org.contains("orgName")) {
                orgName =
                    org.split("orgName\":\"").last().split("\",\"").first()
            }
            /**
             * 以下两个公司名称为"orgName"和"organizationName"两个字段获取
             * 在不同分支分别获取到
             */
            SPStaticUtils.put(CommonVar.ORG_ID,orgId)
            SPStaticUtils.put(CommonVar.MEMBER_ID,memberId)
            SPStaticUtils.put(CommonVar.UNIT_IDS,unitIds)
            SPStaticUtils.put(CommonVar.UNIT_NAMES,unitNames)
            SPStaticUtils.put(CommonVar.MEMBER_NAME,memberName)
            SPStaticUtils.put(CommonVar.MEMBER_NO,memberNo)
            SPStaticUtils.put(CommonVar.ORG_NAME,orgName)
            // The fallback block is cut and padded exactly like userInfo. ORG_NAME is overwritten
            // here even when organizationName is also empty.
            if (orgName.isEmpty()) {
                var orgInfos =
                    orgCache.split("ORGINFO=").last().split("}").first() + ",\""
                var organizationTypeValue = ""
                var organizationName = ""
                if (orgInfos.contains("organizationTypeValue")) {
                    organizationTypeValue = orgInfos.split("organizationTypeValue\":\"").last().split("\",\"").first()
                }
                if (orgInfos.contains("organizationName")) {
                    organizationName = orgInfos.split("organizationName\":\"").last().split("\",\"").first()
                }
                SPStaticUtils.put(CommonVar.ORG_TYPE_VALUE,organizationTypeValue)
                SPStaticUtils.put(CommonVar.ORG_NAME,organizationName)
            }
        }
    }
}
