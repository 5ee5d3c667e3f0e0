package com.valvatec.dialog;

/**
 * Shared static links read by both privacy dialogs. Set these before a link is tapped.
 */
public class PolicyLinks {
    public static String termsUrl;//服务条款
    public static String privacyUrl;//隐私政策

    /**
     * url1 is the terms of service and url2 is the privacy policy.
     */
    public static void setUrls(String url1, String url2) {
        termsUrl = url1;
        privacyUrl = url2;
    }
}
