package com.callalin.pub.bar;

/**
 * Paths of the patch API, under the base URL of {@link NXService#PATCH}.
 */
class NXServiceAPIPatch {
    /** GET: the SDK config. */
    static final String SDK_CONFIG = "sdk/config";
    /** POST {@link NXRequest.PatchCheckVersionBody}: build numbers and the patch. */
    static final String VERSION_CHECK = "version/check";
    /** GET: the build numbers, published as a static file. */
    static final String STATIC_VERSION_CEHCK = "version/static";
    /** GET: the patch, published as a static file. */
    static final String GROUP = "version/group";
}
