// Stand-in for appcompat-v7's ActionBarDrawerToggle (not served by any registry): the app has no
// action bar, so the toggle is only the drawer listener that the activity extends.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    /**
     * Every method is empty, while the library's toggle drives an indicator icon.
     */
    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
    }

    public void syncState() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
