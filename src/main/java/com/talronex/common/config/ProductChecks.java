/*
 * Tests the global MeridaApplication.productName against fixed product names. Most checks
 * upper-case the name first, so any letter case matches, and they need productName to be non-null.
 * isRems and isSBodyExact compare case-sensitively.
 */
package com.talronex.common.config;

import com.talronex.common.app.MeridaApplication;

@SuppressWarnings("SameReturnValue")
public class ProductChecks {

    public static boolean isCorpus() {
        return "CORPUS".equals(MeridaApplication.productName.toUpperCase());
    }

    public static boolean isEmsFit() {
        return "EMSFIT".equals(MeridaApplication.productName.toUpperCase());
    }

    public static boolean isEmsStart() {
        return "EMS-START".equals(MeridaApplication.productName.toUpperCase());
    }

    public static boolean isEagleFit() {
        return "EAGLEFIT".equals(MeridaApplication.productName.toUpperCase());
    }

    public static boolean isFBody() {
        return "FBODY".equals(MeridaApplication.productName.toUpperCase());
    }

    public static boolean isRems() {
        return "REMS".equals(MeridaApplication.productName);
    }

    /**
     * "sbody" passes isSBodyIgnoreCase but fails this exact-case check.
     */
    public static boolean isSBodyExact() {
        return "SBODY".equals(MeridaApplication.productName);
    }

    public static boolean isSBodyIgnoreCase() {
        return "SBODY".equals(MeridaApplication.productName.toUpperCase());
    }

    public static boolean isSFit() {
        return "SFIT".equals(MeridaApplication.productName.toUpperCase());
    }

    public static boolean isTxHome() {
        return "TX HOME".equals(MeridaApplication.productName.toUpperCase());
    }
}
