package org.ixvoro.sys.filter.gpu;

/**
 * The colour looks the app offers by name. GpuFilterApplier builds the filter for each.
 */
public enum GPUFilterType {
    NOFILTER,
    // Film, era, vintage and classic looks (editor C1..C12).
    LOFI, XPRO2, Y1977, EARLYBIRD, SUTRO, Y1970, Y1975, KELVIN, HEFE, TOASTER, BRANNAN, NASHVILLE,
    // Black and white looks (editor B1..B8).
    CHARMES, GINGHAM, WILLOW, ASHBY, BWRetro, CLARENDON, INKWELL, DOGPATCH,
    // Soft colour looks (editor V1..V7).
    VALENCIA, AMARO, WALDEN, HUDSON, MAYFAIR, RISE, SIERRA,
    // Curve looks: Sunshine, Chocolate, Dream, Ice.
    F6, F10, F13, F4,
    // Camera looks named after film stars.
    ALSA, BETTY, GARBO, HEPBURN, INGRID, LILIANE, MIHO, MONROE, SHIRLEY, SOPHIA, SURI, TAYLOR,
    VIVIEN, AUDREY
}
