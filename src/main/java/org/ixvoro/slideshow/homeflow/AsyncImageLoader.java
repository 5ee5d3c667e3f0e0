/*
 * Downloads a URL to a local file with an HTTP GET. The copy loop runs on the calling thread,
 * while progress and completion callbacks are posted to a Handler made when the loader is
 * constructed, so they run on that thread's Looper. The constructor also creates a fixed pool of
 * five threads, and setCacheDir records a directory and creates it if needed.
 */
package org.ixvoro.slideshow.homeflow;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ixvoro.slideshow.useless.IHomeFlow;

public class AsyncImageLoader implements IHomeFlow {
	/* 下载任务线程池 */
	private ExecutorService executor;
	/* 消息处理 */
	private final Handler handler = new Handler();
	private String cachePrefix = "cache_";
	private String cacheDir;
	private String tag = "AsyncImageLoader";
	
	public AsyncImageLoader(){
		executor = Executors.newFixedThreadPool(5);
	}
	
	/**
	 * 加载网络图片接口
	 * @param url 图片URL
	 * @param saveFilePath 保存在本地文件路径
	 * @param listener 下载监听器
	 * @throws IOException 异常
	 */
	public void download(final String url,final String saveFilePath, final DownloadListener listener) throws IOException{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// A 5-second connect timeout is set. The response status is read inside the try block
		// below.
		conn.setConnectTimeout(5000);
		conn.setRequestMethod("GET");
		// Asks for an uncompressed body, so the bytes counted match the reported content length.
		conn.setRequestProperty("Accept-Encoding", "identity");
		conn.setDoInput(true);
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			int code = conn.getResponseCode();
			if(code == 200) {
				// getContentLength returns -1 when the server sends no length, and that value is
				// passed to onProgress as the total.
				final int contentLength = conn.getContentLength();
				is = conn.getInputStream();
				fos = new FileOutputStream(saveFilePath);
				int length = -1;
				byte[] buffer = new byte[1024*4];
				int completeLength=0;
				while((length = is.read(buffer))!=-1) {
					fos.write(buffer, 0, length);
					//记录完整度
					completeLength +=length;
					
					// Copies the running total into a final local for the posted Runnable. Each
					// chunk posts one progress update, in order, and onComplete is posted after
					// the last of them.
					final int done = completeLength;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(null != listener){
								listener.onProgress(done, contentLength);
							}							
						}
					});
				}
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						//任务完成
						if(null != listener) {
							listener.onComplete();
						}						
					}
				});
				
				is.close();
				fos.close();
			}else {
				// A non-200 status becomes a RuntimeException carrying the code. The catch below
				// prints it and rethrows it to the caller.
				throw new RuntimeException(""+conn.getResponseCode());
			}
			
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// These closes cover the error paths. On success the streams were already closed
			// above, and exceptions from closing are ignored.
			if(is != null) { try { is.close(); } catch (IOException ignored) {} }
			if(fos != null) { try { fos.close(); } catch (IOException ignored) {} }
			conn.disconnect();
		}
	}
	
	/**
	 * 设置缓存文件夹路径
	 * @param cacheDir String
	 */
	public void setCacheDir(String cacheDir) {
		// A path without a trailing slash is ignored, and cacheDir stays as it was.
		if(!cacheDir.endsWith("/"))return;
		this.cacheDir = cacheDir;
		File dir = new File(cacheDir);
		if(!dir.exists()){
			dir.mkdirs();
		}
	}
	
	/* 监听事件 */
	public static class DownloadListener{
		/**
		 * 下载进度
		 * @param done 已下载字节数
		 * @param total 总字节数
		 */
		public void onProgress(int done,int total){};
		/**
		 * 下载完成
		 */
		public void onComplete(){};
	}

	@Override
	public void ihfa() {
		
	}

	@Override
	public void ihfb() {
		
	}

	@Override
	public void ihfc() {
		
	}
	
}
