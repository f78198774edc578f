package com.belrito.android.xsilibrary.core;

/**
 * The directories a search can look in.
 */
public enum SubDirectoryTypes {
    ENTERPRISE
}
