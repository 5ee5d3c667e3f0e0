/*
 * Hosts one fragment at a time in R.id.content and switches between the PIP resource list and a
 * settings list. Each switch reuses the fragment already in the container when it has the right
 * type, otherwise replaces it. It then builds a fresh presenter around that fragment, using a
 * ThreadedPipLoader over the online loader. inSettings tracks which fragment is shown: it decides
 * whether the options menu is inflated and whether the toolbar navigation button returns to the
 * PIP list or leaves the activity. The is_fromhome extra is passed on to the PIP fragment.
 */
package org.ixvoro.videoeffect.remotetask;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.weldelix.musiclibrary.ui.BaseActivity;

import org.ixvoro.pip.OnlinePipLoader;
import org.ixvoro.pip.ThreadedPipLoader;
import org.ixvoro.base.util.FragmentUtils;
import org.ixvoro.videoeffect.R;
import org.ixvoro.videoeffect.remotetask.list.PipResPresenter;
import org.ixvoro.videoeffect.remotetask.list.RemoteTaskFragment;
import org.ixvoro.videoeffect.remotetask.list.RemoteTaskView;

public class PIPRemoteTaskActivity extends BaseActivity implements View.OnClickListener {

    private boolean inSettings = false;
    /**
     * Read from the is_fromhome extra, defaulting to false, and forwarded to
     * PipRemoteFragment.newInstance.
     */
    private boolean fromHome=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pip_remote_task);
        if(getIntent()!=null){
            fromHome=getIntent().getBooleanExtra("is_fromhome",false);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setTitleTextColor(getResources().getColor(R.color.color_text_title_dark));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this);

        showPipFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is hidden while settings are shown; invalidateOptionsMenu after each switch
        // makes this method run again.
        if (!inSettings) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            getSupportActionBar().setTitle("Setting");
            inSettings = true;
            showSettings();
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // From settings, the navigation icon goes back to the PIP list; otherwise it acts as back.
        if (inSettings) {
            inSettings = false;
            showPipFragment();
            invalidateOptionsMenu();
        } else
            onBackPressed();
    }

    private void showSettings() {

        Fragment settingsFragment = getSupportFragmentManager().findFragmentById(R.id.content);

        if (settingsFragment == null || !(settingsFragment instanceof RemoteTaskFragment)) {
            settingsFragment = RemoteTaskFragment.newInstance();
            FragmentUtils.replaceFragment(getSupportFragmentManager(), settingsFragment, R.id.content);
        }
        // The presenter is kept in no field here; it is only handed the fragment as its view.
        new PipResPresenter(new ThreadedPipLoader(null, OnlinePipLoader.getInstance2(this)),
                (RemoteTaskView) settingsFragment,
                this);
    }

    private void showPipFragment() {

        getSupportActionBar().setTitle("PIP");

        Fragment pipFragment = getSupportFragmentManager().findFragmentById(R.id.content);

        if (pipFragment == null || !(pipFragment instanceof PipRemoteFragment)) {
            pipFragment = PipRemoteFragment.newInstance(fromHome);
            FragmentUtils.replaceFragment(getSupportFragmentManager(), pipFragment, R.id.content);
        }
         // PipRemotePresenter's constructor calls setPresenter on the fragment, which links view
         // and presenter both ways.
         new PipRemotePresenter(new ThreadedPipLoader(null, OnlinePipLoader.getInstance2(this)),
         (PipRemoteView) pipFragment);
    }
}
