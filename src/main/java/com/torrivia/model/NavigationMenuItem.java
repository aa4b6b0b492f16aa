/*
 * Holds the data for one navigation menu entry: account fields (avatar, business name, username)
 * plus primary and secondary icon-and-text parts. Items are made through the nested ItemBuilder,
 * whose chainable setters collect values and whose createNavigationMenuItem passes the builder to
 * the public constructor, which copies every field. A built item has no setters, so its fields
 * don't change after construction.
 */
package com.torrivia.model;

import android.graphics.Bitmap;

public final class NavigationMenuItem {

    /**
     * isAccountElement, isPrimaryItem and isSecondaryItem are independent flags; nothing here
     * stops more than one from being true or all from being false.
     */
    private boolean isAccountElement;

    /**
     * Only the reference is stored, so the item and its builder share the same Bitmap object.
     */
    private Bitmap avatarImage;

    private String businessName;

    private String username;

    private boolean isPrimaryItem;

    /**
     * The drawable resource id of the icon.
     */
    private int primaryIconResId;

    private String primaryIconNameText;

    private boolean isSecondaryItem;

    private int secondaryIconResId;

    private String secondaryIconNameText;

    /**
     * Private, so outside code must go through the builder-taking constructor.
     */
    private NavigationMenuItem(){}

    public boolean isAccountElement() {
        return isAccountElement;
    }

    public Bitmap getAvatarImage() {
        return avatarImage;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getUsername() {
        return username;
    }

    public boolean isPrimaryItem() {
        return isPrimaryItem;
    }

    public int getPrimaryIconResId() {
        return primaryIconResId;
    }

    public String getPrimaryIconNameText() {
        return primaryIconNameText;
    }

    public int getSecondaryIconResId() {
        return secondaryIconResId;
    }

    public String getSecondaryIconNameText() {
        return secondaryIconNameText;
    }

    /**
     * Copies the builder's fields one by one, so later setter calls on the same builder don't
     * change this item and one builder can create several items sharing earlier settings. A null
     * builder throws NullPointerException on the first read.
     */
    public NavigationMenuItem(ItemBuilder itemBuilder) {

        this.isAccountElement = itemBuilder.isAccountElement;

        this.avatarImage = itemBuilder.avatarImage;
        this.businessName = itemBuilder.businessName;
        this.username = itemBuilder.username;

        this.isPrimaryItem = itemBuilder.isPrimaryItem;
        this.primaryIconResId = itemBuilder.primaryIconResId;
        this.primaryIconNameText = itemBuilder.primaryIconNameText;

        this.isSecondaryItem = itemBuilder.isSecondaryItem;
        this.secondaryIconResId = itemBuilder.secondaryIconResId;
        this.secondaryIconNameText = itemBuilder.secondaryIconNameText;
    }

    /**
     * Unset fields keep Java defaults, so a builder with no setters called yields an item whose
     * getters return false, 0 and null.
     */
    public static class ItemBuilder{

        //definition of the menu element
        private boolean isAccountElement;

        private Bitmap avatarImage;

        private String businessName;

        private String username;

        private boolean isPrimaryItem;

        private int primaryIconResId;

        private String primaryIconNameText;

        private boolean isSecondaryItem;

        private int secondaryIconResId;

        private String secondaryIconNameText;

        /**
         * Each setter stores its value and returns this, so calls chain, e.g. new
         * ItemBuilder().setIsPrimaryItem(true).setPrimaryIconNameText(text).createNavigationMenuItem().
         */
        public NavigationMenuItem.ItemBuilder setIsAccountElement(boolean isAccountElement) {
            this.isAccountElement = isAccountElement;
            return this;
        }

        public NavigationMenuItem.ItemBuilder setAvatarImage(Bitmap avatarImage) {
            this.avatarImage = avatarImage;
            return this;
        }

        public NavigationMenuItem.ItemBuilder setBusinessName(String businessName) {
            this.businessName = businessName;
            return this;
        }

        public NavigationMenuItem.ItemBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        public NavigationMenuItem.ItemBuilder setIsPrimaryItem(boolean isPrimaryItem) {
            this.isPrimaryItem = isPrimaryItem;
            return this;
        }

        public NavigationMenuItem.ItemBuilder setPrimaryIconResId(int primaryIconResId) {
            this.primaryIconResId = primaryIconResId;
            return this;
        }

        public NavigationMenuItem.ItemBuilder setPrimaryIconNameText(String primaryIconNameText) {
            this.primaryIconNameText = primaryIconNameText;
            return this;
        }

        public NavigationMenuItem.ItemBuilder setIsSecondaryItem(boolean isSecondaryItem) {
            this.isSecondaryItem = isSecondaryItem;
            return this;
        }

        public NavigationMenuItem.ItemBuilder setSecondaryIconResId(int secondaryIconResId) {
            this.secondaryIconResId = secondaryIconResId;
            return this;
        }

        public NavigationMenuItem.ItemBuilder setSecondaryIconNameText(String secondaryIconNameText) {
            this.secondaryIconNameText = secondaryIconNameText;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new item from the builder's current
         * values.
         */
        public NavigationMenuItem createNavigationMenuItem(){return new NavigationMenuItem(this);}
    }
}
