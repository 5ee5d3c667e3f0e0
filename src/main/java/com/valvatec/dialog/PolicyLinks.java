package com.valvatec.dialog;

/**
 * Shared static links read by both privacy dialogs. Set these before a link is tapped.
 */
public class PolicyLinks {
    public static String termsUrl;//服务条款
    public static String privacyUrl;//隐私政策

    /**
     * termsOfServiceUrl is the terms of service and privacyPolicyUrl is the privacy policy.
     */
    public static void setUrls(String termsOfServiceUrl, String privacyPolicyUrl) {
        termsUrl = termsOfServiceUrl;
        privacyUrl = privacyPolicyUrl;
    }
}
