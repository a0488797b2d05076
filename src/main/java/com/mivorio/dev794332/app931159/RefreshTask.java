package com.mivorio.dev794332.app931159;

/**
 * The screens only declare a field of this type and drop it when the cache service disconnects.
 */
public class RefreshTask {
}
