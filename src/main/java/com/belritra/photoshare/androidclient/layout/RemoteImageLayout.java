/*
 * Shows an image that is read from a local file by id and file type, and downloads it on a
 * background thread when that read fails. initView stores the config, resets the retry budget,
 * sizes the view and calls setImage, which either shows the file or shows the default image and
 * starts a DownloadTask. The task reports back through handleResult or handleError, which act only
 * when the task id matches activeTask, and both call setImage again. Subclasses supply the layout,
 * whose first three children must be the ImageView, ProgressBar and progress TextView, and the
 * click behaviour.
 */
package com.belritra.photoshare.androidclient.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.model.MetaModel;
import com.belritra.photoshare.androidclient.net.DownloadTask;
import com.belritra.photoshare.androidclient.net.HttpResultCallback;
import com.belritra.photoshare.androidclient.util.FileUtils;

@SuppressLint("HandlerLeak")
public abstract class RemoteImageLayout extends FrameLayout implements HttpResultCallback {
	
	protected Context context;
	
	protected ImageView imageView;
	
	private ProgressBar progressBar;
	
	private TextView progressText;
	
	/**
	 * Optional; when null, no load callbacks are made.
	 */
	private ImageLoadingListener loadingListener;
	
	private RemoteImageConfig config;
	
	/**
	 * Downloads started since the last initView, compared against config.maxRetryCount in
	 * setImage.
	 */
	private int retryCount = 0;
	
	/** 是否应该隐藏进度 */
	private boolean hideProgress = true;
	
	/**
	 * The toString of the latest DownloadTask, used to ignore callbacks from earlier tasks; empty
	 * while no download is pending.
	 */
	private String activeTask = "";
	
	/**
	 * Read from android:clickable, defaulting to true; decides whether initView installs the
	 * subclass click listener.
	 */
	private boolean clickable = true;
	
	public static class RemoteImageConfig {
		
		int width;
		int height;
		/**
		 * Passed through String.valueOf both for the file lookup and for the download, so both see
		 * the same key, for example "7.0" for 7.
		 */
		Double id;
		int fileType;
		int maxRetryCount;
		
		public RemoteImageConfig(int width, int height, MetaModel meta, int fileType, int maxRetry) {
			this.width = width;
			this.height = height;
			this.id = meta.getId();
			this.fileType = fileType;
			this.maxRetryCount = maxRetry;
		}
		
	}
	
	/**
	 * 图片加载完毕的监听器
	 */
	public abstract class ImageLoadingListener {
		
		/**
		 * Both callbacks default to onImageSet, so a listener only has to override these to tell
		 * the two outcomes apart.
		 */
		public void onRemoteImageLoaded() {
			onImageSet();
		}
		
		public void onDefaultImageLoaded() {
			onImageSet();
		}
		
		public abstract void onImageSet();
		
	}
	
	public RemoteImageLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public RemoteImageLayout(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, 
				new int[]{android.R.attr.clickable});
		clickable = ta.getBoolean(0, true);
		ta.recycle();
		
		// Runs inside the superclass constructor, so a getLayoutResource override must not depend
		// on subclass fields, which are not yet initialised.
		inflate(context);
	}
	
	protected void inflate(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(getLayoutResource(), this);
		// The children are taken by position, so the inflated layout must put them in this order.
		this.imageView = (ImageView) this.getChildAt(0);
		this.progressBar = (ProgressBar) this.getChildAt(1); 
		this.progressText = (TextView) this.getChildAt(2);
	}
	
	/**
	 * 根据配置初始化此view并加载图片
	 * @return
	 */
	protected RemoteImageLayout initView(RemoteImageConfig config) {
		this.config = config;
		// Each initView starts a fresh retry budget and drops the earlier download, even when the
		// same view is reused.
		this.retryCount = 0;
		this.activeTask = "";
		
		setImageSize(config.width, config.height);
		// Tries the local file at once; a download starts only if that read throws.
		setImage(config.width, config.height);
		
		if(clickable) {
			setClickListener();
		}
		
		return this;
	}
	
	private void loadRemoteImage(int width, int height) {
		setLoadingStatus(true);
		setProgressText(0);
		String id = String.valueOf(config.id);
		Log.v("remote image>>>", config.id + " " + config.fileType);
		// This view is the callback, and width and height are sent with the request.
		DownloadTask downloadImageTask = new DownloadTask("image/downloadImage.do", this,
				"downloadImage", id, config.fileType, width, height);
		
		activeTask = downloadImageTask.toString();
		
		// A new thread is started for each download attempt.
		new Thread(downloadImageTask).start();
	}
	
	private void setImageSize(int width, int height) {
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		// When the view has no layout params yet, for example before it is attached, new
		// FrameLayout params are created.
		if(lp == null) {
			Log.w("layout params>>>","null");
			lp = new FrameLayout.LayoutParams(width, height);
		} else {
			lp.width = width;
			lp.height = height;
		}
		this.setLayoutParams(lp);
	}
	
	protected void setLoadingStatus(boolean show) {
		Log.w("loading status>>>", progressBar.toString() + " show loading:" + show);
		progressBar.setVisibility(show ? VISIBLE : GONE);
		progressText.setVisibility(show ? VISIBLE : GONE);
		// onDraw reads this to hide the progress bar once loading is over.
		hideProgress = !show;
	}
	
	private void setProgressText(int progress) {
		progressText.setText(String.valueOf(progress) + "%");
	}
	
	private void setImage(int width, int height) {
		try {
			Bitmap b = FileUtils.getBitmap(String.valueOf(config.id), config.fileType, width, height);
			setImageBitmap(b);
			if(loadingListener != null) {
				loadingListener.onRemoteImageLoaded();
			}
			setLoadingStatus(false);
		} catch(Exception e) {
			// 远程加载图片超过最大重试次数
			if(retryCount >= config.maxRetryCount) {
				if(loadingListener != null) {
					loadingListener.onDefaultImageLoaded();
				}
				setLoadingStatus(false);
			} else {
				setDefaultImage();
				retryCount += 1;
				loadRemoteImage(width, height);
			}
		}
	}
	
	public void setImageBitmap(Bitmap b) {
		this.imageView.setImageBitmap(b);
	}
	
	protected abstract int getLayoutResource();
	
	protected abstract void setClickListener();
	
	protected void setDefaultImage() {
		this.imageView.setImageResource(R.drawable.load_image);
	}
	
	/**
	 * 下载失败的处理
	 */
	public void handleError(Bundle data, String action) {
		// A callback whose taskId differs from activeTask belongs to an earlier binding and is
		// dropped.
		if(activeTask.equals(data.getString("taskId"))) {
			// The cached file for this id and type is removed before it is read again.
			FileUtils.delete(String.valueOf(config.id), config.fileType);
			setImage(config.width, config.height);
		}
	}

	public void handleResult(Bundle data, String action) {
		if(activeTask.equals(data.getString("taskId"))) {
			setImage(config.width, config.height);
		}
	}

	public void handleProgress(int progress, String action) {
		// Progress carries no task id, so it updates the text whichever task sends it.
		setProgressText(progress);
	}
	
	@Override
	public void postHandleMessage(String actionName, Object... params) {}

	public void setLoadingListener(ImageLoadingListener loadingListener) {
		this.loadingListener = loadingListener;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 在绘制完毕后；如果没有数据传来；则隐藏progressBar
		if(hideProgress) {
			this.progressBar.setVisibility(GONE);
		}
	}
	
}
