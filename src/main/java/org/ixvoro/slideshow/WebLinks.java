/*
 * Holds the terms-of-service and privacy-policy URLs as public, mutable static strings.
 */
package org.ixvoro.slideshow;

public class WebLinks {
    public static String termsOfServiceUrl = "http://legal.example/TermsofService/";
    public static String privacyPolicyUrl = "http://legal.example/PrivacyPolicy/";
}
