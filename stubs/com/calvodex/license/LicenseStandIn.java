/*
 * Both checks return a fixed false and ignore the module.
 */
package com.calvodex.license;

/**
 * Stand-in for the product's licence service. It always refuses: no module licence is granted
 * and the edition is never the MSP one. The licence checks in the code stay in force.
 */
public final class LicenseStandIn {

    private LicenseStandIn() {
    }

    public static boolean isModuleLicensed(String module) {
        return false;
    }

    public static boolean isMSPEdition() {
        return false;
    }
}
