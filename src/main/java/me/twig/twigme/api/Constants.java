/*
 * Feature flags, the business tag id and the server URLs live in public static fields, which the
 * static block fills the first time the class is used. Every URL starts from BASE_URL, so one
 * protocol and domain setting moves all endpoints at once.
 */
package me.twig.twigme.api;

import me.twig.twigme.helpers.ConfigHelper;

/**
 * App settings and server addresses, read once from res/raw/config.properties through ConfigHelper.
 */
public class Constants {
    public static boolean IS_WORKFLOW_TYPE_BUSINESS;
    public static int PROJECT_TO_BE_CACHED;
    public static boolean isFlatLayout;
    public static boolean showFlatLayoutWithBorder;
    public static boolean SHOW_QR_ON_MENU;
    public static boolean NOTIFICATION_ON_TOP_BAR;
    public static boolean NEW_CARD_ON_TOPBAR;
    public static boolean CONFIG_CARD_ON_TOPBAR;
    public static String SHOW_INFORMATION_POPUP_WITH_MESSAGE_IN_MY_TASK_LIST_SCREEN;
    public static String BUSINESS_TAG_ID;

    public static String BASE_URL;
    public static String HOME_URL;
    public static String NOTIFICATIONS_URL;
    public static String GLOBAL_SEARCH_URL;
    public static String WORKFLOW_VIEW_TASKS;
    public static String WORKFLOW_GET_CARD;

    static {
        // Each value is read once here; a changed config is not seen until the class is loaded
        // again in a new process.
        IS_WORKFLOW_TYPE_BUSINESS = ConfigHelper.getConfigValueBoolean(ConfigHelper.IS_WORKFLOW_TYPE_BUSINESS);
        try {
            // A missing or non-numeric value leaves the field at 0.
            PROJECT_TO_BE_CACHED = Integer.parseInt(ConfigHelper.getConfigValue(ConfigHelper.PROJECT_TO_BE_CACHED));
        } catch (Exception e) {
            e.printStackTrace();
        }
        isFlatLayout = ConfigHelper.getConfigValueBoolean(ConfigHelper.KEY_IS_FLAT_LAYOUT);
        showFlatLayoutWithBorder = ConfigHelper.getConfigValueBoolean(ConfigHelper.KEY_IS_FLAT_LAYOUT_WITH_BORDER);
        SHOW_QR_ON_MENU = ConfigHelper.getConfigValueBoolean(ConfigHelper.SHOW_QR_ON_MENU);
        NOTIFICATION_ON_TOP_BAR = ConfigHelper.getConfigValueBoolean(ConfigHelper.NOTIFICATION_ON_TOPBAR);
        NEW_CARD_ON_TOPBAR = ConfigHelper.getConfigValueBoolean(ConfigHelper.NEW_CARD_ON_TOPBAR);
        CONFIG_CARD_ON_TOPBAR = ConfigHelper.getConfigValueBoolean(ConfigHelper.CONFIG_CARD_ON_TOPBAR);
        SHOW_INFORMATION_POPUP_WITH_MESSAGE_IN_MY_TASK_LIST_SCREEN = ConfigHelper.getConfigValue(ConfigHelper.SHOW_INFORMATION_POPUP_WITH_MESSAGE_IN_MY_TASK_LIST_SCREEN);
        BUSINESS_TAG_ID = ConfigHelper.getConfigValue(ConfigHelper.KEY_BUSINESS_TAG_ID);

        // Protocol and domain are joined with :// and no trailing slash, so each path below adds
        // its own.
        BASE_URL = ConfigHelper.getConfigValue(ConfigHelper.KEY_PROTOCOL) + "://" + ConfigHelper.getConfigValue(ConfigHelper.KEY_DOMAIN);
        HOME_URL = BASE_URL + "/api/home";
        // URLs ending in = or ? expect the caller to append a value, as MainActivity does with the
        // business tag id and the encoded search query.
        NOTIFICATIONS_URL = BASE_URL + "/api/notifications?business=";
        GLOBAL_SEARCH_URL = BASE_URL + "/api/search?q=";
        WORKFLOW_VIEW_TASKS = BASE_URL + "/api/workflow/tasks?";
        WORKFLOW_GET_CARD = BASE_URL + "/api/workflow/card?cardId=";
    }
}
