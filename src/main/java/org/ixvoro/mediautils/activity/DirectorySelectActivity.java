/*
 * Lets the user browse writable folders under the app storage root and return either the folder on
 * screen or a tapped file as the "SavePath" result. onCreate reads the "SelectDir" flag and the
 * root, then calls loadDirectory, which refills the shared names and paths lists and rebinds the
 * list view. Item taps call loadDirectory again to move between folders. Tapping a file stores its
 * path and clicks the confirm button, whose listener returns currentPath with the caller's "url"
 * and "fileName" extras and finishes.
 */
package org.ixvoro.mediautils.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import common.app.storage.AppStorage;
import org.ixvoro.mediautils.useless.IActivity;
import org.ixvoro.mediautils.widget.FileListAdapter;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class DirectorySelectActivity extends FragmentActivityTemplate_two implements IActivity {
    private ListView fileList;
    private FileListAdapter adapter;
    private TextView pathView;
    /**
     * names and paths are parallel lists: the label at each position belongs to the path at the
     * same position, and the click listener relies on that pairing.
     */
    private List<String> names = null;   //存放文件名称
    private List<String> paths = null;   //存放文件路径
    /**
     * Only a default; onCreate replaces it with the app storage root before the first load, and
     * loadDirectory compares against it.
     */
    private String rootPath = "/sdcard";
    private String currentPath;
    Button confirmButton = null;
    boolean selectDir = true;

    @SuppressWarnings("all")
     private void loadDirectory(String path) {
        File roodDir = new File(path);
        // A folder that is missing or not writable is ignored, so the label, lists and currentPath
        // keep their old values.
        if (roodDir.exists() && roodDir.canWrite()){
            // Only the label is rewritten: with a root of /storage/emulated/0/App, the folder
            // /storage/emulated/0/App/Music shows as /sdcard/Music, while currentPath keeps the
            // real path.
            String temPath = path.replace(rootPath, "/sdcard");
            pathView.setText(temPath);//设置当前文件目录路径
            currentPath = path;
            if (names == null) names = new ArrayList<>();
            // The lists are created once, then cleared and refilled in place, so the adapter built
            // on the first load is handed the same list objects each time.
            names.clear();
            if (paths == null) paths = new ArrayList<>();
            paths.clear();
            File[] files = roodDir.listFiles();//打开文件
            AppStorage.getRootDir().getAbsolutePath();
            // Outside the root, positions 0 and 1 hold the "goroot" and "goparent" entries; at the
            // root both are left out and real entries start at position 0.
            if(!path.equals(rootPath)){
                names.add("goroot");
                paths.add(rootPath);
                names.add("goparent");
                paths.add(roodDir.getParent());
            } //添加根目录和父目录的项
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // Names that start with a dot, such as .nomedia, are skipped.
                String fileName = file.getName();
                //判断是否隐藏文件
                if (fileName.indexOf(".") != 0) {
                    names.add(fileName);
                    //存放的是路径
                    paths.add(file.getPath());
                }
            }
            if(adapter == null) {
                adapter = new FileListAdapter(this, names, paths);
            }
            // setAdapter runs on every load so the view rebinds after the lists change; the click
            // listener is also set again each time.
            fileList.setAdapter(adapter);
            //添加点击
            fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Both pseudo-entries reload their stored path: the root, or the parent of the
                    // folder that was listed.
                    if("goparent".equals(names.get(position).toString())) {
                        loadDirectory(paths.get(position));
                    } else if("goroot".equals(names.get(position).toString())) {
                        loadDirectory(paths.get(position));
                    } else {
                        File file = new File(paths.get(position));
                        if (file.isDirectory()) {             //文件夹
                            // A folder that is not writable is only logged, and the current
                            // listing stays.
                            if (file.canWrite()) { //当用户点击一个文件夹时，读取当前文件夹下的所有文件（文件夹）
                                loadDirectory(paths.get(position));
                            } else {//没有权限
                                Log.e("DirectorySelectActivity", "Have no right to write!!!");
                            }
                        } else {//文件
                            final String filePath = file.getAbsolutePath();
                            // The path must be set before the confirm click, because confirm
                            // returns it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(confirmButton != null) {
                                        pathView.setText(filePath);
                                        currentPath = filePath;
                                        confirmButton.performClick();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_select_layout);
        Intent i = getIntent();
        if(i != null)
        selectDir = i.getBooleanExtra("SelectDir", true);
        // rootPath and pathView must both be set before loadDirectory, which compares against the
        // root and writes the label.
        rootPath = AppStorage.getRootDir().getAbsolutePath();
        pathView = (TextView) findViewById(R.id.tv_currentPath);
        fileList = (ListView)findViewById(R.id.dirlist);
        loadDirectory(rootPath);
        pathView.setTextColor(getResources().getColor(R.color.white));
        setTitle("Audio Select");
        confirmButton = (Button) findViewById(R.id.conform_btn);
        confirmButton.setPadding(0,5,0,5);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                Bundle bundle = new Bundle();
                // SavePath is the folder shown, or the tapped file, as a real path (the label shows
                // the root as "/sdcard").
                bundle.putString("SavePath", currentPath);
                bundle.putString("url", getIntent().getStringExtra("url"));
                bundle.putString("fileName", getIntent().getStringExtra("fileName"));
                i.putExtras(bundle);
                setResult(RESULT_OK, i);
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_btn);
        cancelButton.setPadding(0,5,0,5);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // In file-only mode the tool_bar is hidden and the OK button in confirm_view finishes
        // without calling setResult.
        if(!selectDir) {
            findViewById(R.id.tool_bar).setVisibility(View.GONE);
            findViewById(R.id.confirm_view).setVisibility(View.VISIBLE);
            findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // adapter is null only if no load ever passed the exists and writable check.
        if(adapter != null) adapter.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity; the method returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void iaa() {

    }

    @Override
    public void iab() {

    }

    @Override
    public void iac() {

    }
}
