/*
 * Immutable record of one enrolled test's name, test id and variant id; only code in this package
 * can create one.
 */
package com.apptimize;

// The app-facing description of one enrolled test.
public class ApptimizeTestInfo {
    private final String testName;
    private final long testId;
    private final long variantId;

    ApptimizeTestInfo(String testName, long testId, long variantId) {
        this.testName = testName;
        this.testId = testId;
        this.variantId = variantId;
    }

    public String getTestName() {
        return testName;
    }

    public long getTestId() {
        return testId;
    }

    public long getVariantId() {
        return variantId;
    }
}
