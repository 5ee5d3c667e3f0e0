/*
 * Builds Giphy sticker API request URLs by joining a host, a path and a map of query parameters
 * into one string. The static entry points choose a search builder when a query is given and a
 * trending builder otherwise. Each builder wraps its own GiphyUrlBuilder and fills the shared
 * parameters from a JSON asset in its constructor. It then takes the query and offset before
 * build() assembles the URL. Constructor order matters, because subclass constructors rewrite the
 * path their parents set up.
 */
package org.ixvoro.slideshow.content;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.weldelix.musiclibrary.utils.ApiUrls;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.ixvoro.useless.ISlideShowContent;

public class GiphyUrlBuilder implements ISlideShowContent
{
	/**
	 * Putting a key that is already present overwrites it, so the last value put for a name wins.
	 */
	private final Map<String, String> params = new HashMap<>();
	private final String host;
	private String scheme = "https://";
	private String path = "";

	private GiphyUrlBuilder(String host, String pathName)
	{
		this.host = host;
		this.path = pathName;
	}

	private void putParam(String key, String val)
	{
		params.put(key, val);
	}

	private void setPath(String path)
	{
		this.path = path;
	}

	private void appendPath(String subpath)
	{
		path += subpath;
	}

	/**
	 * Joins scheme, host and path, passes the result through ApiUrls.withHost, then appends each
	 * parameter as key=value separated by '&'. Values are URI-encoded but keys are not, and
	 * HashMap gives no fixed order.
	 */
	private String assembleUrl()
	{
		String ret = ApiUrls.withHost(scheme + host + path);

		if (params.size() > 0) 
		{
			ret += "?";
			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext())
			{
				String k = it.next();
				ret += k + "=" + Uri.encode(params.get(k));
				if (it.hasNext()) 
				{
					ret += "&";
				}
			}
		}
		return ret;
	}

	/**
	 * Reads the bundled asset gif/giphy_config.json with Gson. An IOException is printed and
	 * yields null, and callers then add none of the config parameters.
	 */
	private static GiphyURLBean loadConfig(Context context) {
		GiphyURLBean frameConfig = null;
		InputStream is = null;
		try 
		{
			Gson gson = new Gson();
			is = context.getAssets().open("gif/giphy_config.json");
			frameConfig = gson.fromJson(new InputStreamReader(is), GiphyURLBean.class);
		}
		catch (IOException e2) 
		{
			e2.printStackTrace();
		}
		finally 
		{
			if (is != null) 
			{
				try 
				{
					is.close();
				}
				catch (IOException e22) 
				{
					e22.printStackTrace();
				}
			}
		}
		return frameConfig;
	}

	public static String buildTrendingUrl(Context context)
	{
		return buildUrl(context, null, 0);
	}

	public static String buildSearchUrl(Context context, String query)
	{
		return buildUrl(context, query, 0);
	}

	/**
	 * A null or empty query selects the trending endpoint. For example, buildUrl(ctx, "cats", 20)
	 * yields a search URL with q=cats and offset=20.
	 */
	public static String buildUrl(Context context, String query, int offset)
	{
		AbstractUrlBuilder builder = TextUtils.isEmpty(query) ? new TrendingUrlBuilder(context) : new SearchUrlBuilder(context);
		builder.setQuery(query);
		builder.setOffset(offset);
		return builder.build();
	}

	public static class SearchUrlBuilder extends TrendingUrlBuilder
	{
		public SearchUrlBuilder(Context context)
		{
			super(context);
			// The parent constructor has already made the path /v1/stickers/trending, so resetting
			// it and then appending gives /v1/stickers/search.
			setPath("/v1/stickers");
			appendPath("/search");

			GiphyURLBean frameConfig = loadConfig(context);
			if (frameConfig != null)
			{
				// This is only a default; buildUrl replaces it through setQuery.
				putParam("q", frameConfig.getQ());
			}
		}

		@Override
		public SearchUrlBuilder setQuery(String query)
		{
			putParam("q", query);
			return this;
		}
	}

	public static class TrendingUrlBuilder extends AbstractUrlBuilder
	{
		public TrendingUrlBuilder(Context context) 
		{
			appendPath("/trending");

			GiphyURLBean frameConfig = loadConfig(context);
			if (frameConfig != null) 
			{
				putParam("api_key", frameConfig.getApi_key());
				putParam("limit", String.valueOf(frameConfig.getLimit()));
				putParam("rating", frameConfig.getRating());
				putParam("fmt", frameConfig.getFmt());
				putParam("lang", frameConfig.getLang());
			}
		}

		/**
		 * The trending endpoint takes no query, so the value is dropped.
		 */
		@Override
		public AbstractUrlBuilder setQuery(String query)
		{
			return this;
		}

		@Override
		public String build() 
		{
			return buildUrl();
		}
	}

	public static abstract class AbstractUrlBuilder 
	{
		/**
		 * Field initialisers run before subclass constructor bodies, so the path is already
		 * /v1/stickers when the first appendPath or setPath runs.
		 */
		private final GiphyUrlBuilder builder = new GiphyUrlBuilder("api.giphy.com", "/v1/stickers");

		AbstractUrlBuilder putParam(String key, String val) 
		{
			builder.putParam(key, val);
			return this;
		}

		public abstract AbstractUrlBuilder setQuery(String str);

		public AbstractUrlBuilder setOffset(int offset) 
		{
			builder.putParam("offset", String.valueOf(offset));
			return this;
		}

		public AbstractUrlBuilder appendPath(String subpath) 
		{
			builder.appendPath(subpath);
			return this;
		}

		public AbstractUrlBuilder setPath(String path) 
		{
			builder.setPath(path);
			return this;
		}

		String buildUrl() 
		{
			return builder.assembleUrl();
		}

		public abstract String build();
	}

	@Override
	public void issca()
	{

	}

	@Override
	public void isscb()
	{

	}

	@Override
	public void isscc()
	{

	}
}
