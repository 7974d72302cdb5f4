/*
 * Holds one list entry: a local image file name and its link.
 */
package com.evvolia.unityplugins;

class DLInfo
{
    public String strFile = null;
    public String szUrl = null;
}
