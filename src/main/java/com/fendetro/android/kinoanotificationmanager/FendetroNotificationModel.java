/*
 * Holds the fields of the richPush JSON, which Gson fills in by field name, together with getters,
 * chainable setters and predicates that choose the notification style. The text fields start empty
 * rather than null, so keys missing from the JSON keep those defaults, because Gson uses the
 * no-argument constructor. Only color starts as null.
 */
package com.fendetro.android.kinoanotificationmanager;

public class FendetroNotificationModel {
    private String title = "";
    private String text = "";
    private String image = "";
    private String expandableImage = "";
    private String bannerImage = "";
    private String icon = "";
    private String sound = "";
    private String color;

    public String getTitle() {
        return title;
    }

    public FendetroNotificationModel setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getText() {
        return text;
    }

    public FendetroNotificationModel setText(String text) {
        this.text = text;
        return this;
    }

    public String getImage() {
        return image;
    }

    public FendetroNotificationModel setImage(String image) {
        this.image = image;
        return this;
    }

    public String getExpandableImage() {
        return expandableImage;
    }

    public FendetroNotificationModel setExpandableImage(String expandableImage) {
        this.expandableImage = expandableImage;
        return this;
    }

    public String getBannerImage() {
        return bannerImage;
    }

    public FendetroNotificationModel setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
        return this;
    }

    public String getIcon() {
        return icon;
    }

    public FendetroNotificationModel setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public String getSound() {
        return sound;
    }

    public FendetroNotificationModel setSound(String sound) {
        this.sound = sound;
        return this;
    }

    public String getColor() {
        return color;
    }

    /**
     * Expects one leading character such as "#" followed by hex digits, parsed as a long so that
     * 8-digit ARGB fits before the cast. For example, "#80FF0000" becomes 2164195328 and then
     * -2130771968. Throws on null or malformed values, and createNotification checks HasColor
     * first.
     */
    public int getColorInt() {
        return (int)Long.parseLong(color.substring(1), 16);
    }

    public FendetroNotificationModel setColor(String color) {
        this.color = color;
        return this;
    }

    /**
     * A non-empty bannerImage URL selects the banner layout, which createNotification tries before
     * the expandable one.
     */
    public boolean IsBannerNotification() {
            return bannerImage != null && !bannerImage.isEmpty();
    }

    public boolean IsExpandableNotification() {
            return expandableImage != null && !expandableImage.isEmpty();
    }

    /**
     * The fallback style, true only when neither bannerImage nor expandableImage is set.
     */
    public boolean IsRegularNotification() {

            return !IsBannerNotification() && !IsExpandableNotification();
    }

    public boolean HasColor() {
        return color != null && !color.isEmpty();
    }

}
