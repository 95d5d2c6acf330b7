/*
 * Defines the shared constant values for the ad SDK: HTTP header names, feature-flag keys, bidding
 * and personalization keys, enum-like int codes, and the snake_case key strings listed at top
 * level. Nothing here holds state or runs logic. Every `static final` String or int initialised
 * with a literal is a compile-time constant, so javac copies its value into each caller. Changing
 * a value therefore only takes effect in classes that are recompiled against the new one.
 */
package com.tapsdk.tapad.group.constants;

import androidx.annotation.Keep;

@Keep
public class Constants {

    /**
     * Standard HTTP header names. The interceptors in this document set "Content-Type" with a
     * literal, so editing this constant does not change what they send.
     */
    public static class HTTP_STANDARD_HEADERS {
        public static final String CONTENT_TYPE = "Content-Type";
        public static final String CONTENT_LENGTH = "Content-Length";
        public static final String USER_AGENT = "User-Agent";
    }

    public static class Api{
        public static final String AD_HEADER_USER_AGENT_VALUE = "DirichletSDK/5.1.2.3";
    }

    /**
     * Feature-flag keys. The key text is what gets looked up, and it is spelled differently from
     * the constant name ("browser" against `BROSWER`), so search by the string value when tracing
     * usage.
     */
    public static class FeatureFlagName {
        public static final String BROSWER_UA_ENABLE = "browser_ua_enable";
        public static final String EVENT_FLAG_IS_CRASH_LOG_OPEN = "sdk_crash_log_is_open";
    }

    @Keep
    public static class Personalization {
        public static final String PERSONAL_ADS_TYPE = "personal_ads_type";
        /**
         * These values are Strings, not ints, so compare them with `equals`: "1" allows
         * personalization and "0" limits it.
         */
        public static final String PERSONAL_ADS_TYPE_ALLOW = "1";
        public static final String PERSONAL_ADS_TYPE_LIMIT = "0";
    }

    /**
     * The codes are not contiguous (1, 2, 101, 10001). Compare against these constants by name
     * rather than assuming a range or an ordinal.
     */
    @Keep
    public static class BiddingLossReason {
        public static final int LOW_PRICE = 1;

        public static final int NO_AD = 2;

        public static final int NOT_COMPETITION = 101;

        public static final int OTHER = 10001;
    }

    @Keep
    public static class Bidding {
        public final static String WIN_PRICE = "win_price";
        public final static String HIGHEST_LOSS_PRICE = "highest_loss_price";
        /**
         * The key text is "lose_reason". The top-level `LOSS_REASON_FIELD` is "loss_reason", so
         * the two constants are not interchangeable.
         */
        public final static String LOSS_REASON = "lose_reason";
        public final static String ADN_ID = "adn_id";
        /**
         * Same text as the top-level `REQUEST_ID_FIELD` ("request_id"), so either constant
         * produces the same key.
         */
        public final static String REQUEST_ID = "request_id";
        public final static String SPACE_ID = "space_id";
        public final static String REQ_UUID = "req_uuid";
        public final static String EXPECT_COST_PRICE = "expect_cost_price";
    }

    /**
     * The codes run 0 to 4. Because an uninitialised Java int is 0, an unset interaction-type
     * field reads as `UNKOWN`.
     */
    @Keep
    public static class InteractionType {
        @Keep
        public final static int UNKOWN = 0;
        @Keep
        public final static int DOWNLOAD = 1;
        @Keep
        public final static int DEEPLINK = 2;
        @Keep
        public final static int H5URL = 3;
        @Keep
        public final static int MINIPROGRAM = 4;
    }

    /**
     * As with `InteractionType`, 0 means `UNKNOWN`, so a default-initialised int falls into that
     * case.
     */
    public static class AdOrientation {
        public static final int UNKNOWN = 0;
        public static final int LANDSCAPE = 1;
        public static final int PORTRAIT = 2;
    }

    /**
     * The codes start at 1, so a zero or default int matches neither `BIG_IMAGE` nor `VIDEO`.
     */
    @Keep
    public static class ImageMode {
        public static final int BIG_IMAGE = 1;
        public static final int VIDEO = 2;
    }

    /**
     * Top-level key strings, each lowercase snake_case. All of their values differ from one
     * another, so no two constants produce the same key.
     */
    public static final String EVENT_TYPE_FIELD = "event_type";
    public static final String EXTRA_FIELD = "extra";
    public static final String AD_CODEBIT_ID_FIELD = "ad_codebit_id";
    public static final String AD_SPACE_ID_FIELD = "ad_space_id";
    public static final String AD_SPACE_TYPE_FIELD = "ad_space_type";
    public static final String AVAILABLE_MEDIA_COUNT_FIELD = "available_media_count";
    public static final String CODE_BIT_COUNT_FIELD = "code_bit_count";
    public static final String AD_NETWORK_AVAILABLE_FIELD = "ad_network_available";
    public static final String ADAPTER_PRESENT_FIELD = "adapter_present";
    public static final String AD_NETWORK_SDK_PRESENT_FIELD = "ad_network_sdk_present";
    public static final String AD_TYPE_FIELD = "ad_type";
    public static final String AD_GROUP_ID_FIELD = "ad_group_id";
    public static final String REQUEST_ID_FIELD = "request_id";
    public static final String ACTIVITY_NAME_FIELD = "activity_name";
    public static final String THREAD_NAME_FIELD = "thread_name";
    public static final String MINA_ID_FIELD = "mina_id";
    public static final String DOWNLOAD_APP_NAME_FIELD = "download_app_name";
    public static final String DOWNLOAD_FILE_NAME_FIELD = "download_file_name";
    public static final String APK_SIZE_FIELD = "apk_size";
    public static final String AD_REQUEST_TIME_FIELD = "ad_request_time";
    public static final String WATERFALL_LEVEL_FIELD = "waterfall_level";
    public static final String AD_NETWORK_TYPE_FIELD = "ad_network_type";
    public static final String AD_NETWORK_MEDIA_ID_FIELD = "ad_network_media_id";
    public static final String ERROR_CODE_FIELD = "error_code";
    public static final String ERROR_MSG_FIELD = "error_msg";
    public static final String ERROR_MSG_HASH_FIELD = "error_msg_hash";
    public static final String ERROR_STACK_TRACE_FIELD = "error_stack_trace";
    public static final String INVALID_REASON_FIELD = "invalid_reason";

    public static final String INDEX_FIELD = "index";
    public static final String AD_REQUEST_ID_FIELD = "ad_request_id";
    public static final String IS_CREATIVE_FIELD = "is_creative";
    public static final String MEDIA_COUNT_FIELD = "media_count";

    public static final String LOAD_SOURCE_FIELD = "load_source";
    public static final String VALUE_FIELD = "value";
    public static final String IS_WIN_FIELD = "is_win";
    public static final String DOWNLOAD_TOTAL_BYTES_FIELD = "download_total_bytes";
    public static final String CLICK_TRIGGER_FIELD = "click_trigger";

    /**
     * This int and the one at `SDK_AD_LOAD_ERROR_CODE` are values, not key names, unlike the
     * String constants that surround them.
     */
    public static final int SDK_INIT_ERROR_CODE = 3001;

    public static final int SDK_AD_LOAD_ERROR_CODE = 3006;
    public static final String HEIGHT_FIELD = "height";
    public static final String WIDTH_FIELD = "width";
    public static final String VIDEO_DURATION_FIELD = "video_duration";
    public static final String PERMISSION_FIELD = "permission";
    public static final String IS_FIRST_FIELD = "is_first";
    public static final String ATTEMPT_ID_FIELD = "attempt_id";
    public static final String IS_ITEM_FIELD = "is_item";
    public static final String OFFSET_FIELD = "offset";
    public static final String COUNT_FIELD = "count";
    public static final String EXPRESS_VIEW_WIDTH_FIELD = "express_view_width";
    public static final String EXPRESS_VIEW_HEIGHT_FIELD = "express_view_height";
    public static final String BIDDING_TYPE_FIELD = "bidding_type";
    public static final String PRICE_FIELD = "price";
    public static final String FIRST_PRICE_FIELD = "first_price";
    public static final String SECOND_PRICE_FIELD = "second_price";
    public static final String DOWNLOAD_TOTAL_CURR_BYTES_FIELD = "download_total_curr_bytes";
    public static final String AD_ORIGIN_TRACK_ID_FIELD = "ad_origin_track_id";
    public static final String AD_TRACK_ID_FIELD = "ad_track_id";
    public static final String INIT_TIME_FIELD = "init_time";
    public static final String DELAY_FIELD = "delay";
    public static final String REWARD_AMOUNT_FIELD = "reward_amount";
    public static final String REWARD_NAME_FIELD = "reward_name";
    public static final String REWARD_VERIFY_FIELD = "reward_verify";
    public static final String CLICK_UP_X_FIELD = "click_up_x";
    public static final String CLICK_UP_Y_FIELD = "click_up_y";
    public static final String SHAKE_ACCELERATION_FIELD = "shake_acceleration";
    public static final String SHAKE_ROTATION_FIELD = "shake_rotation";
    public static final String SHAKE_DURATION_MS_FIELD = "shake_duration_ms";
    public static final String IS_IN_CLICK_VIEW_FIELD = "is_in_click_view";
    public static final String TRACK_ID_FIELD = "track_id";
    public static final String WIN_BIDDER_FIELD = "win_bidder";
    public static final String LOSS_REASON_FIELD = "loss_reason";
    public static final String LUA_DEBUG_INFO_FIELD = "lua_debug_info";
    public static final String LUA_PARAMS_FIELD = "lua_params";
    public static final String ERROR_REQUEST_BODY_FIELD = "error_request_body";
    /**
     * These keys use a short "ss_" prefix, so the constant names do not match their text. Search
     * for the string when tracing usage.
     */
    public static final String SCREENSHOT_BASE64_FIELD = "ss_base64";
    public static final String SCREENSHOT_BASE64_NAME_FIELD = "ss_name";
    public static final String SCREENSHOT_BASE64_SIZE_FIELD = "ss_size";
    public static final String REQUEST_OFFSET_FIELD = "request_offset";
    public static final String SKIP_REASON_FIELD = "skip_reason";
}
