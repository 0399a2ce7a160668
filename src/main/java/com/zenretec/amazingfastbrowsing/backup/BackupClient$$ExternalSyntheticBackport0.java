/*
 * Declares an empty final class with no members, state or behavior.
 */
package com.zenretec.amazingfastbrowsing.backup;

public final class BackupClient$$ExternalSyntheticBackport0 {}
