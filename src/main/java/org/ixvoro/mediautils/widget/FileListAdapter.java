/*
 * Backs a list of file-browser rows: for each position it shows a name and an icon, taking the
 * entry name from fileNames and the on-disk path from filePaths at the same index. Entries named
 * "goroot" or "goparent" become fixed navigation rows with their own label and icon. Any other
 * entry is labelled with the last segment of its path and shows a folder or file icon depending on
 * whether the path is a directory. The four icon bitmaps are decoded once and shared by all rows;
 * release recycles them together with the images held by each row view created so far, and getView
 * decodes again any icon it finds missing or recycled.
 */
package org.ixvoro.mediautils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aurona.mediautils.R;
import org.ixvoro.mediautils.useless.IWidget;

public class FileListAdapter extends BaseAdapter implements IWidget {
    private Context mContext;
    private LayoutInflater inflater;

    private Map<Integer,Boolean> checkedMap;
    private Map<Integer,Integer> visibilityMap;

    private List<String> fileNames;
    private List<String> filePaths;

    /**
     * Every ViewHolder that getView has created, kept so release can reach each row's ImageView;
     * reused rows keep their holder, so each inflated row is added once.
     */
    private List<ViewHolder> holders = new ArrayList<>();
    private Bitmap rootIcon;
    private Bitmap parentIcon;
    private Bitmap folderIcon;
    private Bitmap fileIcon;

    /**
     * Both lists are stored by reference, not copied, so later changes to them show up after
     * notifyDataSetChanged; fileName must not be null, because getCount calls size() on it.
     */
    public FileListAdapter(Context context ,List<String> fileName,List<String> filePath){
        mContext = context;
        inflater= LayoutInflater.from(context);

        // The per-position maps are filled with false and View.GONE for each entry only when the
        // name list is non-empty; otherwise both stay null.
        if(fileName!=null && fileName.size()>0){
            checkedMap= new HashMap<>();
            visibilityMap = new HashMap<>();
            for(int i=0;i<fileName.size();i++){
                checkedMap.put(i,false);
                visibilityMap.put(i,View.GONE);
            }
        }

        fileNames = fileName;
        filePaths = filePath;

        // Decoded eagerly so the first rows find their icons ready; getView still decodes again if
        // one is null or recycled.
        rootIcon = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_browse_root);
        parentIcon = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_help_return);
        folderIcon = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_folder);
        fileIcon = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_file);
    }

    /**
     * Recycles and nulls each shared icon, then empties holders from the front; for each row with
     * an image view, a BitmapDrawable's bitmap is detached from the view and then recycled unless
     * already recycled. The isRecycled checks matter because rows usually show the same shared
     * icons recycled just above.
     */
    public void release(){
        if(rootIcon!=null){
            if(!rootIcon.isRecycled()){
                rootIcon.recycle();
            }
            rootIcon = null;
        }
        if(parentIcon!=null){
            if(!parentIcon.isRecycled()){
                parentIcon.recycle();
            }
            parentIcon = null;
        }
        if(folderIcon!=null){
            if(!folderIcon.isRecycled()){
                folderIcon.recycle();
            }
            folderIcon = null;
        }
        if(fileIcon!=null){
            if(!fileIcon.isRecycled()){
                fileIcon.recycle();
            }
            fileIcon = null;
        }

        if(holders!=null){
            while(holders.size()>0){
                ViewHolder cell = holders.remove(0);
                if(cell==null){
                    continue;
                }
                if(cell.iconView==null){
                    continue;
                }
                Drawable d  = cell.iconView.getDrawable();
                Bitmap bmp = null;
                if(d!=null && d instanceof BitmapDrawable){
                    bmp = ((BitmapDrawable)d).getBitmap();
                }
                // The view is cleared before recycling so it never keeps a recycled bitmap to
                // draw.
                cell.iconView.setImageBitmap(null);
                if(bmp!=null && !bmp.isRecycled()){
                    bmp.recycle();
                }
            }
        }
    }

    @Override
    public int getCount() {
        return fileNames.size();
    }

    @Override
    public Object getItem(int position) {
        return fileNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay stable when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A row is inflated only when no reusable view is offered; its holder is stored as the tag
        // so later reuse skips findViewById.
        if(null == convertView){
            convertView = inflater.inflate(R.layout.file_list_item,null);
            holder = new ViewHolder();
            holders.add(holder);
            holder.nameView = (TextView)convertView.findViewById(R.id.file_name);
            holder.iconView = (ImageView)convertView.findViewById(R.id.file_type);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        // filePaths must hold at least as many entries as fileNames, since position runs up to
        // getCount; the File is used only for its name and the directory check.
        File f = new File(filePaths.get(position).toString());


        // The special names are matched exactly and case-sensitively; their paths are turned into
        // a File but not used.
        if("goroot".equals(fileNames.get(position).toString())){
            holder.nameView.setText("返回根目录");
            if(rootIcon==null || rootIcon.isRecycled()){
                rootIcon = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.ic_browse_root);
            }
            if(rootIcon!=null && !rootIcon.isRecycled()){
                holder.iconView.setImageBitmap(rootIcon);
            }
        }else if("goparent".equals(fileNames.get(position).toString())){
            holder.nameView.setText("返回上一级");
            if(parentIcon == null || parentIcon.isRecycled()){
                parentIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_help_return);
            }
            if(parentIcon !=null && !parentIcon.isRecycled()){
                holder.iconView.setImageBitmap(parentIcon);
            }
        }else{
            holder.nameView.setText(f.getName());
            // isDirectory is false for a path that does not exist, so such an entry gets the file
            // icon.
            if(f.isDirectory()){
                if(folderIcon==null || folderIcon.isRecycled()){
                    folderIcon = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.ic_folder);
                }
                if(folderIcon!=null && !folderIcon.isRecycled()){
                    holder.iconView.setImageBitmap(folderIcon);
                }

            }else{
                if(fileIcon==null || fileIcon.isRecycled()){
                    fileIcon = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.ic_file);
                }
                if(fileIcon!=null && !fileIcon.isRecycled()){
                    holder.iconView.setImageBitmap(fileIcon);
                }
            }
        }
        return convertView;
    }

    public final class ViewHolder{
        public TextView nameView;
        public ImageView iconView;
    }

    @Override
    public void iwa() {

    }

    @Override
    public void iwb() {

    }

    @Override
    public void iwc() {

    }
}
