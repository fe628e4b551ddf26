/*
 * Plain menu entry holding a title, an icon value and an identifier, with public fields that
 * callers read directly.
 */
package com.sylera.geegjob.menu;

public class MenuNavigationItem {

    public String menuTitle;
    public int menuIcon;
    public String menuIdentifier;
    public  Boolean      showRightMenuIcon = false;

    public MenuNavigationItem (String newTitle, int newIcon, String newIdentifier) {
        menuTitle = newTitle;
        menuIcon = newIcon;
        menuIdentifier = newIdentifier;
    }

    public MenuNavigationItem (String newTitle, String newIdentifier) {
        menuTitle = newTitle;
        // -1 fills the icon when none is passed.
        menuIcon = -1;
        menuIdentifier = newIdentifier;
    }
}
