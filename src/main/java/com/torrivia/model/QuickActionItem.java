/*
 * Holds one entry of a quick action list, flagged as a header and/or a menu item with an icon and
 * text. Items are built through QuickActionMenuBuilder, whose chainable setters feed the public
 * constructor.
 */
package com.torrivia.model;

public final class QuickActionItem {

    //definition of the menu element
    private boolean isHeader;

    private boolean isMenuItem;

    private int menuItemIcon;

    private String menuItemText;

    /**
     * Private, so items come only from the builder-taking constructor.
     */
    private QuickActionItem(){}

    public boolean isHeader() {
        return isHeader;
    }

    public boolean isMenuItem() {
        return isMenuItem;
    }

    public int getMenuItemIcon() {
        return menuItemIcon;
    }

    public String getMenuItemText() {
        return menuItemText;
    }

    /**
     * Copies the four builder fields at this moment, so later builder changes don't reach this
     * item.
     */
    public QuickActionItem(QuickActionMenuBuilder quickActionMenuBuilder) {
        this.isHeader = quickActionMenuBuilder.isHeader;
        this.isMenuItem = quickActionMenuBuilder.isMenuItem;
        this.menuItemIcon = quickActionMenuBuilder.menuItemIcon;
        this.menuItemText = quickActionMenuBuilder.menuItemText;
    }

    /**
     * Fields left unset stay false, 0 or null; nothing checks that isHeader and isMenuItem differ,
     * so both or neither may be true.
     */
    public static class QuickActionMenuBuilder{

        //definition of the menu element
        private boolean isHeader;

        private boolean isMenuItem;

        private int menuItemIcon;

        private String menuItemText;

        public QuickActionMenuBuilder setIsHeader(boolean isHeader) {
            this.isHeader = isHeader;
            return this;
        }

        public QuickActionMenuBuilder setIsMenuItem(boolean isMenuItem) {
            this.isMenuItem = isMenuItem;
            return this;
        }

        public QuickActionMenuBuilder setMenuItemIcon(int menuItemIcon) {
            this.menuItemIcon = menuItemIcon;
            return this;
        }

        public QuickActionMenuBuilder setMenuItemText(String menuItemText) {
            this.menuItemText = menuItemText;
            return this;
        }

        /**
         * Each call builds a fresh item from the current values, so the builder can be reused.
         */
        public QuickActionItem createMenuItem(){return new QuickActionItem(this);}
    }
}
