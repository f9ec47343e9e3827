package ru.talvinex.common;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * An activity with a sliding side menu.
 */
public interface SlidingActivity {

    SlidingMenu getSlidingMenu();

}
