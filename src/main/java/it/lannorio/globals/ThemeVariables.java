/*
 * Reads display preferences once per activity (image position, theme code and font size) and turns
 * them into the row and native-ad layout ids, an image corner transformation and the primary and
 * secondary text colours. The two bindViewHolderThemed overloads fill a FeedBaseViewHolder from
 * either a live FeedItem or a stored ReadItemModel, colouring the text by read state and showing
 * one icon of each star and read-later pair. Both then call applyTheme, which sizes the text and
 * loads or hides the row image with Picasso. The theme values they use come from the
 * themesVariables parameter, not from the instance the method is called on.
 */
package it.lannorio.globals;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import it.lannorio.Adapters.FeedBaseViewHolder;
import it.lannorio.DataBase.ReadItemManager;
import it.lannorio.RealmModels.ReadItemModel;
import it.lannorio.models.FeedItem;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.Utils;

import androidx.core.content.ContextCompat;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class ThemeVariables {

    /**
     * Stays null for the condensed theme "C", which makes applyTheme load images without any
     * rounding transformation.
     */
    public RoundedCornersTransformation roundCorners;
    public LayoutInflater inflater;
    public String defaultImgPos;
    /**
     * Image position code: "L" and "T" select the left and top layouts; any other value, including
     * the fallback "R", selects the plain layout.
     */
    public String imgPosition;
    public String defaultAppTheme;
    /**
     * Theme code: "R", "MC" and "C" each select their own layout family; any other value,
     * including the fallback "M", uses the standard layouts.
     */
    public String appTheme;
    /**
     * Width in pixels that images are resized to; applyTheme passes height 0 so the height follows
     * the image's aspect ratio.
     */
    public int imageWidth;
    /**
     * Title text size in sp; the initial -1 means unset, and any value not above 0 leaves the
     * layout's own sizes untouched.
     */
    public int fontsize = -1;
    public int rowLayout;
    public int nativeAdLayout;
    /**
     * Chosen together with the layout: 2 for the rounded top layout and all condensed layouts, 3
     * for every other combination.
     */
    public int nativeAdImageAspectRatio;

    public int primaryColor;
    public int secondaryColor;

    /**
     * Constructor for ThemeVariables. Sets the default values
     */
    public ThemeVariables(Activity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // A default image position held in Globals takes precedence; otherwise the stored
        // remote-config value is read, falling back to the string resource.
        defaultImgPos = Globals.getInstance().defaultImagePosition;
        if (defaultImgPos != null) {
            ThemeVariables.this.defaultImgPos = defaultImgPos;
        } else {
            defaultImgPos = settings.getString("ImagePosDefaultFromRemoteConfig", activity.getString(R.string.defaultImagePosition));
        }
        // An empty default becomes "R", which the layout choice treats as neither left nor top,
        // giving the plain layout.
        if ("".equals(defaultImgPos)) defaultImgPos = "R";
        imgPosition = settings.getString("imgPosition", defaultImgPos);

        defaultAppTheme = activity.getString(R.string.defaultAppTheme);
        if ("".equals(defaultAppTheme)) defaultAppTheme = "M";
        appTheme = settings.getString("appTheme", defaultAppTheme);

        // Font size is stored as a string; "-1" or a value that fails to parse leaves fontsize at
        // -1, while for example "18" gives 18.
        String sttfntsz = settings.getString("fontSize", "-1");
        if (sttfntsz != null && !"-1".equals(sttfntsz)) {
            try {
                fontsize = Integer.parseInt(sttfntsz);
            } catch (Exception ex) {
            }
        }

        if ("C".equals(appTheme)) {
            roundCorners = null;
        } else if ("R".equals(appTheme)) {
            // Both rounded variants use margin 0 and differ only in the radius dimension, the
            // rounded theme having its own.
            roundCorners = new RoundedCornersTransformation(activity.getResources().getDimensionPixelSize(R.dimen.list_item_round_corner_radius_rounded_theme), 0);
        } else {
            roundCorners = new RoundedCornersTransformation(activity.getResources().getDimensionPixelSize(R.dimen.list_item_round_corner_radius), 0);
        }
        imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.list_item_image_width);
        inflater = activity.getLayoutInflater();
        // Layout is picked by theme, then by image position; for example theme "C" with position
        // "T" yields the condensed top row layout, the condensed top ad layout and ratio 2.
        if ("R".equals(appTheme)) { // rounded theme
            if ("L".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_left_rounded;
                nativeAdLayout = R.layout.admob_native_ad_left_rounded;
                nativeAdImageAspectRatio = 3;
            } else if ("T".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_top_rounded;
                nativeAdLayout = R.layout.admob_native_ad_top_rounded;
                nativeAdImageAspectRatio = 2;
            } else {
                rowLayout = R.layout.list_item_rounded;
                nativeAdLayout = R.layout.admob_native_ad_rounded;
                nativeAdImageAspectRatio = 3;
            }
        } else if ("MC".equals(appTheme)) { // three dot theme
            if ("L".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_left_three_dot;
                nativeAdLayout = R.layout.admob_native_ad_left_three_dot;
                nativeAdImageAspectRatio = 3;
            } else if ("T".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_top_three_dot;
                nativeAdLayout = R.layout.admob_native_ad_top_three_dot;
                nativeAdImageAspectRatio = 3;
            } else {
                rowLayout = R.layout.list_item_three_dot;
                nativeAdLayout = R.layout.admob_native_ad_three_dot;
                nativeAdImageAspectRatio = 3;
            }
        } else if ("C".equals(appTheme)) { // condensed theme
            if ("L".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_left_condensed;
                nativeAdLayout = R.layout.admob_native_ad_left_condensed;
                nativeAdImageAspectRatio = 2;
            } else if ("T".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_top_condensed;
                nativeAdLayout = R.layout.admob_native_ad_top_condensed;
                nativeAdImageAspectRatio = 2;
            } else {
                rowLayout = R.layout.list_item_condensed;
                nativeAdLayout = R.layout.admob_native_ad_condensed;
                nativeAdImageAspectRatio = 2;
            }
        } else { // any other theme
            if ("L".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_left;
                nativeAdLayout = R.layout.admob_native_ad_left;
                nativeAdImageAspectRatio = 3;
            } else if ("T".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_top;
                nativeAdLayout = R.layout.admob_native_ad_top;
                nativeAdImageAspectRatio = 3;
            } else {
                rowLayout = R.layout.list_item;
                nativeAdLayout = R.layout.admob_native_ad;
                nativeAdImageAspectRatio = 3;
            }
        }

        // Utils resolves each theme attribute to a colour resource id, which ContextCompat turns
        // into a colour value for this activity's theme.
        primaryColor = ContextCompat.getColor(activity, Utils.getResIdFromAttribute(activity, R.attr.mytheme_textColor));
        secondaryColor = ContextCompat.getColor(activity, Utils.getResIdFromAttribute(activity, R.attr.mytheme_textColorSecondary));

    }

    /**
     * Binds a feed item to the FeedBaseViewHolder using the given theme variables.
     */
    public void bindViewHolderThemed(final LannorioRssReaderActivity activity, ThemeVariables themesVariables, FeedBaseViewHolder holder, FeedItem item, boolean hightlightRead) {
        // Titles may carry HTML markup; on API 24 and later the compact mode flag is passed, older
        // versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.tv1.setText(Html.fromHtml(item.Title.toString(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            holder.tv1.setText(Html.fromHtml(item.Title.toString()));
        }

        ReadItemManager readItemManager = ReadItemManager.getInstance();
        // Read state is looked up by the item's link, and only when highlighting is requested;
        // otherwise all three texts use the primary colour.
        if (hightlightRead && readItemManager.isRead(item.Link)) {
            holder.tv1.setTextColor(themesVariables.secondaryColor);
            holder.tvCat.setTextColor(themesVariables.secondaryColor);
            holder.tvDate.setTextColor(themesVariables.secondaryColor);
        } else {
            holder.tv1.setTextColor(themesVariables.primaryColor);
            holder.tvCat.setTextColor(themesVariables.primaryColor);
            holder.tvDate.setTextColor(themesVariables.primaryColor);
        }

        // A recycled row is cleared where the item has no date or category.
        if (item.PubDate != null) {
            // Shows the preformatted date string, while the null check is made on the raw
            // publication date.
            holder.tvDate.setText(item.PrettyPubDate);


        } else {
            holder.tvDate.setText("");
        }

        if (item.Category != null) {
            holder.tvCat.setText(item.Category);
        } else {
            holder.tvCat.setText("");
        }

        // Category and date are set 4 sp smaller than the title; for example fontsize 18 gives an
        // 18 sp title and 14 sp labels.
        if (themesVariables.fontsize > 0) {
            holder.tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, themesVariables.fontsize);
            holder.tvCat.setTextSize(TypedValue.COMPLEX_UNIT_SP, themesVariables.fontsize - 4);
            holder.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, themesVariables.fontsize - 4);
        }
        applyTheme(activity, themesVariables, holder, item.Img);

        // Each icon pair is handled only when the layout has both views; then exactly one is
        // visible, chosen by the manager's state keyed by link and publication date.
        if (holder.starButtonEmpty != null && holder.starButtonFull != null) {
            if (readItemManager.isStarred(item.Link, item.PubDate)) {

                holder.starButtonEmpty.setVisibility(View.GONE);
                holder.starButtonFull.setVisibility(View.VISIBLE);
            } else {
                holder.starButtonEmpty.setVisibility(View.VISIBLE);
                holder.starButtonFull.setVisibility(View.GONE);
            }
        }
        if (holder.readLaterButtonEmpty != null && holder.readLaterButtonFull != null) {

            if (readItemManager.isReadLater(item.Link, item.PubDate)){

                holder.readLaterButtonEmpty.setVisibility(View.GONE);
                holder.readLaterButtonFull.setVisibility(View.VISIBLE);
            } else {
                holder.readLaterButtonEmpty.setVisibility(View.VISIBLE);
                holder.readLaterButtonFull.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds a stored item to the FeedBaseViewHolder using the given theme variables.
     */
    public void bindViewHolderThemed(final LannorioRssReaderActivity activity, ThemeVariables themesVariables, FeedBaseViewHolder holder, ReadItemModel item, boolean highlightRead) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.tv1.setText(Html.fromHtml(item.realmGet$Title().toString(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            holder.tv1.setText(Html.fromHtml(item.realmGet$Title().toString()));
        }

        ReadItemManager readItemManager = ReadItemManager.getInstance();
        // Stored items use their url as the read-state key.
        if (highlightRead && readItemManager.isRead(item.realmGet$url())) {
            holder.tv1.setTextColor(themesVariables.secondaryColor);
            holder.tvCat.setTextColor(themesVariables.secondaryColor);
            holder.tvDate.setTextColor(themesVariables.secondaryColor);
        } else {
            holder.tv1.setTextColor(themesVariables.primaryColor);
            holder.tvCat.setTextColor(themesVariables.primaryColor);
            holder.tvDate.setTextColor(themesVariables.primaryColor);
        }

        if (item.realmGet$PubDate() != null) {
            holder.tvDate.setText(activity.pt.format(item.realmGet$PubDate()));
        } else {
            holder.tvDate.setText("");
        }

        // The feed name takes precedence over the category in the label; with neither, the label
        // is cleared so a recycled row shows no stale text.
        if (item.realmGet$Feed() != null) {
            holder.tvCat.setText(item.realmGet$Feed());
        } else if (item.realmGet$Category() != null) {
            holder.tvCat.setText(item.realmGet$Category());
        } else {
            holder.tvCat.setText("");
        }

        applyTheme(activity, themesVariables, holder, item.realmGet$Img());

        if (holder.starButtonEmpty != null && holder.starButtonFull != null) {
            // The flags are boxed, so a null value counts as not starred, and likewise below as
            // not marked for reading later.
            if (item.realmGet$isStarred() != null && item.realmGet$isStarred()) {
                holder.starButtonEmpty.setVisibility(View.GONE);
                holder.starButtonFull.setVisibility(View.VISIBLE);
            } else {
                holder.starButtonEmpty.setVisibility(View.VISIBLE);
                holder.starButtonFull.setVisibility(View.GONE);
            }
        }
        if (holder.readLaterButtonEmpty != null && holder.readLaterButtonFull != null) {
            if (item.realmGet$isReadLater() != null && item.realmGet$isReadLater()) {
                holder.readLaterButtonEmpty.setVisibility(View.GONE);
                holder.readLaterButtonFull.setVisibility(View.VISIBLE);
            } else {
                holder.readLaterButtonEmpty.setVisibility(View.VISIBLE);
                holder.readLaterButtonFull.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the text sizes, then shows and loads the image view, or hides it; with no image URL the
     * view is also given a null bitmap and zero padding, so a recycled row keeps nothing from an
     * earlier item.
     */
    public void applyTheme(final LannorioRssReaderActivity activity, ThemeVariables themeVariables, FeedBaseViewHolder holder, String imgUrl) {
        if (themeVariables.fontsize > 0) {
            holder.tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, themeVariables.fontsize);
            holder.tvCat.setTextSize(TypedValue.COMPLEX_UNIT_SP, themeVariables.fontsize - 4);
            holder.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, themeVariables.fontsize - 4);
        }

        if (imgUrl != null && !imgUrl.isEmpty()) {
            // Image loading may be turned off by the activity's image setting, in which case the
            // image view is hidden, so a recycled row shows no earlier picture.
            boolean automaticImageLoading = LannorioRssReaderActivity.automaticImageLoading(activity.imagesLoad, activity);
            if (automaticImageLoading) {
                final ImageView iv = holder.iv;
                // Made visible first because a recycled row may have had its image view hidden by
                // an earlier failed load or an item without an image.
                iv.setVisibility(View.VISIBLE);
                try {
                    if (themeVariables.roundCorners != null) {
                        // Requests the URL adjusted by Utils for the activity's maximum image
                        // size, decodes it as RGB_565, shows the launcher icon while loading,
                        // scales to imageWidth inside the bounds and applies the rounding; a
                        // failed load hides the view and logs the error.
                        Picasso.get().load(Utils.getImageUrl(imgUrl, activity.state.maxImageSize)).config(Bitmap.Config.RGB_565).placeholder(R.mipmap.ic_launcher).resize(themeVariables.imageWidth, 0).centerInside().transform(themeVariables.roundCorners).into(holder.iv, new Callback() {
                            @Override
                            public void onSuccess() {
                            }
                            @Override
                            public void onError(Exception e) {
                                iv.setVisibility(View.GONE);
                                MyLog.d("Picasso", "Image onError", e);
                            }
                        });
                    } else {
                        // Same request without the corner transformation, used for the condensed
                        // theme where roundCorners is null.
                        Picasso.get().load(Utils.getImageUrl(imgUrl, activity.state.maxImageSize)).config(Bitmap.Config.RGB_565).placeholder(R.mipmap.ic_launcher).resize(themeVariables.imageWidth, 0).centerInside().into(holder.iv, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                                iv.setVisibility(View.GONE);
                                MyLog.d("Picasso", "Image onError", e);
                            }
                        });
                    }
                } catch (Exception ex) {
                    // An exception while building the request also hides the image view, so the
                    // row is laid out without a picture.
                    iv.setVisibility(View.GONE);
                }
            } else {
                holder.iv.setVisibility(View.GONE);
            }
        } else {
            holder.iv.setVisibility(View.GONE);
            holder.iv.setImageBitmap(null);
            holder.iv.setPadding(0, 0, 0, 0);
        }
    }
}
