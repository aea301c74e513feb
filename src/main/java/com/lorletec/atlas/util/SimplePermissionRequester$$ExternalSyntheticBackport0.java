package com.lorletec.atlas.util;

/** @noinspection unused*/
public final class SimplePermissionRequester$$ExternalSyntheticBackport0 {
}
