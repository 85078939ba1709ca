/*
 * Plain data for one ad, with a getter and a setter per field. AdDb stores it by reflection: every
 * field is int or String, so each field becomes a column of the table
 * com_dalsaria_ad_entity_AdInfoEntity, and id is the autoincrement key that save fills in.
 * AdViewManager reads the comma-separated picture urls from it and sets isSave. AdClickUtils
 * parses clickparams.
 */
package com.dalsaria.ad.entity;

/**
 * An ad as the server lists it and the ad store keeps it; id is the database key.
 */
public class AdInfoEntity {
    /**
     * 0 until AdDb.save writes the new row's id here. AdDb.update finds the row by this value.
     */
    private int id;
    /**
     * The key AdViewManager passes to AdInfoStore.getAdById. It is separate from the database id.
     */
    private String adId;
    /**
     * One or more picture urls separated by commas. Each piece is hashed exactly as written to
     * name its cache file, so spaces change the name.
     */
    private String adImageUrl;
    private int seconds;
    private int type;
    private int iscloseadtag;
    private String md5;
    private String opendate;
    private String closedate;
    private String ctime;
    private String admasterurl;
    private String admasterclickurl;
    private int clickable;
    private int isopenadmaster;
    /**
     * Comma-separated name:value pairs. AdClickUtils reads packageName, class and actionName from
     * them to build the launch Intent.
     */
    private String clickparams;
    private String miaozhengurl;
    private String miaozhengclickurl;
    private int isopenmiaozheng;
    private int showTimes;
    private int clicktimes;
    private int isDownloadVideo;
    /**
     * 0 by default. AdViewManager.preloadAd sets it to 1 after every picture url of the ad has
     * been fetched into the cache.
     */
    private int isSave;
    private int isShow;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAdImageUrl() {
        return adImageUrl;
    }

    /**
     * Replacing the urls leaves the old cached pictures on disk; AdViewManager.deleteCache removes
     * files by url.
     */
    public void setAdImageUrl(String adImageUrl) {
        this.adImageUrl = adImageUrl;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIscloseadtag() {
        return iscloseadtag;
    }

    public void setIscloseadtag(int iscloseadtag) {
        this.iscloseadtag = iscloseadtag;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getOpendate() {
        return opendate;
    }

    public void setOpendate(String opendate) {
        this.opendate = opendate;
    }

    public String getClosedate() {
        return closedate;
    }

    public void setClosedate(String closedate) {
        this.closedate = closedate;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public String getAdmasterurl() {
        return admasterurl;
    }

    public void setAdmasterurl(String admasterurl) {
        this.admasterurl = admasterurl;
    }

    public String getAdmasterclickurl() {
        return admasterclickurl;
    }

    public void setAdmasterclickurl(String admasterclickurl) {
        this.admasterclickurl = admasterclickurl;
    }

    public int getClickable() {
        return clickable;
    }

    public void setClickable(int clickable) {
        this.clickable = clickable;
    }

    public int getIsopenadmaster() {
        return isopenadmaster;
    }

    public void setIsopenadmaster(int isopenadmaster) {
        this.isopenadmaster = isopenadmaster;
    }

    public String getClickparams() {
        return clickparams;
    }

    public void setClickparams(String clickparams) {
        this.clickparams = clickparams;
    }

    public String getMiaozhengurl() {
        return miaozhengurl;
    }

    public void setMiaozhengurl(String miaozhengurl) {
        this.miaozhengurl = miaozhengurl;
    }

    public String getMiaozhengclickurl() {
        return miaozhengclickurl;
    }

    public void setMiaozhengclickurl(String miaozhengclickurl) {
        this.miaozhengclickurl = miaozhengclickurl;
    }

    public int getIsopenmiaozheng() {
        return isopenmiaozheng;
    }

    public void setIsopenmiaozheng(int isopenmiaozheng) {
        this.isopenmiaozheng = isopenmiaozheng;
    }

    public int getShowTimes() {
        return showTimes;
    }

    public void setShowTimes(int showTimes) {
        this.showTimes = showTimes;
    }

    public int getClicktimes() {
        return clicktimes;
    }

    public void setClicktimes(int clicktimes) {
        this.clicktimes = clicktimes;
    }

    public int getIsDownloadVideo() {
        return isDownloadVideo;
    }

    public void setIsDownloadVideo(int isDownloadVideo) {
        this.isDownloadVideo = isDownloadVideo;
    }

    public int getIsSave() {
        return isSave;
    }

    public void setIsSave(int isSave) {
        this.isSave = isSave;
    }

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }
}
