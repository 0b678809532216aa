/*
 * Lays out a camera preview surface and picks a preview size for it. setCamera stores the camera
 * and its supported sizes and requests a layout. onMeasure then chooses previewSize from those
 * sizes, and onLayout centers the first child at that size's aspect ratio. The surface callbacks
 * are registered on the Mirror's previewSurface holder: on creation they attach the camera, on
 * change they apply previewSize and start the preview, and on destruction they stop it. Camera
 * failures show a toast instead of throwing.
 */
package app.tts.mirror;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
  final Mirror mirror;
  SurfaceHolder holder;
  Camera camera;
  /**
   * Raw list of Camera.Size read from the camera parameters. It stays null until setCamera gets a
   * non-null camera, and while it is null onMeasure leaves previewSize unchanged.
   */
  List supportedSizes;
  /**
   * Size chosen in onMeasure; surfaceChanged applies it to the camera and onLayout uses its ratio.
   */
  Camera.Size previewSize;

  CameraPreview(Mirror m, Context context) {
    super(context);

    mirror = m;
    holder = mirror.previewSurface.getHolder();
    holder.addCallback(this);
  }

  /**
   * Returns null for a null list. The target ratio comes from the display, not the arguments. For
   * a 1080x1920 display it is 1920*0.8/1080 ≈ 1.42, so a 1280x960 size (ratio 1.33) beats
   * 1920x1080 (ratio 1.78).
   */
  private Camera.Size chooseOptimalSize(List sizes, int w, int h) {
    if (sizes == null) return null;
    
    Camera.Size optimalSize = null;
    
    Display display = mirror.getWindowManager().getDefaultDisplay();
    int dispWidth = display.getWidth();

    final double targetRatio = display.getHeight() * 0.8 / dispWidth;
    double minDiff = Double.MAX_VALUE;

    // Among the sizes at least as wide as the display, take the one whose
    // aspect ratio is closest to the target ratio
    for (Camera.Size size : (List<Camera.Size>) sizes) {
      // Skips sizes narrower than the display; such a size is used only through the fallback
      // below.
      if(size.width < dispWidth) continue;
      double ratio = (double) size.width / size.height;

      // The first wide-enough size seeds the minimum. The strict test below replaces it only with
      // a closer size, so ties keep the earlier size.
      if (minDiff == Double.MAX_VALUE) {
        optimalSize = size;
        minDiff = Math.abs(targetRatio - ratio);
      }

      if (Math.abs(targetRatio - ratio) < minDiff) {
        optimalSize = size;
        minDiff = Math.abs(targetRatio - ratio);
      }
    }

    // No size is wide enough: fall back to the first one
    if (optimalSize == null) {
      optimalSize = (Camera.Size) sizes.get(0);
    }
    return optimalSize;
  }
  
  public void setCamera(Camera c) {
    camera = c;
    if (camera != null) {
      // Supported sizes are read here, and requestLayout makes onMeasure run again so previewSize
      // is chosen for this camera.
      Camera.Parameters params = camera.getParameters();
      supportedSizes = params.getSupportedPreviewSizes();
      requestLayout();
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Lays out only when the bounds changed, and positions only the first child.
    if (changed && getChildCount() > 0) {
      final View child = getChildAt(0);

      final int width = r - l;
      final int height = b - t;

      // With no chosen size yet, the child takes the parent's own aspect ratio and fills it.
      int previewWidth = width;
      int previewHeight = height;
      if (previewSize != null) {
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
      }

      // Center the child SurfaceView within the parent.
      if (width * previewHeight > height * previewWidth) {
        // The parent is relatively wider than the preview, so the child keeps full height with
        // equal gaps left and right. For example, a 1000x600 parent with a 640x480 preview gives a
        // width of 640*600/480 = 800, laid out from 100 to 900.
        final int scaledChildWidth = previewWidth * height / previewHeight;
        child.layout((width - scaledChildWidth) / 2, 0,
            (width + scaledChildWidth) / 2, height);
      } else {
        // Otherwise the child keeps full width and the spare height is split above and below.
        final int scaledChildHeight = previewHeight * width / previewWidth;
        child.layout(0, (height - scaledChildHeight) / 2,
            width, (height + scaledChildHeight) / 2);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Takes whatever size the measure specs allow; previewSize is chosen again on every measure
    // pass.
    final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
    setMeasuredDimension(width, height);

    if (supportedSizes != null) {
      previewSize = chooseOptimalSize(supportedSizes, width, height);
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    try {
      // The size must be set before setParameters and startPreview. A null camera or previewSize
      // ends in the catch and shows the toast.
      Camera.Parameters params = camera.getParameters();
      params.setPreviewSize(previewSize.width, previewSize.height);
      requestLayout();
      camera.setParameters(params);
      camera.startPreview();
    } catch (Exception e) {
        Toast.makeText(mirror.getApplicationContext(), mirror.getString(R.string.errorDeCamaraReintentar), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    try {
      if (camera != null) {
        // The surface must be attached before surfaceChanged starts the preview. An IOException
        // shows the retry toast.
        camera.setPreviewDisplay(holder);
      }
    } catch (IOException exception) {
        Toast.makeText(mirror.getApplicationContext(), mirror.getString(R.string.errorDeCamaraReintentar), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Only the preview is stopped here; the camera object stays referenced.
    if (camera != null) {
      camera.stopPreview();
    }
  }
}
