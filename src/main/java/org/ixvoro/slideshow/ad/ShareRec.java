/*
 * Serializable record of a recommended banner link. getRec picks one at random from a JSON array
 * stored in preferences.
 */
package org.ixvoro.slideshow.ad;

import android.content.Context;

import java.io.Serializable;
import java.util.Random;

import com.valvatec.dialog.PreferenceHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShareRec implements Serializable{

	private String link;//链接
	private String name;//名字

	public final static  int TYPE_CALLFLASH = 1;
	public final static  int TYPE_PRETTYCAMERA = 2;


	/**
	 * Stays TYPE_CALLFLASH unless setType changes it.
	 */
	private int type = TYPE_CALLFLASH;
	//分享随机产生banner
	public static ShareRec getRec(Context context){

		ShareRec rec = null;
		try {
			int rd_base = 0;
			int rd = new Random().nextInt( 100 );

			String public_data = PreferenceHelper.getPreference( context ,"share_banner_recom" ,"share_banner_recom" );
			JSONArray public_array=new JSONArray(public_data);

			for(int i=0;i<public_array.length();i++){
				JSONObject jsonObject=public_array.getJSONObject( i );

				int pm=jsonObject.getInt( "rec_show" );
				int r = new Random().nextInt( 100 );
				if(pm<=r){
					return rec;
				}

				int my_show=jsonObject.getInt( "my_show" );

				if(rd<my_show+rd_base && rd>=rd_base){
					rec=new ShareRec();
					rec.setLink( jsonObject.getString( "link" ) );
					rec.setName( jsonObject.getString( "name" ) );
					rec.setType( jsonObject.getInt("type") );
				}
				rd_base+=my_show;
			}
		} catch ( Exception e ) {
			e.printStackTrace( );
		}
		return rec;
	}

	public String getLink() {
		return link;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(int type) {
		this.type = type;
	}
}
