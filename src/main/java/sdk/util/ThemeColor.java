package sdk.util;

/**
 * Color choices for theming; entries carry no values beyond their names.
 */
public enum ThemeColor {
    /**
     * Light blue color
     */
    LIGHT_BLUE,

    /**
     * Dark blue color
     */
    DARK_BLUE,

    /**
     * Red color
     */
    RED,

    /**
     * Green color
     */
    GREEN,

    /**
     * Black color
     */
    BLACK;
}
