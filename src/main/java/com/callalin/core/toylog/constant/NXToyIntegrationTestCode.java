package com.callalin.core.toylog.constant;

/** Marks of the log lines that integration tests look for (ToyLog.it). */
public enum NXToyIntegrationTestCode {
    /** The get-SN screen was built to use a third-party account. */
    UseTPA
}
