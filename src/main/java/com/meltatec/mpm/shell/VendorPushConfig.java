/*
 * Maps the lowercased Build.BRAND onto push vendors with static exact-string checks, grouping some
 * sub-brands under a parent vendor.
 */
package com.meltatec.mpm.shell;

import android.os.Build;

/**
 * 厂商推送配置：按设备品牌判断厂商
 */
public class VendorPushConfig {

    /**
     * 获取设备品牌（小写）
     */
    public static String getDeviceBrand() {
        String brand = Build.BRAND;
        // A null brand becomes unknown, which matches none of the checks below.
        if (brand == null) {
            return "unknown";
        }
        return brand.toLowerCase();
    }

    /**
     * 判断当前设备是否为华为设备
     */
    public static boolean isHuaweiDevice() {
        String brand = getDeviceBrand();
        // Honor counts as Huawei here, and isHonorDevice also matches it, so a Honor device is
        // true for both methods.
        return "huawei".equals(brand) || "honor".equals(brand);  // 荣耀也按华为处理
    }

    /**
     * 判断当前设备是否为小米设备
     */
    public static boolean isXiaomiDevice() {
        String brand = getDeviceBrand();
        // Exact matching means only these three brand strings count as Xiaomi, and any other brand
        // value returns false.
        return "xiaomi".equals(brand) || "mi".equals(brand) || "redmi".equals(brand);
    }

    /**
     * 判断当前设备是否为魅族设备
     */
    public static boolean isMeizuDevice() {
        String brand = getDeviceBrand();
        return "meizu".equals(brand);
    }

    /**
     * 判断当前设备是否为OPPO设备
     */
    public static boolean isOppoDevice() {
        String brand = getDeviceBrand();
        // OnePlus and realme devices are grouped with OPPO by brand.
        return "oppo".equals(brand) || "oneplus".equals(brand) || "realme".equals(brand);
    }

    /**
     * 判断当前设备是否为VIVO设备
     */
    public static boolean isVivoDevice() {
        String brand = getDeviceBrand();
        return "vivo".equals(brand);
    }

    /**
     * 判断当前设备是否为荣耀设备
     */
    public static boolean isHonorDevice() {
        String brand = getDeviceBrand();
        return "honor".equals(brand);
    }
}
