/*
 * Names the three UI surfaces that PlatformDetector picks and UIRouter dispatches on.
 */
package vn.ixsalin.crossclaim.ui;

/** Enumeration of UI rendering platform descriptors used by the adaptive router. */
public enum PlatformKind {
    JAVA_DIALOG,    // Paper Dialog API (Java 1.21.6+)
    BEDROCK_FORM,   // Floodgate forms (Geyser / Bedrock)
    FALLBACK_GUI    // Chest inventory GUI (universal fallback)
}
