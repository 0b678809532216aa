package app.tts.mirror;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Clase principal de la aplicación.
 * Gestiona el inicio de la app, el acceso a la cámara, el análisis de frames y la interacción con el usuario.
 */
public class Mirror extends Activity implements Camera.PreviewCallback
{
	//Etiqueta común a todos los componentes de la aplicación
	public final String appTag = "SampleStudio";
	//Número máximo de reintentos para activar el TTS
	public final int speechRetries = 3;
	//Ancho de la imagen mostrada
	public int previewWidth = 720;
	//Alto de la imagen mostrada
	public int previewHeight = 480;
	//Variable para habilitar el análisis de frames
	public boolean enabled = true;
	//Variable para deshabilitar el análisis de frames
	public boolean disabled = false;
	//Indica si se están analizando frames procedentes de la cámara
	boolean processingFrame = enabled;
	//Incrementa en cada frame para seleccionar el siguiente frame a analizar
	private int frameCounter = 0;
	//Indica si la cámara admite el modo macro
	boolean macroAvailable = false;
	//Indica si la cámara admite el enfoque automático
	boolean autoFocusAvailable = false;
	//Indica si la cámara admite la linterna
	boolean torchAvailable = false;
	//Indica si la linterna está encendida
	boolean torchOn = false;

	//Número de cámaras físicas del dispositivo
	private int cameraCount;
	//Índice de la cámara trasera en la lista de cámaras físicas del dispositivo
	private int backCameraId;
	//Índice de la cámara frontal en la lista de cámaras físicas del dispositivo
	private int frontCameraId;
	//Índice de la cámara actualmente configurada para capturar frames
	private int cameraId;
	//Contenedor del área de análisis y muestra de imagen - ocupa toda la pantalla
	private LinearLayout mainLayout;
	//Contenedor del área de muestra de imagen
	private LinearLayout imageLayout;
	//Contenedor del área de controles
	private LinearLayout controlsLayout;
	//Contenedor de la barra de zoom de la cámara
	private LinearLayout zoomLayout;
	//Recibe las imágenes capturadas por la cámara
	SurfaceView previewSurface;
	//Barra de ajuste del nivel de zoom óptico de la cámara
	SeekBar zoomSeekBar;
	//Muestra el valor numérico del nivel de zoom de la cámara
	TextView zoomText;
	//Alterna el modo macro o el enfoque automático de la cámara
	private Button focusButton;
	//Botón para activar la linterna
	Button flashButton;
	//Se encarga de pronunciar los comentarios
	private CommentSpeaker voiceFeedback;
	//Contenedor del banner
	private LinearLayout bannerLayout;
	//Valores separados de la identificación del anuncio
	private String adPartStringA, adPartStringB, adPartStringC, adPartStringD, adPartStringE;
	//Partes numéricas de la identificación del anuncio
	private static int adPartNumberA = 88416;
	private final int adPartNumberB = 56211;
	private int adPartNumberC = 657264;
	private int adPartNumberD = 66487;
	//Prefijos de campos de la identificación del anuncio
	private String adPrefixCa = "ca-", adPrefixApp = "app-", adPrefixPub = "pub-", adSeparator = "/";
	//Representa el banner publicitario
	AdView adView;
	//Controla la carga del banner publicitario
	AdRequest adRequest;
	//Coordenada X del inicio del gesto para activar el modo mágico
	float touchStartX;
	//Coordenada Y del inicio del gesto para activar el modo mágico
	float touchStartY;
	//Diferencia de coordenada X durante el gesto para activar el modo mágico
	float touchDeltaX;
	//Diferencia de coordenada Y durante el gesto para activar el modo mágico
	float touchDeltaY;
	//Se encarga de gestionar la cámara de captura de imagen
	CameraPreview cameraPreview;
	//Acceso a la cámara de captura de imagen
	Camera camera;
	//Lista de descripciones de niveles de zoom reconocidos como válidos por la cámara
	List zoomRatios;
	//Modos de linterna y de enfoque admitidos por la cámara
	private List supportedFlashModes;
	private List supportedFocusModes;
	//Indica si el usuario ya ha iniciado la app alguna vez
	Boolean firstUse = true;
	//Código del idioma para mostrar los textos de la interfaz
	private String language;
	//Índice de la posición indicada por el usuario para los controles
	private int controlsPosition = 0;
	//Identificador del sexo del usuario principal
	private int userGender = 1;
	//Indica si el modo mágico está activado
	private Boolean magicMode = false;
	//Indica si el modo broma está activado
	Boolean jokeMode = false;
	//Detector de rostros que obtiene la ubicación y otros parámetros del rostro en la imagen
	private FaceDetector faceDetector = null;
	//Colección de rostros detectados
	private FaceDetector.Face[] detectedFaces = new FaceDetector.Face[]{null, null, null, null};
	//Copia del contexto de la aplicación actual
	Context appContext = null;
	//Instancia de la clase Matrix para rotar 270º cada fotograma
	private Matrix rotationMatrix = new Matrix();
	//Indica si ya se ha mostrado una caja de diálogo
	Boolean dialogShown = false;

	/**
	 * Muestra un cuadro de diálogo informativo para el primer uso
	 */
	final void showFirstUseDialog()
	{
        SharedPreferences sharedPrefs = getSharedPreferences("localPreferences", MODE_PRIVATE);
        boolean isFirstRun = sharedPrefs.getBoolean("isFirstRun", true);
        // Shown only when isFirstRun is already false and firstUse is still true. Frame analysis
        // is paused while the dialog is open.
        if (!isFirstRun && firstUse)
        {
        	processingFrame = disabled;
			new AlertDialog.Builder(this)
				.setMessage(R.string.textoPrimerUso)
				.setPositiveButton(R.string.textoOk, new OpenPreferencesClickListener(this))
				.setCancelable(false)
				.show();
			dialogShown = true;
        }
	}
	
	/**
	 * Captura las coordenadas iniciales para activar el modo mágico
	 * @param x Coordenada X inicial
	 * @param y Coordenada Y inicial
	 */
	private void setTouchStart(float x, float y)
	{
		touchStartX = x;
		touchStartY = y;
	}
	
	/**
	 * Asigna la posición del panel de controles indicada por el usuario
	 * @param position 1 = encima del banner, cualquier otro valor = arriba
	 */
	private void setControlsPosition(int position)
	{
		// The view's current params are edited so that its other rules are kept.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)controlsLayout.getLayoutParams();
		// ABOVE and ALIGN_PARENT_TOP exclude each other: setting one writes 0 into getRules() for
		// the other, so switching never leaves both active.
		if (position == 1)
		{
			params.addRule(RelativeLayout.ABOVE, bannerLayout.getId());
			params.getRules()[RelativeLayout.ALIGN_PARENT_TOP] = 0;
			controlsPosition = 1;
		}
		else
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.getRules()[RelativeLayout.ABOVE] = 0;
			controlsPosition = 0;
		}
		controlsLayout.setLayoutParams(params);
	}
	
	/**
	 * Fija la orientación de la cámara en función de la orientación de la pantalla
	 * @param activity Activity que contiene el SurfaceView
	 * @param cameraId ID de la cámara a configurar
	 * @param camera Cámara a la que se ha de aplicar la nueva orientación
	 */
	public static void setCameraOrientation(Activity activity, int cameraId, Camera camera)
	{
		int degrees = 0;
		int result = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// Any other rotation value leaves degrees at 0.
		switch (activity.getWindowManager().getDefaultDisplay().getRotation())
		{
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			// Front camera images are mirrored, so the sensor angle and the screen rotation are
			// added and the sum inverted. Orientation 270 at ROTATION_90 gives (270+90)%360 = 0,
			// then (360-0)%360 = 0.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		}
		else
		{
			// The back camera subtracts the screen rotation, and adding 360 keeps the result
			// non-negative: orientation 90 at ROTATION_270 gives (90-270+360)%360 = 180.
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}
	
	/**
	 * Muestra el banner publicitario o la caja de diálogo de consentimiento de cookies
	 * dependiendo de si es el primer inicio o si se ha solicitado de nuevo desde el menú
	 * @param forceConsent Fuerza la caja de diálogo de consentimiento
	 */
	private void loadAdOrConsent(Boolean forceConsent)
	{
        SharedPreferences sharedPrefs = getSharedPreferences("localPreferences", MODE_PRIVATE);
        boolean isFirstRun = sharedPrefs.getBoolean("isFirstRun", true);
        // The banner loads only on the else branch, when isFirstRun is false and consent was not
        // forced. The dialog cannot be dismissed without pressing a button.
        if (isFirstRun || forceConsent)
        {
			new AlertDialog.Builder(this)
	        	.setTitle(getString(R.string.cookiesCabecera))
	        	.setMessage(getString(R.string.cookiesMensaje))
	        	.setPositiveButton(getString(R.string.cookiesAceptar), new FirstRunClickListener(this, sharedPrefs))
	        	.setNeutralButton(getString(R.string.cookiesInfo), new OpenPolicyClickListener(this))
	        	.setNegativeButton(getString(R.string.cookiesSalir), new ExitClickListener(this))
				.setCancelable(false)
				.show();
			// Marking the dialog as shown keeps onStart from opening it again.
			dialogShown = true;
        }
        else
        {
        	adView.loadAd(adRequest);
        }
	}
	
	/**
	 * Intenta abrir la cámara seleccionada y muestra mensajes de advertencia en el caso de que
	 * no se pueda utilizar la cámara seleccionada (actualmente la cámara frontal)
	 */
	private void openCamera()
	{
		//Si no se puede acceder a la cámara frontal se informa
		try
		{
			//Se obtiene el acceso a la cámara que se utilizará
			camera = Camera.open(cameraId);
			//Se asigna el acceso a la cámara
			camera.setPreviewCallback(this);
		}
		catch (Exception ex)
		{
			//Error
			Toast.makeText(getApplicationContext(), R.string.errorAbriendoCamara, Toast.LENGTH_LONG).show();
			//Se libera la cámara si no se ha podido configurar
			if (camera != null)
			{
				camera.release();
				camera = null;
			}
			// The activity closes when the camera cannot be opened or configured, e.g. while
			// another app holds it.
			finish();
			return;
		}
		//Si no se accede a la cámara, el parámetro será null y se informa
	    if (camera == null)
	    {
	    	Toast.makeText(getApplicationContext(), R.string.noSoportadaCamara, Toast.LENGTH_LONG).show();
	    	//Se finaliza la app
			finish();
	    }
	    else
	    {
			//Se configura el objeto que recibe las imágenes de la cámara
			cameraPreview.setCamera(camera);
			//Se fija el tamaño de la imagen mostrada
			setPreviewSize();
			//Actualiza la configuración de la cámara
			configureCamera();
			//Se fija la orientación y sentido de muestra de la imagen de la cámara
			setCameraOrientation(this, cameraId, camera);
	    }
	}
	
	/**
	 * Calcula la diferencia entre la coordenada inicial y la actual del gesto para activar el modo mágico
	 * @param x Coordenada X de la posición actual
	 * @param y Coordenada Y de la posición actual
	 */
	private void updateTouchDelta(float x, float y)
	{
		// Only MOVE updates the delta; UP reads whatever value was stored last.
		touchDeltaX = x - touchStartX;
		touchDeltaY = y - touchStartY;
	}
	
	/*
	 * Reafirmar el tamaño de la superficie de preexposición
	 */
	private void setPreviewSize()
	{
		Camera.Parameters params = camera.getParameters();
		List lista = params.getSupportedPreviewSizes();
		if (lista != null)
		{
			//Se calcula la relación ancho-alto ideal para el área de muestra de imagen
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			// The target is 80% of the screen height over the screen width; a 1080x1920 screen
			// gives 1920*0.8/1080 ≈ 1.42.
			double targetRatio = display.getHeight() * 0.8/width;
			double currentRatio = 0.0;
			int bestRatioIndex = 0;
			//Se busca el tamaño más próximo a la relación ideal
			for (int i = 0; i < lista.size(); i++)
			{
				Camera.Size item = (Camera.Size)lista.get(i);
				//Se aceptan los tamaños de superficie de preexposición más anchos que el ancho de pantalla
				if (item.width >= width)
				{
					double itemRatio = (double) item.width / item.height;
					//Si es el primer tamaño que analiza se elige
					if (currentRatio == 0.0)
					{
						bestRatioIndex = i;
						currentRatio = itemRatio;
					}
					//Si la diferencia con la relación objetivo es menor con este item, se elige
					if (Math.abs(targetRatio - itemRatio) < Math.abs(targetRatio - currentRatio))
					{
						bestRatioIndex = i;
						currentRatio = itemRatio;
					}
				}
			}
			//Debería haber siempre al menos un tamaño de muestra de imagen con una anchura >= a la de pantalla
			Camera.Size bestSize = (Camera.Size) lista.get(bestRatioIndex);
			// The image takes the screen width and the larger of the two heights the chosen size
			// implies in either orientation. 1280x720 on a 1080-wide screen gives 607 or 1920, so
			// 1920 is used.
			int imageWidth = width;
			int imageHeight = bestSize.height * imageWidth / bestSize.width;
			int newHeight = bestSize.width * imageWidth / bestSize.height;
			if (newHeight > imageHeight) imageHeight = newHeight;
			//Se asigna el nuevo tamaño
			RelativeLayout.LayoutParams vistaParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
			imageLayout.setLayoutParams(vistaParams);
		}
	}
	
	/**
	 * Configura los parámetros de la cámara
	 */
	private void configureCamera()
	{
		// The button updates must run first. They set macroAvailable and autoFocusAvailable, which
		// choose the focus mode at the end, with macro taking priority over auto.
		int maxZoom=0;
		//Se actualiza el botón de enfoque
        updateFocusButton();
        //Se actualiza el botón de la linterna
        updateFlashButton();
        //Se recogen los parámetros actuales de la cámara
        Camera.Parameters params = camera.getParameters();
        //Si la cámara admite zoom óptico se actualiza la barra de zoom
        if (params.isZoomSupported())
        {
        	//El valor máximo del zoom se asigna a la barra de zoom
        	maxZoom = params.getMaxZoom();
        	zoomSeekBar.setMax(maxZoom);
			//El valor inicial del zoom es 0 (mínimo)
			zoomSeekBar.setProgress(0);
			zoomSeekBar.setEnabled(true);
			//Fijar el zoom en 0
			params.setZoom(0);
			// The ratio list has one entry per seek bar position 0..max, in hundredths, so 100
			// matches the x1.0 label.
			zoomRatios = params.getZoomRatios();
			// A camera that reports zoom with a maximum of 0 has nothing to adjust, so the bar
			// stays hidden.
			if (maxZoom == 0) zoomLayout.setVisibility(View.INVISIBLE);
			else
			{
				zoomLayout.setVisibility(View.VISIBLE);
				zoomText.setText("x1.0");
			}
        }
        else zoomLayout.setVisibility(View.INVISIBLE);
        //Se activa el modo macro si la cámara lo admite
        if (macroAvailable) params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        else if (autoFocusAvailable) params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        //Se restablecen los parámetros actuales de la cámara
        camera.setParameters(params);
	}
	
	/*
	 * Libera la cámara al salir de la aplicación o pausar la aplicación
	 */
	private void releaseCamera()
	{
		// Does nothing when the camera is already released, so repeated calls are harmless.
		if (camera != null)
		{
			// The callback is removed before the preview stops, so no frame reaches onPreviewFrame
			// while the camera is being released. The preview drops its reference before release.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			cameraPreview.setCamera(null);
			camera.release();
			camera = null;
		}
	}
	
	/**
	 * Lee las preferencias del usuario y aplica el idioma, los modos y la posición de los controles
	 */
	private void loadPreferences()
	{
        // These settings are stored as strings in "preferencias", so numbers go through parseInt,
        // which throws NumberFormatException on a non-numeric value. isFirstRun is kept apart, in
        // "localPreferences".
        SharedPreferences preferences = getSharedPreferences("preferencias", MODE_PRIVATE);
        //Lee el valor de la primera carga de la app
        firstUse = Boolean.parseBoolean(preferences.getString("pref_primer_uso", "true"));
        //Lee si el modo mágico está activado
        magicMode = Boolean.parseBoolean(preferences.getString("pref_modo_magico", "false"));
        //Se lee el idioma de la interfaz
        language = preferences.getString("pref_idioma", getString(R.string.textoLocale));
        //Se actualiza el idioma de la interfaz
        Locale locale = new Locale(language);
        // The locale is changed before CommentSpeaker is created, so the resources passed to it
        // use the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        if (voiceFeedback != null) voiceFeedback.shutdown();
        voiceFeedback = new CommentSpeaker(this, getResources());
        //Se lee si el modo broma está activado
        jokeMode = Boolean.parseBoolean(preferences.getString("pref_modo_broma", "false"));
        //Se lee la posición de los controles
        controlsPosition = Integer.parseInt(preferences.getString("pref_posicion_controles", "0"));
        //Se lee el sexo del usuario para los comentarios
        userGender = Integer.parseInt(preferences.getString("pref_sexo_usuario_principal", "1"));
        //Se lee la sensibilidad para los comentarios
        CommentSpeaker.windowIndex = Integer.parseInt(preferences.getString("pref_sensibilidad", "1"));
        //Se lee el intervalo de tiempo entre frases
        CommentSpeaker.delayIndex = Integer.parseInt(preferences.getString("pref_tiempo_entre_frases", "1"));
        //0 = sin modo mágico, 1 = modo mágico, 10 = modo broma
        if (magicMode) soundMode = jokeMode ? 10 : 1;
        else soundMode = 0;
        //Se fija la posición de los controles conforme a lo indicado por el usuario
        setControlsPosition(controlsPosition);
	}
	
	/**
	 * Guarda las preferencias de primer uso y de modo broma
	 */
	final void savePreferences()
	{
		// Only firstUse and jokeMode are written back. commit() writes synchronously before the
		// app is left for another screen.
		SharedPreferences.Editor preferencias = getSharedPreferences("preferencias", MODE_PRIVATE).edit();
        //Actualiza la variable en preferencias de usuario
		preferencias.putString("pref_primer_uso", String.valueOf(firstUse));
		preferencias.putString("pref_modo_broma", String.valueOf(jokeMode));
		preferencias.commit();
	}
	
	/**
	 * Muestra el botón de la linterna solo si la cámara la admite
	 */
	private void updateFlashButton()
	{
		// The flag is reset first so a camera without torch, or no camera, always hides the
		// button. INVISIBLE keeps the button's space in the layout.
		torchAvailable = false;
		if (camera != null)
		{
			supportedFlashModes = camera.getParameters().getSupportedFlashModes();
			if (supportedFlashModes != null)
			{
				for (Iterator i = supportedFlashModes.iterator(); i.hasNext();)
				{
					String mode = (String) i.next();
					if (mode.equals(Camera.Parameters.FLASH_MODE_TORCH)) torchAvailable = true;
				}
			}
		}
		if (torchAvailable)
		{
			flashButton.setEnabled(true);
			flashButton.setVisibility(View.VISIBLE);
		}
		else
		{
			flashButton.setEnabled(false);
			flashButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Muestra el botón de enfoque solo si la cámara admite el modo macro o el enfoque automático
	 */
	private void updateFocusButton()
	{
		// Both flags are reset on every call because configureCamera reads them right afterwards.
		macroAvailable = false;
		autoFocusAvailable = false;
		if (camera != null)
		{
			supportedFocusModes = camera.getParameters().getSupportedFocusModes();
			String mode = null;
			if (supportedFocusModes != null)
			{
				for (Iterator i = supportedFocusModes.iterator(); i.hasNext();)
				{
					mode = (String) i.next();
					if (mode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) macroAvailable = true;
					if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) autoFocusAvailable = true;
				}
			}
		}
		if (macroAvailable|autoFocusAvailable)
		{
			focusButton.setEnabled(true);
			focusButton.setVisibility(View.VISIBLE);
		}
		else
		{
			focusButton.setEnabled(false);
			focusButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Activa o desactiva el modo mágico
	 */
	private void updateMagicMode()
	{
		if (magicMode)
		{
			if (jokeMode)
			{
				// In joke mode a vertical swipe longer than 50 pixels picks the mode: downwards
				// (positive delta) gives 10, upwards gives 1. Shorter swipes keep the current
				// mode.
				if (touchDeltaY > 50) soundMode = 10;
				if (touchDeltaY < -50) soundMode = 1;
			}
			else soundMode = 1;
		}
		else soundMode = 0;
	}
	
	/**
	 * Busca rostros en el frame, tanto en la imagen girada como en su versión rotada 180º
	 */
	public void detectFaces(byte[] data, Camera camera)
	{
		int scaledWidth, scaledHeight;
		int width = camera.getParameters().getPreviewSize().width;
		int height = camera.getParameters().getPreviewSize().height;
		if (width > height)
		{
			// The long side is capped at 300 pixels to keep detection cheap; smaller frames keep
			// their size.
			if (width > 300) scaledWidth = 300;
			else scaledWidth = width;
			// The short side is scaled in proportion and rounded down to an even number by >> 1 <<
			// 1, since the face detector needs an even width. For 640x480, 300*480/640 = 225 is
			// rounded to 224.
			scaledHeight = (((scaledWidth * height)/width) >> 1) << 1;
		} else
		{
			if (height > 300) scaledHeight = 300;
			else scaledHeight = height;
			scaledWidth = (((scaledHeight * width)/height) >> 1) << 1;
		}
		int[] pixels = new int[width * height];
		decodeYuvToRgb(pixels, data, width, height);
		Matrix rotation = new Matrix();
		rotation.setRotate(180);
		// The face detector only accepts RGB_565 bitmaps, hence this config.
		Bitmap fullBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
		Bitmap bitmap = Bitmap.createScaledBitmap(fullBitmap, scaledWidth, scaledHeight, true);
		// Rotating by 270 degrees swaps the sides, so this bitmap is scaledHeight wide and
		// scaledWidth tall. That is why the next copy and the detector take the sizes in swapped
		// order.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, scaledWidth, scaledHeight, rotationMatrix, true);
		// A second copy turned a further 180 degrees lets faces be found either way up.
		Bitmap mirrorBitmap = Bitmap.createBitmap(bitmap, 0, 0, scaledHeight, scaledWidth, rotation, true);
		// A new detector is built for every analysed frame, sized to the rotated bitmap and
		// reporting at most 2 faces.
		faceDetector = new FaceDetector(scaledHeight, scaledWidth, 2);
		int count1 = faceDetector.findFaces(bitmap, detectedFaces);
		int count2 = faceDetector.findFaces(mirrorBitmap, detectedFaces);
		// Both searches write into the same detectedFaces array, so only the counts are compared,
		// and the larger one goes to the speaker.
		int count = count2 > count1? count2 : count1;
		voiceFeedback.handleEvent(count, userGender, soundMode);
	}
	
	/**
	 * Contador de frames para seleccionar los frames por intervalos
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		if (processingFrame == enabled)
    	{
			// With the post-increment, frames seen while the counter reads 0 to 3 are skipped and
			// the one at 4 is analysed, so one frame in five reaches detectFaces.
			if (frameCounter++ > 3)
			{
				// The flag stays cleared while detection runs and is set again only when it
				// returns.
				processingFrame = disabled;
				detectFaces(data, camera);
				frameCounter = 0;
				processingFrame = enabled;
			}
    	}
	}
	
	/**
	 * 0 = no magic mode, 1 = magic mode, 10 = joke mode, set by loadPreferences and
	 * updateMagicMode. Being static, it outlives a recreated activity within the same process.
	 */
	public static int soundMode = 1;
	
	/**
	 * Convierte un frame YUV (NV21) a píxeles ARGB con aritmética entera
	 */
	void decodeYuvToRgb(int[] rgb, byte[] yuv, int width, int height)
	{
	  // yuv must hold at least width*height*3/2 bytes and rgb at least width*height entries;
	  // 640x480 needs 460800 bytes in and 307200 ints out.
	  final int frameSize = width * height;

	  for (int j = 0, yp = 0; j < height; j++)
	  {
	    int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
	    for (int i = 0; i < width; i++, yp++)
	    {
	      // Luma below the nominal black level of 16 is clamped to 0 so it cannot give negative
	      // brightness.
	      int y = (0xff & yuv[yp]) - 16;
	      if (y < 0) y = 0;
	      // One V,U pair covers two neighbouring pixels, so it is read only on even columns and
	      // reused on the odd one.
	      if ((i & 1) == 0)
	      {
	        // NV21 stores the whole Y plane first, then V,U pairs at half resolution. Each chroma
	        // row is therefore shared by two luma rows (j >> 1).
	        v = (0xff & yuv[uvp++]) - 128;
	        u = (0xff & yuv[uvp++]) - 128;
	      }

	      // Fixed-point BT.601 conversion with 10 fractional bits: each coefficient is the usual
	      // factor times 1024, and each result is an 8-bit channel shifted left by 10.
	      int r = (1192 * y + 1634 * v);
	      int g = (1192 * y - 833 * v - 400 * u);
	      int b = (1192 * y + 2066 * u);

	      // Clamping to 0..262143 (2^18 - 1), the largest 8-bit value with 10 fraction bits, keeps
	      // the shifts below from spilling into a neighbouring channel.
	      r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
	      g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
	      b = b < 0 ? 0 : (b > 262143 ? 262143 : b);

	      // Each shift moves bits 10-17 of its channel into place: red left 6 to bits 16-23, green
	      // right 2 to bits 8-15, blue right 10 to bits 0-7. Alpha is forced opaque.
	      rgb[yp] = 0xff000000 | 
	                ((r << 6) & 0xff0000) | 
	                ((g >> 2) & 0xff00) | 
	                ((b >> 10) & 0xff);
	    }
	  }
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 returns from the settings screen and reloads preferences, 3 follows the
		// share chooser, and 2 carries the voice data check result.
		switch (requestCode)
		{
			case 2:
				if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
				{
					new AlertDialog.Builder(this)
						.setMessage(R.string.textoNoHayTTS)
						.setPositiveButton(R.string.textoOk, new NoTtsOkListener(this))
						.setNegativeButton(R.string.textoCancelar, new DismissDialogListener(this))
						.setCancelable(false)
						.show();
				}
				break;
			case 1:
				loadPreferences();
				break;
			case 3:
				startActivity(new Intent().setClass(appContext, Separador.class));
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//Pantalla completa y pantalla siempre encendida
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);
		//Anuncio
		adPartStringA = Integer.toString(adPartNumberA);
		adPartStringB = Integer.toString(adPartNumberB);
		adPartStringE = Integer.toString(19417);
		bannerLayout = (LinearLayout)findViewById(R.id.llBanner);
		adPartStringC = Integer.toString(adPartNumberC);
		adPartStringD = Integer.toString(adPartNumberD);
		adView = new AdView(this);
		String id = adPrefixCa + adPrefixApp + adPrefixPub + adPartStringC + adPartStringB + adPartStringA + adSeparator + adPartStringE + adPartStringD;
		adView.setAdUnitId(id);
		adView.setAdSize(AdSize.SMART_BANNER);
		bannerLayout.addView(adView);
		adRequest = new AdRequest.Builder().addTestDevice("BF9A35EEC77DFA77BE8B3551A4AA6EFC").build();
		//Modo de visualización de la cámara
		mainLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		imageLayout = (LinearLayout) findViewById(R.id.llImagen);
		// controlsLayout and bannerLayout must be found before loadPreferences runs, because it
		// places the controls relative to the banner.
		controlsLayout = (LinearLayout) findViewById(R.id.llControles);
		zoomLayout = (LinearLayout) findViewById(R.id.llZoom);
		previewSurface = (SurfaceView) findViewById(R.id.surfaceView1);
		//Se crea el objeto que se encargará de acceder a la cámara y recibir sus capturas de imágenes
		cameraPreview = new CameraPreview(this, this);
		//Se agrega a la vista
		mainLayout.addView(cameraPreview);
		zoomText = (TextView)findViewById(R.id.tvZoom);
		//Se recuperan otras preferencias
		loadPreferences();
		//Se comprueban los datos de voz si algún modo los necesita (resultado en onActivityResult, caso 2)
		if (magicMode || jokeMode)
			startActivityForResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), 2);
		//Registrar los "escuchadores"
		ZoomSeekListener zoomListener = new ZoomSeekListener(this);
		//Obtener una referencia a los componentes de la interfaz
		zoomSeekBar = (SeekBar)findViewById(R.id.sbZoom);
		zoomSeekBar.setProgress(0);
		//Se activa el registrador de cambios del nivel de zoom
		zoomSeekBar.setOnSeekBarChangeListener(zoomListener);
		focusButton = (Button) findViewById(R.id.bFocus);
		focusButton.setOnClickListener(new AutoFocusClickListener(this));
		flashButton = (Button) findViewById(R.id.bFlash);
		flashButton.setOnClickListener(new FlashToggleListener(this));
		//Detección de la cámara frontal y trasera
		cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		//Se buscan las cámaras físicas del equipo detectando la frontal y trasera
		backCameraId = -1;
		frontCameraId = -1;
		// When several cameras face the same way, the highest index wins. A front camera is
		// required; without one a message is shown and the activity finishes.
		for (int i=0; i < cameraCount; i++)
		{
			Camera.getCameraInfo(i, cameraInfo);
			switch (cameraInfo.facing)
			{
				case Camera.CameraInfo.CAMERA_FACING_FRONT:
					frontCameraId = i;
					break;
				case Camera.CameraInfo.CAMERA_FACING_BACK:
					backCameraId = i;
					break;
			}
		}
		//Preferencia por la cámara frontal
		if (frontCameraId != -1) cameraId = frontCameraId;
		//Si no hay cámara frontal se informa y se finaliza la app
		else
		{
			Toast.makeText(getApplicationContext(), R.string.noSoportadaCamaraFrontal, Toast.LENGTH_LONG).show();
			finish();
		}
    	//Matrix para rotar cada frame 270º
    	rotationMatrix.setRotate(270);
		// appContext is used later to start the settings and follow-up activities.
		appContext = getBaseContext();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		adView.destroy();
		voiceFeedback.shutdown();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean status = true;
		switch (item.getItemId())
		{
			case R.id.privacidad:
				loadAdOrConsent(true);
				break;
			case R.id.ayuda:
				new AlertDialog.Builder(this)
					.setMessage(R.string.textoAutoayuda)
					.setPositiveButton(R.string.textoInstrucciones, new OpenHelpClickListener(this))
					.setNegativeButton(R.string.textoCancelar, new IgnoreDialogListener(this))
					.setCancelable(false)
					.show();
				break;
			case R.id.configuracion:
				startActivityForResult(new Intent().setClass(appContext, Preferencias.class), 1);
				break;
			case R.id.votar:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cps.mmxi.mirror")));
				break;
			case R.id.compartir:
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, getText(R.string.app_name)+"\nhttps://play.google.com/store/apps/details?id=cps.mmxi.mirror\n");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, getText(R.string.textoAsunto));
				startActivityForResult(Intent.createChooser(i, getText(R.string.textoCompartirUsando)), 3);
				break;
			case R.id.facebook:
				//Facebook
				savePreferences();
				Uri	uri = Uri.parse("fb://page/100000000000000");
				i = new Intent(Intent.ACTION_VIEW, uri);
				// Starting the app-specific page URI throws when no installed app handles it, and
				// the web page is opened instead.
				try
				{
					startActivity(i);
				}
				catch (Exception ex)
				{
					uri = Uri.parse("http://www.facebook.com/SampleStudio");
					i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);
				}
				break;
			case R.id.twitter:
				savePreferences();
				uri = Uri.parse("https://twitter.com/intent/user?screen_name=SampleStudio");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				break;
			case R.id.more_apps:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample Studio")));
				break;
			default:
				status = super.onOptionsItemSelected(item);
				break;
		}
		return status;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		adView.pause();
		// The camera is released on pause and reopened in onResume, so it is held only while the
		// activity is in the foreground.
		releaseCamera();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// This runs every time the menu is prepared, so it is cleared first; otherwise the items
		// would be added again.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		// inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_camara, menu);
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		adView.resume();
		openCamera();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// dialogShown keeps the consent and first-use dialogs from reappearing each time the
		// activity becomes visible again.
		if (!dialogShown)
		{
			loadAdOrConsent(false);
			showFirstUseDialog();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				setTouchStart(x, y);
				break;
			case MotionEvent.ACTION_UP:
				updateMagicMode();
				break;
			case MotionEvent.ACTION_MOVE:
				updateTouchDelta(x, y);
				break;
		}
		// Consuming every event keeps MOVE and UP arriving after DOWN, which the swipe needs.
		return true;
	}

}
