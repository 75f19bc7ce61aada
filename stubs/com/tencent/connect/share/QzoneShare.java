/*
 * Stand-in for the QQ share SDK's Bundle keys for a share to QZone (com.tencent.connect.share;
 * not served on Maven Central); title, summary and link go under the QQShare keys, the picture
 * urls as an ArrayList<String>.
 */
package com.tencent.connect.share;

public final class QzoneShare {
    public static final String SHARE_TO_QZONE_KEY_TYPE = "req_type";
    public static final int SHARE_TO_QZONE_TYPE_IMAGE_TEXT = 1;
    public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";

    private QzoneShare() {
    }
}
