/*
 * Reconfigures the camera preview on its own thread. It picks a preview size near the requested
 * resolution and tells the stream server which size to expect. It then stops the preview, applies
 * the parameters, display, rotation and callback, and restarts it. Any failure sets failed and
 * posts message 39 to the activity handler, and message 46 is posted at the end whatever the
 * outcome. Callers may change resolution before start; it defaults to MITJANA.
 */
package local.mgarcia.apps.babymonitor;

import android.hardware.Camera;

import local.mgarcia.apps.mjpeg.Resolution;

final class PreviewConfigThread extends Thread
{
	final BMVideoWalkieTalkie talkie;

	PreviewConfigThread(final BMVideoWalkieTalkie bmVideoWalkieTalkie)
	{
		super();
		talkie = bmVideoWalkieTalkie;
		
		resolution = Resolution.MITJANA;
		
		failed = false;
	}
	
	Resolution resolution;
	boolean failed;
	Camera.Parameters parameters;

	@Override
	public final void run() 
	{
		parameters = null;

		if(talkie.mCamera != null)
		{
			try
	        {
				parameters = talkie.mCamera.getParameters();

                // previewSize is kept on the activity, so the optimal size is computed only while
                // it is null; later runs reuse it even if resolution changed.
                if(talkie.previewSize == null)
                {

                    talkie.previewSize = BMVideoWalkieTalkie.getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), resolution.getWidth(), resolution.getHeight());
                }

                // On an exact match the server gets the named resolution; otherwise the nearest
                // supported size is applied and sent as a custom width and height, so the server
                // learns the size set on the camera.
                if(talkie.previewSize.width == resolution.getWidth() && talkie.previewSize.height == resolution.getHeight())
                {
                    if(talkie.server != null)
                    {
                        talkie.server.setResolution(resolution);
                    }

                    parameters.setPreviewSize(resolution.getWidth(), resolution.getHeight());
                }
                else
                {
                    parameters.setPreviewSize(talkie.previewSize.width, talkie.previewSize.height);

                    if(talkie.server != null)
                    {
                        talkie.server.setCustomSize(talkie.previewSize.width, talkie.previewSize.height);
                    }
                }
	        }
			catch(Exception e) 
	        {
				failed = true;

				if(talkie.handler != null)
				{
					talkie.handler.obtainMessage(39).sendToTarget();
				}
	        } 
			
			if(!failed)
			{
		        try {
                    // A failing stopPreview is ignored and does not set failed; the new parameters
                    // are then applied with the preview stopped.
                    talkie.mCamera.stopPreview();
                }
                catch (Exception e) {}

				try 
		        {
					if(parameters != null) 
			        {
                        talkie.mCamera.setParameters(parameters);
			        }

                    // The display surface, rotation and callback are set before startPreview; an
                    // exception from any step sets failed and posts 39.
                    talkie.mCamera.setPreviewDisplay(talkie.surfaceview.getHolder());
		
	                talkie.applyCameraRotation(talkie.mCamera);
	                talkie.setPreviewCallback(talkie.previewCallback);

                    talkie.mCamera.startPreview();
		        }
		        catch(Exception e) 
		        {
					failed = true;

					if(talkie.handler != null)
					{
						talkie.handler.obtainMessage(39).sendToTarget();
					}
	            }
			}
		}
		
		// Posted after success, after failure and also when mCamera is null, so the handler
		// receives it once per run.
		if(talkie.handler != null)
		{
			talkie.handler.obtainMessage(46).sendToTarget();
		}
	}
}
