/*
 * Stand-in for the distantchord spider library, which no registry serves: how far the Plucker
 * encoder follows links from the home page.
 */
package com.distantchord.spider;

public enum SpiderDepthEnum {
    /** Follow included links at any depth. */
    DEEP
}
