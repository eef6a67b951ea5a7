/*
 * Groups attribute resource ids into two arrays, one of three theme colour attributes and one of
 * three layout attributes.
 */
package app.settings;

public abstract class AttrIds {
    public static final int[] themeAttrs = {R.attr.dialogPrimaryTextColor, R.attr.dialogSecondaryTextColor, R.attr.globalAccentColor};
    public static final int[] layoutAttrs = {R.attr.KLayoutHorizontalChain, R.attr.fixMinHeight, R.attr.fixMinWidth};
}
