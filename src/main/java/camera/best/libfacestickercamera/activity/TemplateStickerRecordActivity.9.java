package camera.best.libfacestickercamera.activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import camera.best.libfacestickercamera.R;
import camera.best.libfacestickercamera.Border.shape.BorderShapes;
import camera.best.libfacestickercamera.camera.control.CameraController;
import camera.best.libfacestickercamera.codec.audio.AudioEncoder;
import camera.best.libfacestickercamera.settings.CameraSettings;
import camera.best.libfacestickercamera.view.RectOnCamera;
import camera.best.libfacestickercamera.view.countdowntimer.ShowMessage;
import camera.best.libfacestickercamera.view.countdowntimer.TakePictureLightView;
import camera.best.libfacestickercamera.widget.CustomChronometer;
import camera.best.libfacestickercamera.widget.filterbar.FilterBar2;
import camera.best.libfacestickercamera.widget.filterbar.FilterBarAdapter;

import org.ixvoro.image.ToastUtils;
import java.util.List;
import java.util.Random;

import org.ixvoro.instafilter.GpuFilterApplier;
import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.norratec.onlinemusiclibrary.music.MusicSelectView;

/**
 * Base camera screen that wires the top-bar and bottom-bar buttons to the camera parameters and
 * persists each choice through CameraSettings. Subclasses supply the preview, gallery, share and
 * edit activity classes.
 */
public abstract class TemplateStickerRecordActivity extends FragmentActivityTemplate_two implements RectOnCamera.AutoFocusListener,OnClickListener,AudioEncoder.Callback2{

	/**
	 * The front camera path toggles a screen flash instead of the hardware flash. The rear path
	 * steps through flashMode using isFlashOff, isTorchOn and flashWasOn. Starting from the
	 * defaults, clicks go torch, torch, off, then alternate between torch and off.
	 */
	private class FlashListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Every button here reads camera parameters, so a click before the camera opens does
			// nothing.
			if (cameraController.camera == null)
				return;
			ImageView light = (ImageView)findViewById(R.id.img_lightflash);
			List<String> flash = cameraController.camera.getParameters().getSupportedFlashModes();
			if(cameraController.isFrontCamera()){
				if(isFlashOn){
					light.setImageBitmap(flashLightCloseBitmap);
					setFlashScreen(false);
					isFlashOn = false;
				}else{
					light.setImageBitmap(flashBitmap);
					setFlashScreen(true);
					isFlashOn = true;

				}
			}else if (flash != null && flash.size() != 1) {
				flashMode = cameraController.getFlashMode();
				messageView.setTextSize(50);
				if (isTorchOn) {
					// flash mode: off
					flashMode = "off";
					messageView.setMessage(getString(R.string.flash_light_off), 500, 1000);
					light.setImageBitmap(flashCloseBitmap);
					isTorchOn = false;
					flashWasOn = true;
					cameraController.setFlashMode(flashMode);
				} else if (isFlashOff) {
					// flash mode: torch
					isTorchActive = true;
					flashMode = "torch";
					messageView.setMessage(getString(R.string.flash_light_on), 500, 1000);
					light.setImageBitmap(flashOpenBitmap);
					isFlashOff = false;
					flashWasOn = true;
				} else {
					if (flashWasOn) {
						// flash mode: torch
						isTorchActive = false;
						flashMode = "torch";
						messageView.setMessage(getString(R.string.flash_light_torch), 500, 1000);
						light.setImageBitmap(blurBitmap);
						flashWasOn = false;
						isTorchOn = true;
						cameraController.setFlashMode(flashMode);
					}
				}
				messageView.show();
			}
		}
	}
    private class HdrClickListener implements OnClickListener{
        @Override
        public void onClick(View arg0) {
            Parameters p = cameraController.camera.getParameters();
            // getSceneMode() returns null when the device has no scene modes, and then neither
            // branch runs.
            if( p.getSceneMode()!=null && p.getSceneMode().equals(Parameters.SCENE_MODE_HDR) == false ) {
            	hdrImage.setImageBitmap(flashOffIcon);
            	sceneModeImage.setImageBitmap(autoFlashIcon);
                p.setSceneMode(Parameters.SCENE_MODE_HDR);
                cameraController.camera.setParameters(p);
            }
            else if( p.getSceneMode()!=null  ) {
            	hdrImage.setImageBitmap(hdrCloseBitmap);
                p.setSceneMode(Parameters.SCENE_MODE_AUTO);
                cameraController.camera.setParameters(p);
            }
        }
    }
    private class SceneModeClickListener implements OnClickListener{
        @Override
        public void onClick(View arg0) {
            Parameters p = cameraController.camera.getParameters();
            // HDR and steadyphoto both occupy the single scene-mode slot, so choosing one resets
            // the other's icon.
            if( p.getSceneMode()!=null && p.getSceneMode().equals("steadyphoto") == false ) {
            	p.setSceneMode("steadyphoto");
                cameraController.camera.setParameters(p);
            	sceneModeImage.setImageBitmap(sceneModeSteadyIcon);
            	hdrImage.setImageBitmap(hdrCloseBitmap);
            }
            else if(p.getSceneMode()!=null){
            	p.setSceneMode(Parameters.SCENE_MODE_AUTO);
                cameraController.camera.setParameters(p);
            	sceneModeImage.setImageBitmap(autoFlashIcon);
            }
        }
    }
    private class BeautyToggleListener implements OnClickListener{
        @Override
        public void onClick(View arg0) {
            if(!beautyEnabled){
            	beautyImage.setImageBitmap(beautyOnBitmap);
            	beautyEnabled=true;
            }else{
            	beautyImage.setImageBitmap(beautyCloseBitmap);
            	beautyEnabled=false;
            }
            CameraSettings.setBeautyEnabled(beautyEnabled);
            refreshFilters();
        }
    }
    private class TopbarToggleListener implements OnClickListener{
        @Override
        public void onClick(View arg0) {
        	// VISIBLE is 0, while INVISIBLE (4) and GONE (8) are positive, so either hidden state
        	// shows the bar and a visible bar is hidden.
        	if(findViewById(R.id.topbar_second).getVisibility()>0){
        		findViewById(R.id.topbar_second).setVisibility(View.VISIBLE);
        	}else{
        		findViewById(R.id.topbar_second).setVisibility(View.GONE);
        	}
        }
    }
    private class PanelToggleClickListener implements OnClickListener{
		@Override
		public void onClick(View view) {
			// Only INVISIBLE counts as hidden here. A GONE layout is treated as shown and becomes
			// INVISIBLE.
			if(gridLineLayout.getVisibility()==View.INVISIBLE){
				gridLineLayout.setVisibility(View.VISIBLE);
				gridlineImage.setImageBitmap(gridlineBitmap);
			}else{
				gridLineLayout.setVisibility(View.INVISIBLE);
				gridlineImage.setImageBitmap(gridlineCloseBitmap);
			}
		}
    }
    
    class ExitClickListener implements OnClickListener{
		@Override
		public void onClick(View view) {
			exitRecording();
		}
	}
    
    private class RecordListener implements OnClickListener{

		@Override
		public void onClick(View view) {
			onResumeHook();
		}
    }
    
    private class OpenPreviewListener implements OnClickListener{

		@Override
		public void onClick(View view) {
			Intent intent=new Intent(TemplateStickerRecordActivity.this, getPreviewClass());
			intent.putExtra("PreviewActivity", getGalleryClass().getName());
			intent.putExtra("ShareActivity", getShareClass().getName());
			startActivity(intent);
			// Finishes so that backing out of the preview does not return to this camera screen.
			finish();
		}
    }

    private class OpenEditListener implements OnClickListener{

		@Override
		public void onClick(View view) {
			Intent intent=new Intent(TemplateStickerRecordActivity.this, getEditClass());
			startActivity(intent);
		}
    }
    
	private class CameraSwitchListener implements OnClickListener{

		@Override
		public void onClick(View arg0) {
			Log.i("camdev", "CameraSwitchClick");
			ImageView light = (ImageView)findViewById(R.id.img_lightflash);
			// Flash flags are reset to the "off" state before switching, so the next rear-camera
			// flash click starts from the torch-off step.
			if (isFrontCamera) {
				isTorchOn = false;
				flashWasOn = true;
				isFlashOff = false;
				cameraController.setFlashMode("off");
			}

			cameraController.switchCamera(previewWidth, previewHeight);
			if(isFlashOn){
				setFlashScreen(true);
			}else{
				setFlashScreen(false);
			}
			if (cameraController.isFrontCamera()) {
				if(isFlashOn){
					light.setImageBitmap(flashBitmap);
				}else{
					light.setImageBitmap(flashLightCloseBitmap);
				}
				isFrontCamera = true;
				CameraSettings.setFrontCamera(true);
			} else {
				light.setImageBitmap(flashCloseBitmap);
				isFrontCamera = false;
				CameraSettings.setFrontCamera(false);
			}

			// The front preview is mirrored, so its rotation runs the other way. For example,
			// displayOrientation 90 gives 270.
			if (!isFrontCamera) {
				previewRotation = cameraController.displayOrientation;
			} else {
				previewRotation = (360 - cameraController.displayOrientation);
			}

			updateFlashButton();
			if (cameraController.getPreviewSize() == null) {
				ToastUtils.showToastText(TemplateStickerRecordActivity.this, "Camera Load fail!",
						Toast.LENGTH_LONG);
				return;
			}

			if (cameraController.camera == null)
				return;

			Parameters parameters = cameraController.camera.getParameters();
			// Starts the newly opened camera unzoomed.
			if (parameters.isZoomSupported()) {
				parameters.setZoom(0);
				cameraController.camera.setParameters(parameters);
			}

			List<String> focusModes = parameters.getSupportedFocusModes();
			// A null list or a single focus mode means focus cannot be driven, so hasAutoFocus
			// stays false.
			hasAutoFocus = true;
			if (focusModes != null) {
				if (focusModes.size() == 1)
					hasAutoFocus = false;
			} else {
				hasAutoFocus = false;
			}

		}
		
	}
	
	private class CaptureClickListener implements OnClickListener{

		@Override
		public void onClick(View view) {
				showFilterBar();
		}
	}
	
	private class CountdownListener implements OnClickListener{

		@Override
		public void onClick(View view) {
			ImageView imageView = (ImageView)findViewById(R.id.count_down);
			messageView.setTextSize(24);
			// Cycles 0 → 3 → 5 → 7 → 0 seconds. Any other value is left unchanged but is still
			// saved and shown.
			if(countdownSeconds==0){
				countdownSeconds=3;
				imageView.setImageBitmap(countdown3Icon);
				messageView.setMessage(getString(R.string.countdown)+" "+countdownSeconds+"S", 500, 1000);
			} else if(countdownSeconds==3){
				countdownSeconds=5;
				imageView.setImageBitmap(countdown5Icon);
				messageView.setMessage(getString(R.string.countdown)+" "+countdownSeconds+"S", 500, 1000);
			} else if(countdownSeconds==5){
				countdownSeconds=7;
				imageView.setImageBitmap(countdown7Icon);
				messageView.setMessage(getString(R.string.countdown)+" "+countdownSeconds+"S", 500, 1000);
			} else if(countdownSeconds==7){
				countdownSeconds=0;
				imageView.setImageBitmap(countdownCloseBitmap);
				messageView.setMessage(getString(R.string.flash_light_off), 500, 1000);
			}
			CameraSettings.setCountdownSeconds(countdownSeconds);
			messageView.show();
		}
		
	}
	
	private class FocusLockListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			if (isFocusLocked) {
				isFocusUnlocked = true;
				isFocusLocked = false;
				CameraSettings.setFocusLocked(isFocusLocked);
				focusLockImage.setImageBitmap(focusLockOffIcon);
			}else{
				isFocusUnlocked = false;
				isFocusLocked = true;
				CameraSettings.setFocusLocked(isFocusLocked);
				focusLockImage.setImageBitmap(previewBitmap);
				
				// Cancels any running focus pass before changing the focus mode, then triggers one
				// pass with an empty callback.
				cameraController.camera.cancelAutoFocus();
				Parameters params = cameraController.camera.getParameters();
				List<String> supported = params.getSupportedFocusModes();
				if (supported.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					cameraController.camera.setParameters(params);
					
					cameraController.camera.autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean arg0, Camera arg1) {} });
				}
			}
		}
	}
	
	private class RatioListener implements OnClickListener{
		@Override
		public void onClick(View view) {
			// Exact float comparison holds because aspectRatio is only compared against the same
			// literal expressions it is assigned from. Any other ratio leaves the shape unchanged.
			if(aspectRatio==4f/3f){
				applyBorderShape(BorderShapes.BorderShape.SQUARE);

			}else if(aspectRatio==16f/9f){
				applyBorderShape(BorderShapes.BorderShape.RECTANGLE);
			}
		}
	}
	
	private class RandomFilterListener implements OnClickListener{
		@Override
		public void onClick(View view) {
			if(filterBarAdapter==null)
				filterBarAdapter=new FilterBarAdapter(getApplicationContext());
			final int len = filterBarAdapter.getCount();
			// pick a random filter that differs from the last one
			int who=new Random().nextInt(len-1);
			if(currentCameraId==who)
				who++;
			if(who==len-1)
				who-=2;
			// currentCameraId holds the last random filter index here so the next click can avoid
			// repeating it.
			currentCameraId=who;
			InstaFilter f=(InstaFilter)filterBarAdapter.getFilterItem(who);

			if(f!=null){
				filterType=f.getFilterType();
				CameraSettings.setFilterType(filterType);
				showMessage(f.getName());
				gpuFilter=GpuFilterApplier.createFilter(getApplicationContext(), f.getFilterType());
				// The new gpuFilter must be assigned before resetFilter2() so the preview picks it
				// up.
				resetFilter2();
				refreshFilterIcon();
			}
		}
	}
	
	private View topbarToggleView;
	private ImageView beautyImage;
	private ImageView gridlineImage;
	private ShowMessage messageView;
	private ImageView hdrImage;
	private ImageView sceneModeImage;
	private ImageView focusLockImage;
	private LinearLayout controlContainer;

	private ImageView cameraSwitchButton;

	private View flashButton;
	private View flashButton2;
	
	protected camera.best.libfacestickercamera.widget.CustomChronometer chronometer;
	
	private String frontMirrorSetting;
	
	private Bitmap countdownCloseBitmap;
	private Bitmap countdown3Icon;
	private Bitmap countdown5Icon;
	private Bitmap countdown7Icon;
	
	private Bitmap messageIcon;
	private Uri outputUri;
	private FilterBarAdapter filterBarAdapter;
	private Bitmap hdrCloseBitmap;
	private Bitmap gridlineBitmap;
	private Bitmap gridlineCloseBitmap;
	private ImageView iconView;
	private Bitmap flashOffIcon;
	private Bitmap sceneModeSteadyIcon;
	private Bitmap autoFlashIcon;
	private Bitmap beautyCloseBitmap;

	/**
	 * These are static, so they are shared by every instance of this activity and outlive any
	 * single one.
	 */
	public static boolean mirrorPreview;
	public static boolean activityPaused;

	private String galleryActivityName;
	private String shareActivityName;

	private FilterBar2 filterBar;

	private Bitmap beautyOnBitmap;

	private View gridLineLayout;
	private Bitmap focusLockOffIcon;
	private Bitmap previewBitmap;
	
	private Bitmap flashOpenBitmap;
	private Bitmap flashCloseBitmap;
	private Bitmap flashBitmap;
	private Bitmap flashLightCloseBitmap;
	private Bitmap blurBitmap;
	private String flashMode;
	private TakePictureLightView lightView;
	
	private MusicSelectView musicSelectView;

	protected int countdownSeconds = 0;
	
	private boolean cameraActive = false;
	private boolean destroyed = false;
	private GLSurfaceView glSurfaceView;
	private int previewWidth,previewHeight;
	private int previewRotation,displayRotation;
	private float zoomFactor = 1;
	private float ratioThreshold = 0.34f;		
	private float scaleFactor = 1;
	private boolean frontCamera = false;
	private CameraController cameraController;
	private boolean isFrontCamera = true;
	private boolean hasAutoFocus = false;
	
	protected GPUImageFilter gpuFilter;
	protected GPUFilterType filterType;
	/**
	 * Starts at 16:9, so the first ratio click applies the RECTANGLE shape.
	 */
	private float aspectRatio = 16f / 9f;

	private boolean isTorchOn = false;
	private boolean flashWasOn = false;
	/**
	 * Starts true so the first rear-camera flash click takes the torch branch.
	 */
	private boolean isFlashOff = true;
	private boolean isTorchActive = false;
	private boolean isFocusLocked = false;
	private boolean isFocusUnlocked = true;
	private boolean isFlashOn = true;
	private boolean beautyEnabled = true;
	private boolean filterApplied = false;
	private int currentCameraId = 1;
	private Matrix flipMatrix = new Matrix();
	private float focusX = 0;
}
