/*
 * Serializable holder of a country's code, name, id, creation and last-modified times, and
 * phoneLength, all as public fields.
 */
package com.meltatec.children.add;

import java.io.Serializable;

public class CountryCodeModel implements Serializable {

    public String countryCode;
    public String countryName;
    /**
     * 最后更新时间
     */
    public String lastModTime;

    public String id;
    /**
     * 创建时间
     */
    public String createTime;
    public int phoneLength;

}
