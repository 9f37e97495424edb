/*
 * Package-private string constants naming the columns of a badge record.
 */
package com.tordalia.utils;

interface BadgeColumns {
    String ID = "_id";

    String PACKAGE = "package";

    String CLASS = "class";

    String BADGE_COUNT = "badgecount";

    String ICON = "icon";
}
