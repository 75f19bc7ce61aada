/*
 * Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk, not served): the answer to setting tags.
 */
package com.meizu.cloud.pushsdk.platform.message;

import java.util.List;

public class SubTagsStatus extends StatusMessage {
    private final List<String> tags;

    public SubTagsStatus(String code, String message, List<String> tags) {
        super(code, message);
        this.tags = tags;
    }

    public List<String> getTagList() {
        return tags;
    }
}
