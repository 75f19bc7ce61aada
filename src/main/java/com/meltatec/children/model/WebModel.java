/*
 * WebModel and ParamsBean both implement Serializable, so a parsed message can be put into an
 * Intent or Bundle. The static paramsString is shared by every instance: the QR code action reads
 * its "params" object to build the scan postfix, and skips that step while it is empty.
 */
package com.meltatec.children.model;

import java.io.Serializable;

/**
 * A message from a page's JS bridge: {"func":"...","params":{...},"callback":"..."}.
 */
public class WebModel implements Serializable {
    /** The raw JSON of the last message. */
    public static String paramsString = "";

    public String func;
    public String callback;
    /**
     * Stays null when a message has no "params" key, and the actions read it without a check.
     */
    public ParamsBean params;

    public static class ParamsBean implements Serializable {
        /**
         * The int fields become 0 when their key is absent, while rValue, gValue and bValue are
         * Integer, so a missing colour part stays null and can be told apart from a real 0.
         */
        public int navBarHidden;
        public int needExitBtn;
        public int countTime;
        public int completeValue;
        public Integer rValue;
        public Integer gValue;
        public Integer bValue;
        public String value;
        public String key;
        public String mode;
        public String show;
        public String title;
        public String titles;
        public String desc;
        public String icon;
        public String url;
        public String myURL;
        /**
         * userName and username are separate fields, so each one only receives its own spelling of
         * the key.
         */
        public String userName;
        public String username;
        public String password;
        public String companyCode;
        public String path;
        public String type;
        public String text;
        public String gender;
        public String packageName;
        public String className;
        public String badgeNum;
        public String imageBtn;
        public String images;
        public String webString1;
        public String titleRGB;
        public String bgRGB;
        public String callLastViewJS;
        public String callNowViewJS;
        public String taskTheme;
        public String taskRemark;
        public String taskPlace;
        /**
         * The face camera action copies imgCount, orgId, memberId, appCode and uploadImgUrl into
         * saved settings before it asks for the camera, and uploadImgUrl also replaces
         * HttpsManager.uploadUrl.
         */
        public String imgCount;
        public String uploadImgUrl;
        public String orgId;
        public String memberId;
        public String appCode;
        public String businessId;
        public String assessmentIndexCode;
        public String countTitle;
    }
}
