/*
 * Builds the shared screen frame: a toolbar, a drawer layout and a container into which subclasses
 * inflate their own layout with setContentLayout. Subclasses choose the mode by setting
 * hasDrawerMenu and hasDrawerIcon before calling super.onCreate. With a drawer menu a toggle is
 * attached; without one the drawer is locked closed and the home button acts as back. Back
 * handling first closes an open drawer, otherwise it starts backIntent if one is set and finishes
 * the activity. Subclasses can take over the home button through toolbarBackPressed, and an
 * options menu is inflated only after setMenuLayout gives a non-zero id.
 */
package com.selvitra.deeplog.activities.base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.SupportActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.selvitra.deeplog.R;

/**
 * Base class for every activities containing Navigation Drawer layout
 *
 */
public class BaseNavigationActivity extends BaseHttpRequestActivity {

    private static String TAG = "BaseNavigationActivity";

    protected Toolbar toolbar;
    protected DrawerLayout drawer;
    protected CoordinatorLayout coordinatorLayout;

    protected int menuID;
    /**
     * onCreate reads this once, so changing it later (for example through drawerMenuDisabled) only
     * affects later calls to showNavigationIcon.
     */
    protected boolean hasDrawerMenu = true;
    protected boolean hasDrawerIcon = true;

    /**
     * Used only by the toolbar home button; the hardware back button passes null instead.
     */
    public Intent backIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_navigation);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_selvitra));
        setSupportActionBar(toolbar);
        this.setTitle("");

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if(hasDrawerMenu) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                }

                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }

                @Override
                public void onDrawerStateChanged(int i) {
                }
            };
            drawer.setStatusBarBackgroundColor(0xFFFFFF);
            drawer.setScrimColor(ContextCompat.getColor(this, R.color.colorOverlay));

            drawer.addDrawerListener(toggle);
            // syncState makes the toolbar icon match whether the drawer is currently open or
            // closed.
            toggle.syncState();
        }
        else {
            // With no drawer menu, the drawer cannot be opened by swiping, and hasDrawerIcon
            // decides whether the toolbar shows a home button.
            this.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(hasDrawerIcon);
            this.getSupportActionBar().setHomeButtonEnabled(hasDrawerIcon);
        }

        this.coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinatorLayout);
    }

    @Override
    public void onBackPressed() {
        // The hardware back button ignores backIntent and only closes the drawer or finishes the
        // activity.
        backPressed(null);
    }

    protected boolean toolbarBackPressed() {
        return true;
    }

    protected void backPressed(Intent backIntent)
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // An open drawer is closed first, so one back press closes the drawer and the next one
        // leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            if(backIntent!=null) {
                startActivity(backIntent);
                overridePendingTransition(0,0);
            }

            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menuID stays 0 until setMenuLayout is called, so until then no menu is inflated, but
        // true is still returned.
        if (this.menuID != 0) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(this.menuID, menu);
            MenuItem item = menu.findItem(R.id.action_logout);
            if(item != null) {
                SpannableString spanString = new SpannableString(item.getTitle());
                // Only the logout item, if the inflated menu has one, gets its whole title colored
                // red.
                spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, spanString.length(), 0);
                item.setTitle(spanString);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The default toolbarBackPressed returns true, so backPressed runs unless a
                // subclass returns false after handling the press itself.
                if(toolbarBackPressed())
                    backPressed(backIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /******************** setter functions **************************/

    protected void setContentLayout(int layoutId) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout_* attributes of the inflated root are not applied. Index 0
        // puts the content first among the container's children, so it is drawn below any views
        // that come after it.
        View contentView = inflater.inflate(layoutId, null, false);

        RelativeLayout parentActivityLayout = (RelativeLayout) findViewById(R.id.content_base_navigation);
        parentActivityLayout.addView(contentView, 0);
    }


    protected void setMenuLayout(int menuID) {
        this.menuID = menuID;
        // invalidateOptionsMenu makes the system call onCreateOptionsMenu again, which now sees
        // the new menuID.
        invalidateOptionsMenu();
    }

    protected void setSubtitle(CharSequence title) {
        this.toolbar.setSubtitle(title);
    }

    protected void drawerMenuDisabled() {
        // This only changes the flag; a drawer toggle that is already attached stays in place.
        this.hasDrawerMenu = false;
    }


    protected void hideNavigationIcon() {
        // The drawer is locked closed together with hiding the home button, so it cannot be swiped
        // open while the icon is hidden.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getSupportActionBar().setHomeButtonEnabled(false);
    }

    protected void hideToolbar() {
        hideNavigationIcon();
        // hideNavigationIcon runs first, so the drawer is also locked closed while the toolbar is
        // hidden.
        toolbar.setVisibility(View.GONE);
    }

    protected void showNavigationIcon() {
        if(hasDrawerMenu) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setStatusBarBackgroundColor(0xFFFFFF);
            drawer.setScrimColor(ContextCompat.getColor(this, R.color.colorOverlay));
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            // Clears the lock that hideNavigationIcon set.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    private void startSupportActivity() {
        Intent intent = new Intent(getApplicationContext(), SupportActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0,0);
        finish();
    }



}
