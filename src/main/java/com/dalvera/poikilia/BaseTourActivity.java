/*
 * Shared base for tour screens that builds the options menu from one menu resource and routes its
 * items. About, help and settings each start their own activity. Reload calls onRefresh, which
 * subclasses can override to do the actual work.
 */
package com.dalvera.poikilia;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class BaseTourActivity extends com.dalvera.poikilia.NoSearchActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_tours, menu);
        
        // The help item is removed after inflation, so when the flag is false it never appears.
        if (Config.DISPLAY_HELP_MENU_ITEM == false)
        {
        	menu.removeItem(R.id.help);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true when the item is one of the four handled ids; any other id sets it to false
        // so the selection is reported as not consumed.
        boolean result = true;
        final int id = item.getItemId();
        
        // About
        if (id == R.id.about) {
    		Intent intent = new Intent();
    		intent.setClass(this, AboutActivity.class);
    		startActivity(intent);

        // Help
        } else if (id == R.id.help) {
    		Intent intent = new Intent();
    		intent.setClass(this, HelpActivity.class);
    		startActivity(intent);

        // Settings
        } else if (id == R.id.settings) {
            Intent intent = new Intent();
            intent.setClass(this, AppPreferences.class);
            startActivity(intent);

        // Reload
        } else if (id == R.id.reload) {
    		// Nothing is reloaded here; the effect depends entirely on a subclass override of
    		// onRefresh.
    		onRefresh();

        } else {
            result = false;
        }
        
        return result;
    }
    
    /**
     * The default does nothing and returns true; onOptionsItemSelected ignores the returned value.
     */
    public Boolean onRefresh() {
    	return true;
    }
}
