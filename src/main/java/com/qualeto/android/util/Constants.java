/*
 * Shared static constants used across the app: metadata keys, JSON field names, a relative service
 * path, a resource element id, and ratios and sizes used in layout. AppConstants extends this
 * class, so its constants are also reachable through that subclass.
 */
package com.qualeto.android.util;

public class Constants {
    /**
     * Fraction of the display width that RadioSelectionDialog gives its window; the product is
     * truncated to an int, so a 1080 px screen gives 1047 px.
     */
    public static final double DIALOG_WIDTH_RATIO = 0.97;
    public static final String NOTIFICATION_FOLLOWED = "FOLLOWED";
    public static final String NOTIFICATION_NOTIFICATION = "";

    /**
     * Fully qualified name of a service class, held as a plain string rather than a class
     * reference.
     */
    public static final String OFFLINE_DOWNLOAD_SERVICE_CLASS_NAME = "com.qualeto.android.service.OfflineDownloadService";

    public static final String META_UMENG_CHANNEL = "UMENG_CHANNEL";
    /**
     * Delay in milliseconds, so 50 means a twentieth of a second.
     */
    public static final int POPUP_WINDOW_DELAY_DISMISS_IN_MS = 50;

    public static final String JSON_NAME_ARTICLE_IMAGE_URLS = "imageUrls";
    public static final String JSON_NAME_ARTICLE_IMAGE_IDS = "imageIds";
    public static final String URL_BATCH_LOAD_ARTICLE_CONTENT = "batch/item/contents/v4";
    public static final String WEIXIN_APP_ID = "WEIXIN_APP_ID";
    
    public static final String ARTICLE_CONTENT_ELEMENT_ID = "article";
    public static final float ARTICLE_MIN_TEXT_SIZE_IN_SP = 15f;

    public static final float READER_ITEM_IMAGE_HEIGHT_RATIO = 2.0f;
    
    public static final String CURRENT_SKIN = "current_skin";
    
    public static final int CONTENT_MAX_LENGTH = 300;
    
    public static final String EXTRA_SUBSCRIPTION_INFO= "mobileSubscriptionInfo";
}
