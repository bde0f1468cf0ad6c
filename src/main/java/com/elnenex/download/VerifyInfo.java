/*
 * Mutable holder for hash strings and sizes; DownloadConfig persists headMd5, tailCrc, headSize
 * and tailSize.
 */
package com.elnenex.download;

public final class VerifyInfo {
    public String headMd5;
    public String tailCrc;
    public long length;
    public int headSize;
    public int tailSize;
    public int type;
    public int count;
}
