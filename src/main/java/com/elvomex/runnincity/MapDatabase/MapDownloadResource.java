package com.elvomex.runnincity.MapDatabase;

import com.zentatec.ngx.sdktools.download.SKToolsDownloadItem;

/**
 * An offline map package (a country or a city) listed in the map data assets.
 */
public class MapDownloadResource extends DownloadResource {

    private String parentCode;
    private String subType;
    private long skmAndZipFilesSize;
    private long txgFileSize;

    /**
     * Code of the enclosing package ("FR" for a French city), "" for a top-level package.
     */
    public String getParentCode() {
        return parentCode;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    /**
     * Kind of package: "country" or "city".
     */
    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    /**
     * Size in bytes of the map data files.
     */
    public long getSkmAndZipFilesSize() {
        return skmAndZipFilesSize;
    }

    public void setSkmAndZipFilesSize(long skmAndZipFilesSize) {
        this.skmAndZipFilesSize = skmAndZipFilesSize;
    }

    /**
     * Size in bytes of the texture file.
     */
    public long getTXGFileSize() {
        return txgFileSize;
    }

    public void setTXGFileSize(long txgFileSize) {
        this.txgFileSize = txgFileSize;
    }

    /**
     * The download item also carries the package's total size (map data plus texture file).
     */
    @Override
    public SKToolsDownloadItem toDownloadItem() {
        SKToolsDownloadItem item = super.toDownloadItem();
        item.setTotalBytes(skmAndZipFilesSize + txgFileSize);
        return item;
    }
}
