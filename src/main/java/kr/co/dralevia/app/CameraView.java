/*
 * Shows a camera preview on a SurfaceView and passes every raw preview frame to a
 * CameraViewListener. The camera is opened when the surface is created, preferring one whose
 * facing matches the value given to setCameraFacing. It is sized and started once the surface size is
 * known, and stopped and released when the surface goes away. The camera object is the state these
 * three callbacks share. setCameraFacing must be called before the surface is created if it is to
 * affect which camera opens.
 */
package kr.co.dralevia.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    public interface CameraViewListener {
        void onNewBuffer( byte[] yuv );
    }

    private SurfaceHolder mHolder;
    private Camera mCamera;

    public CameraView(Context context, CameraViewListener listener ) {
        super(context);

        this.listener = listener;
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Push-buffer type is what older platform versions need for a camera preview surface.
        // Newer versions set it automatically and ignore this call.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Compared with CameraInfo.facing, so 0 selects a back-facing camera and 1 a front-facing one.
     * It stays 0 until setCameraFacing is called.
     */
    private int mCameraFacing;

    public void setCameraFacing( int facing ) {
        mCameraFacing = facing;
    }

    private CameraViewListener listener;


    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // If no camera matches, this falls back to Camera.open(), which picks the first
            // back-facing camera, and then to index 0. If all of these return null, the next call
            // throws and the catch below only logs it.
            if ( mCamera == null ) {
                mCamera = openFrontFacingCameraGingerbread();
                if ( mCamera == null ) {
                    mCamera = Camera.open();
                }
                if ( mCamera == null ) {
                    mCamera = Camera.open(0);
                }
            }
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                public void onPreviewFrame(byte[] data, Camera camera) {
                    listener.onNewBuffer( data );
                }
            });
        } catch (Exception e) {
            Log.i("TovFace","surface create fail");
        }
        Log.i("TovFace", "surface created!");
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private Camera openFrontFacingCameraGingerbread() {
        int cameraCount = 0;
        Camera cam = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.getCameraInfo( camIdx, cameraInfo );
            if ( cameraInfo.facing == mCameraFacing ) {
                try {
                    cam = Camera.open( camIdx );
                    Log.i("TovFace", "faceing cam open!" + camIdx);
                    break;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Log.e("TovFace", "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }
        return cam;
    }

    public void start() {

    }

    public void stop() {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mHolder.getSurface() == null){
            return;
        }

        // The preview has to be stopped before its size is changed, because a new preview size is
        // not applied to a running preview.
        if ( mCamera != null ) {
            try {
                mCamera.stopPreview();
            } catch (Exception e){
                Log.i("TovFace","stop prev error:" + e.getMessage());
            }


            try {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setPreviewSize( CCUtil.video_width, CCUtil.video_height);
                mCamera.setParameters(parameters);

                mCamera.setPreviewDisplay(holder);
                mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        listener.onNewBuffer(data);
                    }
                });
                mCamera.startPreview();

            } catch (Exception e){
                e.printStackTrace();
                Log.i("TovFace", "start prev error:" + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // Stops frames reaching the listener, then releases the camera so other apps can open
            // it. After removeCallback, this view receives no further surface events.
            getHolder().removeCallback(this);
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
        Log.i("TovFace", "surface Destroyed!");
    }
}
